// Stand-in for the expression engine's record map, one row of a grid: the record type, the key of its
// identifier, and its values by field uuid.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Map;

public record RecordMap(String getRecordTypeUuid, String getIdentifierKey, Map<String, Value> values) {
  public Value get(String fieldUuid) {
    return values.get(fieldUuid);
  }

  public Value getValue(String key) {
    return values.get(key);
  }
}
