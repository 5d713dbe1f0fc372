/*
 * Read-only view of a rule's data filter, holding a type enum and a config kept as a raw typed
 * value for RecordSecurityConfigTypeResolver to turn into its CDT.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataFilterType;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

public class RecordRowLevelSecurityDataFilter extends GeneratedCdt {
  public RecordRowLevelSecurityDataFilter(TypedValue typedValue, TypeService typeService) {
    super(typedValue, typeService);
  }

  public RecordRowLevelSecurityDataFilterType getType() {
    return getEnum("type", RecordRowLevelSecurityDataFilterType.class);
  }

  public TypedValue getConfig() {
    return getTypedValue("config");
  }
}
