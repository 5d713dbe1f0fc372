/*
 * Lists the five membership filter kinds, from FIELDS to MEMBERSHIP_ALL.
 */
package com.torneno.core.expr.portable.cdt;

public enum RecordRowLevelSecurityMembershipFilterType {
  FIELDS, GROUPS, COMBINED, INHERIT, MEMBERSHIP_ALL
}
