// Stand-in for the data service's lookup: the value column of the row of a table whose key column holds
// the key, read when a query runs; a case-insensitive lookup compares strings ignoring case.
package com.appian.data.client.api.query;

import com.appian.data.client.api.TableRef;

public record Lookup(TableRef table, ColumnRef keyColumn, Object key, ColumnRef valueColumn, boolean caseInsensitive) {
  public static Lookup of(TableRef table, String keyColumn, Object key, String valueColumn) {
    return new Lookup(table, ColumnRef.of(keyColumn), key, ColumnRef.of(valueColumn), false);
  }

  public Lookup ignoringCase() {
    return new Lookup(table, keyColumn, key, valueColumn, true);
  }

  @Override
  public String toString() {
    return String.format("lookup(%s.%s where %s=%s%s)", table.name(), valueColumn, keyColumn, key,
        caseInsensitive ? ", ignoring case" : "");
  }
}
