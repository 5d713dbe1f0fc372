// Stand-in for the data service's write: rows upserted into or deleted from a table by its key column,
// or a change of a table's security policy.
package com.appian.data.client.api.write;

import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.query.Query;

import java.util.List;
import java.util.Map;

public record TxData(String operation, TableRef table, List<Map<String, Object>> rows, Query.Filter securityPolicy) {
  public static TxData upsert(TableRef table, List<Map<String, Object>> rows) {
    return new TxData("upsert", table, rows, null);
  }

  public static TxData delete(TableRef table, List<Map<String, Object>> keyRows) {
    return new TxData("delete", table, keyRows, null);
  }

  public static AlterTableRequestBuilder alterTable(TableRef table) {
    return new AlterTableRequestBuilder(table);
  }
}
