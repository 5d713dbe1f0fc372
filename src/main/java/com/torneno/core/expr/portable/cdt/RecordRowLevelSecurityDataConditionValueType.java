/*
 * Lists the two data condition value kinds: LITERAL and CONSTANT.
 */
package com.torneno.core.expr.portable.cdt;

public enum RecordRowLevelSecurityDataConditionValueType {
  LITERAL, CONSTANT
}
