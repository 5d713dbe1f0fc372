// Stand-in for the expression engine's conversions between values and typed values.
package com.torneno.core;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

public final class API {
  private API() {
  }

  public static PortableTypedValue valueToTypedValue(Value value) {
    return value.toTypedValue();
  }

  public static Value typedValueToValue(PortableTypedValue typedValue) {
    return Type.getType(((TypedValue) typedValue).getInstanceType()).valueOf(typedValue.getValue());
  }
}
