// Stand-in for the expression engine's path of the evaluation in progress.
package com.torneno.core.expr;

public class EvalPath {
}
