/*
 * Read-only view of a membership filter: a type enum plus a config kept as a raw typed value. When
 * that config is missing, the type resolver turns it into null.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterType;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

public class RecordRowLevelSecurityMembershipFilter extends GeneratedCdt {
  public RecordRowLevelSecurityMembershipFilter(TypedValue typedValue, TypeService typeService) {
    super(typedValue, typeService);
  }

  public RecordRowLevelSecurityMembershipFilterType getType() {
    return getEnum("type", RecordRowLevelSecurityMembershipFilterType.class);
  }

  public TypedValue getConfig() {
    return getTypedValue("config");
  }
}
