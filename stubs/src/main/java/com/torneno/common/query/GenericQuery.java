// Stand-in for the platform's builders of query criteria.
package com.torneno.common.query;

import java.util.Arrays;
import java.util.List;

public final class GenericQuery {
  private GenericQuery() {
  }

  public static final class GenericBuilder {
    private GenericBuilder() {
    }

    public static final class FilterOpLiteral {
      private FilterOpLiteral() {
      }

      public static Criteria filter(String field, FilterOperator operator, Object value) {
        return new Filter<>(field, operator, value);
      }

      public static Criteria eq(String field, Object value) {
        return filter(field, FilterOperator.EQUALS, value);
      }

      public static Criteria notEquals(String field, Object value) {
        return filter(field, FilterOperator.NOT_EQUALS, value);
      }

      public static Criteria greaterThan(String field, Object value) {
        return filter(field, FilterOperator.GREATER_THAN, value);
      }

      public static Criteria greaterThanOrEqual(String field, Object value) {
        return filter(field, FilterOperator.GREATER_THAN_OR_EQUAL, value);
      }

      public static Criteria lessThan(String field, Object value) {
        return filter(field, FilterOperator.LESS_THAN, value);
      }

      public static Criteria lessThanOrEqual(String field, Object value) {
        return filter(field, FilterOperator.LESS_THAN_OR_EQUAL, value);
      }

      public static Criteria in(String field, Object value) {
        return filter(field, FilterOperator.IN, value);
      }

      public static Criteria notIn(String field, Object value) {
        return filter(field, FilterOperator.NOT_IN, value);
      }

      public static Criteria inIgnoringCase(String field, Object value) {
        return filter(field, FilterOperator.IN_IGNORING_CASE, value);
      }

      public static Criteria notInIgnoringCase(String field, Object value) {
        return filter(field, FilterOperator.NOT_IN_IGNORING_CASE, value);
      }

      public static Criteria isNull(String field) {
        return filter(field, FilterOperator.IS_NULL, null);
      }

      public static Criteria notNull(String field) {
        return filter(field, FilterOperator.NOT_NULL, null);
      }
    }

    public static final class LogicalOp {
      private LogicalOp() {
      }

      public static LogicalExpression<Object> or(Criteria... criteria) {
        return operation(LogicalOperator.OR, criteria);
      }

      public static LogicalExpression<Object> operation(LogicalOperator operator, Criteria... criteria) {
        return operation(operator, Arrays.asList(criteria));
      }

      public static LogicalExpression<Object> operation(LogicalOperator operator, List<Criteria> criteria) {
        return new LogicalExpression<>(operator, criteria);
      }
    }
  }
}
