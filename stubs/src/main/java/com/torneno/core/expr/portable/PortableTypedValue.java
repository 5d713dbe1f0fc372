// Stand-in for the expression engine's portable typed value.
package com.torneno.core.expr.portable;

public interface PortableTypedValue {
  Object getValue();
}
