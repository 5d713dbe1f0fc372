// Stand-in for the data service's query: a mutable builder of the table to read, its filters,
// projections and limit. searchSpace reads a table through its security policy, target reads it directly.
package com.appian.data.client.api.query;

import com.appian.data.client.api.TableRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Query {
  private final TableRef table;
  private final boolean secured;
  private final List<Filter> filters = new ArrayList<>();
  private final Map<String, Object> projections = new LinkedHashMap<>();
  private Integer limit;

  private Query(TableRef table, boolean secured) {
    this.table = table;
    this.secured = secured;
  }

  public static Query searchSpace(TableRef table) {
    return new Query(table, true);
  }

  public static Query target(TableRef table) {
    return new Query(table, false);
  }

  public Query projectAll(Projections columns) {
    columns.names.forEach(name -> projections.put(name, ColumnRef.of(name)));
    return this;
  }

  public Query project(ColumnRef column) {
    projections.put(column.getName(), column);
    return this;
  }

  public Query project(String alias, Projection projection) {
    projections.put(alias, projection.expression);
    return this;
  }

  public Query filter(Filter filter) {
    filters.add(filter);
    return this;
  }

  public Query limit(int limit) {
    this.limit = limit;
    return this;
  }

  public TableRef getTable() {
    return table;
  }

  public boolean isSecured() {
    return secured;
  }

  public List<Filter> getFilters() {
    return filters;
  }

  /** Alias to a ColumnRef or a Case; empty projects every column. */
  public Map<String, Object> getProjections() {
    return projections;
  }

  public Integer getLimit() {
    return limit;
  }

  public static class Projections {
    private final List<String> names = new ArrayList<>();

    public static Projections of() {
      return new Projections();
    }

    public Projections add(String name) {
      names.add(name);
      return this;
    }
  }

  public static class Projection {
    private final Object expression;

    private Projection(Object expression) {
      this.expression = expression;
    }

    public static Projection target(ColumnRef column) {
      return new Projection(column);
    }

    public static Projection target(Case caseExpression) {
      return new Projection(caseExpression);
    }
  }

  /** CASE WHEN filter THEN value ... ELSE defaultValue END. */
  public record Case(List<Map.Entry<Filter, Object>> cases, Object defaultValue) {
  }

  public static class Function {
    public static CaseBuilder caseBuilder() {
      return new CaseBuilder();
    }
  }

  public static class CaseBuilder {
    private final List<Map.Entry<Filter, Object>> cases = new ArrayList<>();
    private Object defaultValue;

    public CaseBuilder addCase(Filter filter, Object value) {
      cases.add(Map.entry(filter, value));
      return this;
    }

    public CaseBuilder defaultValue(Object value) {
      this.defaultValue = value;
      return this;
    }

    public Case build() {
      return new Case(cases, defaultValue);
    }
  }

  /** The rows of a target table whose target column equals a row's source column. */
  public record Join(TableRef target, ColumnRef sourceColumn, ColumnRef targetColumn) {
  }

  public static class SecureBy {
    /** Rows that join to a row of the target table that the target table's security policy lets the user see. */
    public static Filter using(Join join) {
      return new Filter("secureBy", join);
    }
  }

  /**
   * A row filter: "and" and "or" of filters, "fail", "secureBy" a join, "exists" a joined row that
   * passes a filter, or a comparison whose operands are columns, user context values, lookups or literals.
   */
  public static final class Filter {
    private final String operator;
    private final List<Object> args;

    private Filter(String operator, Object... args) {
      this.operator = operator;
      this.args = Arrays.asList(args);
    }

    public static Filter operator(String operator, Object left, Object right) {
      return new Filter(operator, left, right);
    }

    public static Filter or(Filter... filters) {
      return new Filter("or", (Object[]) filters);
    }

    public static Filter and(Filter... filters) {
      return new Filter("and", (Object[]) filters);
    }

    public static Filter in(ColumnRef column, List<?> values) {
      return new Filter("in", column, values);
    }

    public static Filter eq(ColumnRef column, Object value) {
      return new Filter("=", column, value);
    }

    public static Filter isNotNull(ColumnRef column) {
      return new Filter("not null", column);
    }

    public static Filter exists(Join join, Filter filter) {
      return new Filter("exists", join, filter);
    }

    public static Filter fail() {
      return new Filter("fail");
    }

    public String getOperator() {
      return operator;
    }

    public List<Object> getArgs() {
      return args;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Filter other && operator.equals(other.operator) && args.equals(other.args);
    }

    @Override
    public int hashCode() {
      return operator.hashCode() * 31 + args.hashCode();
    }

    @Override
    public String toString() {
      return operator + args.stream().map(String::valueOf).collect(Collectors.joining(", ", "(", ")"));
    }
  }
}
