/*
 * Constant holder, never instantiated, for the QName of the
 * RecordRowLevelSecurityMembershipCombined type in the records namespace.
 */
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

public final class RecordRowLevelSecurityMembershipCombinedConstants {
  public static final QName QNAME = new QName("urn:torneno:records", "RecordRowLevelSecurityMembershipCombined");

  private RecordRowLevelSecurityMembershipCombinedConstants() {
  }
}
