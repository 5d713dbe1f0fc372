/*
 * Lists the two boolean operators, AND and OR, nothing else.
 */
package com.torneno.core.expr.portable.cdt;

public enum RecordRowLevelSecurityBooleanOperator {
  AND, OR
}
