// Stand-in for the expression engine's source text of a token.
package com.torneno.core.expr;

public record TokenText(String text) {
}
