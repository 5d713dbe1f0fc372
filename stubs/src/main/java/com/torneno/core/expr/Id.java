// Stand-in for the expression engine's id of a function or rule: its domain and key.
package com.torneno.core.expr;

public record Id(Domain domain, String getKey) {
}
