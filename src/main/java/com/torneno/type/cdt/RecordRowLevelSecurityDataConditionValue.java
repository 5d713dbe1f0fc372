/*
 * Read-only view of a condition's value: a type enum read from the type property, plus the raw
 * value, returned as an untyped Object without conversion.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataConditionValueType;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

public class RecordRowLevelSecurityDataConditionValue extends GeneratedCdt {
  public RecordRowLevelSecurityDataConditionValue(TypedValue typedValue, TypeService typeService) {
    super(typedValue, typeService);
  }

  public RecordRowLevelSecurityDataConditionValueType getType() {
    return getEnum("type", RecordRowLevelSecurityDataConditionValueType.class);
  }

  public Object getValue() {
    return getProperty("value");
  }
}
