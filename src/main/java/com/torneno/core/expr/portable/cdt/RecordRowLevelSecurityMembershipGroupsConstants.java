/*
 * Constant holder, never instantiated, for the QName of the RecordRowLevelSecurityMembershipGroups
 * type in the records namespace.
 */
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

public final class RecordRowLevelSecurityMembershipGroupsConstants {
  public static final QName QNAME = new QName("urn:torneno:records", "RecordRowLevelSecurityMembershipGroups");

  private RecordRowLevelSecurityMembershipGroupsConstants() {
  }
}
