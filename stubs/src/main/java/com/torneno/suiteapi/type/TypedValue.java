// Stand-in for the platform's typed value: a value with the id of its datatype, equal by both.
package com.torneno.suiteapi.type;

import com.torneno.core.expr.portable.PortableTypedValue;

import java.util.Arrays;
import java.util.Objects;

public class TypedValue implements PortableTypedValue {
  private final Long instanceType;
  private final Object value;

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TypedValue other && Objects.equals(instanceType, other.instanceType)
        && Objects.deepEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(instanceType, Arrays.deepHashCode(new Object[] {value}));
  }

  @Override
  public String toString() {
    return instanceType + ":" + (value instanceof Object[] array ? Arrays.deepToString(array) : value);
  }
}
