/*
 * Read-only view of a list of membership fields, reading the fields property as membership-field
 * CDTs, each built from that datatype's name and constructor.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFieldConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class RecordRowLevelSecurityMembershipFields extends GeneratedCdt {
  public RecordRowLevelSecurityMembershipFields(TypedValue typedValue, TypeService typeService) {
    super(typedValue, typeService);
  }

  public List<RecordRowLevelSecurityMembershipField> getFields() {
    return getCdts("fields", RecordRowLevelSecurityMembershipFieldConstants.QNAME, RecordRowLevelSecurityMembershipField::new);
  }
}
