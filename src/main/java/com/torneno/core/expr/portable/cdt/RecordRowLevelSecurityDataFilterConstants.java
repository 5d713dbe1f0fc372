/*
 * Constant holder, never instantiated, for the QName of the RecordRowLevelSecurityDataFilter type
 * in the records namespace.
 */
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

public final class RecordRowLevelSecurityDataFilterConstants {
  public static final QName QNAME = new QName("urn:torneno:records", "RecordRowLevelSecurityDataFilter");

  private RecordRowLevelSecurityDataFilterConstants() {
  }
}
