// Stand-in for the data service client: in-memory tables of rows with a key column and an optional
// row security policy. Queries evaluate their filters, projections and limit over the rows; searchSpace
// queries see only the rows that the table's policy lets the current user see. The catalog table
// ADS_TABLE lists every table's namespace, name and security policy.
package com.appian.data.client;

import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.query.ColumnRef;
import com.appian.data.client.api.query.Context;
import com.appian.data.client.api.query.Lookup;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.TxData;
import com.torneno.standin.CurrentUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataClient {
  public static final TableRef ADS_TABLE = new TableRef("system", "tables");
  public static final ColumnRef ADS_NAMESPACE_NAME = ColumnRef.of("namespace");
  public static final ColumnRef ADS_TABLE_NAME = ColumnRef.of("name");
  public static final ColumnRef ADS_TABLE_SECURITY_POLICY = ColumnRef.of("security_policy");

  private final CurrentUser currentUser;
  private final Map<TableRef, Table> tables = new ConcurrentHashMap<>();

  public interface PreparedQuery {
    List<Map<String, Object>> execute();
  }

  private static final class Table {
    private final String keyColumn;
    private final Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
    private Query.Filter securityPolicy;

    private Table(String keyColumn) {
      this.keyColumn = keyColumn;
    }
  }

  public DataClient(CurrentUser currentUser) {
    this.currentUser = currentUser;
  }

  public void createTable(TableRef table, String keyColumn) {
    tables.putIfAbsent(table, new Table(keyColumn));
  }

  public PreparedQuery query(Query query) {
    return () -> {
      Stream<Map<String, Object>> rows = rowsOf(query.getTable()).stream();
      if (query.isSecured()) {
        rows = rows.filter(row -> isVisible(query.getTable(), row));
      }
      rows = rows.filter(row -> query.getFilters().stream().allMatch(filter -> test(filter, row)));
      if (query.getLimit() != null) {
        rows = rows.limit(query.getLimit());
      }
      return rows.map(row -> project(query.getProjections(), row)).collect(Collectors.toList());
    };
  }

  public void write(TxData txData) {
    Table table = table(txData.table());
    synchronized (table) {
      if (txData.rows() != null) {
        txData.rows().forEach(row -> key(table, row)); // one row without its key rejects the whole write
      }
      switch (txData.operation()) {
        case "upsert" -> txData.rows().forEach(row -> table.rows.put(key(table, row), new LinkedHashMap<>(row)));
        case "delete" -> txData.rows().forEach(row -> table.rows.remove(key(table, row)));
        default -> table.securityPolicy = txData.securityPolicy();
      }
    }
  }

  /** The options (such as a branch id) do not change what the in-memory tables do. */
  public void write(TxData txData, Map<String, Object> options) {
    write(txData);
  }

  public <T> T runWithAdditionalGroups(long[] groupIds, Supplier<T> body) {
    return currentUser.runWithAdditionalGroups(groupIds, body);
  }

  private Table table(TableRef tableRef) {
    Table table = tables.get(tableRef);
    if (table == null) {
      throw new AdsUserInputException("TABLE_NOT_FOUND", "No table " + tableRef);
    }
    return table;
  }

  private static Object key(Table table, Map<String, Object> row) {
    Object key = row.get(table.keyColumn);
    if (key == null) {
      throw new AdsUserInputException("MISSING_KEY", "Row without key column " + table.keyColumn + ": " + row);
    }
    return key;
  }

  private List<Map<String, Object>> rowsOf(TableRef tableRef) {
    if (ADS_TABLE.equals(tableRef)) {
      List<Map<String, Object>> catalog = new ArrayList<>();
      tables.forEach((ref, table) -> {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(ADS_NAMESPACE_NAME.getName(), ref.namespace());
        row.put(ADS_TABLE_NAME.getName(), ref.name());
        row.put(ADS_TABLE_SECURITY_POLICY.getName(), table.securityPolicy);
        catalog.add(row);
      });
      return catalog;
    }
    Table table = table(tableRef);
    synchronized (table) {
      return new ArrayList<>(table.rows.values());
    }
  }

  private boolean isVisible(TableRef tableRef, Map<String, Object> row) {
    Query.Filter policy = table(tableRef).securityPolicy;
    return policy == null || test(policy, row);
  }

  private Stream<Map<String, Object>> joinedRows(Query.Join join, Map<String, Object> row) {
    Object source = row.get(join.sourceColumn().getName());
    return rowsOf(join.target()).stream().filter(joined -> same(source, joined.get(join.targetColumn().getName()), false));
  }

  private Map<String, Object> project(Map<String, Object> projections, Map<String, Object> row) {
    if (projections.isEmpty()) {
      return new LinkedHashMap<>(row);
    }
    Map<String, Object> result = new LinkedHashMap<>();
    projections.forEach((alias, expression) -> result.put(alias, value(expression, row)));
    return result;
  }

  private boolean test(Query.Filter filter, Map<String, Object> row) {
    List<Object> args = filter.getArgs();
    switch (filter.getOperator()) {
      case "and":
        return args.stream().allMatch(arg -> test((Query.Filter) arg, row));
      case "or":
        return args.stream().anyMatch(arg -> test((Query.Filter) arg, row));
      case "fail":
        return false;
      case "secureBy":
        return joinedRows((Query.Join) args.get(0), row).anyMatch(joined -> isVisible(((Query.Join) args.get(0)).target(), joined));
      case "exists":
        return joinedRows((Query.Join) args.get(0), row).anyMatch(joined -> test((Query.Filter) args.get(1), joined));
      case "is null":
        return value(args.get(0), row) == null;
      case "not null":
        return value(args.get(0), row) != null;
      default:
        return compare(filter.getOperator(), value(args.get(0), row), value(args.get(1), row),
            args.get(1) instanceof Lookup lookup && lookup.caseInsensitive());
    }
  }

  private Object value(Object operand, Map<String, Object> row) {
    if (operand instanceof ColumnRef column) {
      return row.get(column.getName());
    }
    if (operand instanceof Context context) {
      CurrentUser.User user = currentUser.get();
      return switch (context) {
        case USER -> user.id();
        case USERNAME -> user.username();
        case GROUPS -> user.groupIds();
      };
    }
    if (operand instanceof Lookup lookup) {
      return rowsOf(lookup.table()).stream()
          .filter(candidate -> same(candidate.get(lookup.keyColumn().getName()), lookup.key(), false))
          .map(candidate -> candidate.get(lookup.valueColumn().getName()))
          .findFirst().orElse(null);
    }
    if (operand instanceof Query.Case caseExpression) {
      return caseExpression.cases().stream().filter(entry -> test(entry.getKey(), row)).map(Map.Entry::getValue)
          .findFirst().orElse(caseExpression.defaultValue());
    }
    return operand;
  }

  private static boolean compare(String operator, Object left, Object right, boolean ignoreCase) {
    switch (operator.toLowerCase()) {
      case "=":
        return same(left, right, ignoreCase);
      case "<>":
        return !same(left, right, ignoreCase);
      case "in":
        return asCollection(right).stream().anyMatch(item -> same(left, item, ignoreCase));
      case "not in":
        return asCollection(right).stream().noneMatch(item -> same(left, item, ignoreCase));
      case "in ignoring case":
        return asCollection(right).stream().anyMatch(item -> same(left, item, true));
      case "not in ignoring case":
        return asCollection(right).stream().noneMatch(item -> same(left, item, true));
      default:
        if (left == null || right == null) {
          return false;
        }
        int order = left instanceof Number l && right instanceof Number r
            ? Double.compare(l.doubleValue(), r.doubleValue()) : compareObjects(left, right);
        return switch (operator) {
          case ">" -> order > 0;
          case ">=" -> order >= 0;
          case "<" -> order < 0;
          case "<=" -> order <= 0;
          default -> throw new AdsUserInputException("UNKNOWN_OPERATOR", "Unknown operator " + operator);
        };
    }
  }

  @SuppressWarnings("unchecked")
  private static int compareObjects(Object left, Object right) {
    return ((Comparable<Object>) left).compareTo(right);
  }

  private static Collection<?> asCollection(Object value) {
    if (value instanceof Collection<?> collection) {
      return collection;
    }
    return value == null ? List.of() : List.of(value);
  }

  private static boolean same(Object left, Object right, boolean ignoreCase) {
    if (left instanceof Number l && right instanceof Number r) {
      return l.doubleValue() == r.doubleValue();
    }
    if (ignoreCase && left instanceof String l && right instanceof String r) {
      return l.equalsIgnoreCase(r);
    }
    return Objects.equals(left, right);
  }
}
