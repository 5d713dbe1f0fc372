// Stand-in for the platform's logical expression of criteria.
package com.torneno.common.query;

import java.util.List;

public class LogicalExpression<T> implements Criteria {
  private final LogicalOperator operator;
  private final List<Criteria> conditions;

  public LogicalExpression(LogicalOperator operator, List<Criteria> conditions) {
    this.operator = operator;
    this.conditions = conditions;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public List<Criteria> getConditions() {
    return conditions;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LogicalExpression<?> other && operator == other.operator && conditions.equals(other.conditions);
  }

  @Override
  public int hashCode() {
    return operator.hashCode() * 31 + conditions.hashCode();
  }

  @Override
  public String toString() {
    return operator + conditions.toString();
  }
}
