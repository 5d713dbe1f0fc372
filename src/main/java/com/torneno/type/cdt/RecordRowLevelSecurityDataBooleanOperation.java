/*
 * Read-only view of a boolean operation in a data filter. Its operator is read as an enum, and its
 * operands are returned as raw typed values that callers must still resolve to CDTs.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityBooleanOperator;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class RecordRowLevelSecurityDataBooleanOperation extends GeneratedCdt {
  public RecordRowLevelSecurityDataBooleanOperation(TypedValue typedValue, TypeService typeService) {
    super(typedValue, typeService);
  }

  public RecordRowLevelSecurityBooleanOperator getOperator() {
    return getEnum("operator", RecordRowLevelSecurityBooleanOperator.class);
  }

  public List<TypedValue> getOperands() {
    return getTypedValues("operands");
  }
}
