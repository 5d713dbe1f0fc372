// Stand-in for the expression engine's unwrapping of a variant: a value that holds another value.
package com.torneno.core.expr.fn.ref;

import com.torneno.core.expr.portable.Value;

public final class Devariant {
  private Devariant() {
  }

  public static Value devariant(Value value) {
    Value result = value;
    while (result.getValue() instanceof Value inner) {
      result = inner;
    }
    return result;
  }
}
