// Stand-in for the expression engine's namespaces of function and rule ids.
package com.torneno.core.expr;

public enum Domain {
  SYS, FN, DEFAULT, FV, LOCAL
}
