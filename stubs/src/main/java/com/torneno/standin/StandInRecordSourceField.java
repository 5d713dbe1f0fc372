// Stand-in for a record type's field: its uuid, its type's name, and the expression of a query-time
// custom field (null otherwise). Calculation and template types are not modelled.
package com.torneno.standin;

import com.torneno.record.sources.ReadOnlyRecordSourceField;

public record StandInRecordSourceField(String getUuid, String getType, String getCustomFieldExpr)
    implements ReadOnlyRecordSourceField {
  @Override
  public boolean getIsQueryTimeCustomField() {
    return getCustomFieldExpr != null;
  }

  @Override
  public String getFieldCalculationType() {
    return null;
  }

  @Override
  public String getFieldTemplateType() {
    return null;
  }
}
