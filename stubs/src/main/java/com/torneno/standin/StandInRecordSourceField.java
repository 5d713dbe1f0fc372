// Stand-in for a record type's field: its uuid, and the expression of a query-time custom field (null otherwise).
package com.torneno.standin;

import com.torneno.record.sources.ReadOnlyRecordSourceField;

public record StandInRecordSourceField(String getUuid, String getCustomFieldExpr) implements ReadOnlyRecordSourceField {
  @Override
  public boolean getIsQueryTimeCustomField() {
    return getCustomFieldExpr != null;
  }
}
