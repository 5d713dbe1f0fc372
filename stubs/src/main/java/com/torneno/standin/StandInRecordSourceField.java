// Stand-in for a record type's field: its uuid, its type's name, the expression of a query-time
// custom field (null otherwise) and its field security membership filter (null when everyone may see
// it). Calculation and template types are not modelled.
package com.torneno.standin;

import com.torneno.record.sources.ReadOnlyRecordSourceField;

public record StandInRecordSourceField(String getUuid, String getType, String getCustomFieldExpr,
    String getRecordFieldSecurityMembershipFilter) implements ReadOnlyRecordSourceField {
  public StandInRecordSourceField(String uuid, String type, String customFieldExpr) {
    this(uuid, type, customFieldExpr, null);
  }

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
