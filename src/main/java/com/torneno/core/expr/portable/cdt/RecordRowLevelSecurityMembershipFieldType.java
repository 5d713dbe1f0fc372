/*
 * Lists the two membership field kinds: USER and GROUP.
 */
package com.torneno.core.expr.portable.cdt;

public enum RecordRowLevelSecurityMembershipFieldType {
  USER, GROUP
}
