// Stand-in for the expression engine's value: a value with its type.
package com.torneno.core.expr.portable;

import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Value<T> {
  private final Type<T> type;
  private final T value;

  public Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  /** A Boolean or a list of Booleans, as returned to an expression. */
  public static Value valueOf(Object session, Object value) {
    return (value instanceof List ? Type.BOOLEAN.listOf() : Type.BOOLEAN).valueOf(value);
  }

  public boolean booleanValue() {
    return Boolean.TRUE.equals(value);
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  /** The value with variants resolved. */
  public Value getRuntimeValue() {
    return Devariant.devariant(this);
  }

  public PortableTypedValue toTypedValue() {
    return new TypedValue(type.getTypeId(), value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Value<?> other && type == other.type && Objects.deepEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, value instanceof Object[] array ? Arrays.deepHashCode(array) : value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
