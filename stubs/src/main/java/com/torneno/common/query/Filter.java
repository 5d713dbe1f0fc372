// Stand-in for the platform's filter criteria: a field (a query info path "rel/.../field"), an operator
// and a value; equal by all three.
package com.torneno.common.query;

import java.util.Objects;

public class Filter<T> implements Criteria {
  private final String field;
  private final FilterOperator operator;
  private final T value;

  public Filter(String field, FilterOperator operator, T value) {
    this.field = field;
    this.operator = operator;
    this.value = value;
  }

  public String getField() {
    return field;
  }

  public FilterOperator getOperator() {
    return operator;
  }

  public T getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Filter<?> other && field.equals(other.field) && operator == other.operator
        && Objects.equals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, operator, value);
  }

  @Override
  public String toString() {
    return field + " " + operator.getSymbol() + " " + value;
  }
}
