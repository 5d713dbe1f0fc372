// Stand-in for the platform's read-only record field definition.
package com.torneno.record.sources;

public interface ReadOnlyRecordSourceField {
  String getUuid();

  String getCustomFieldExpr();

  boolean getIsQueryTimeCustomField();

  default boolean hasSameCustomFieldExpr(ReadOnlyRecordSourceField other) {
    return getCustomFieldExpr() != null && getCustomFieldExpr().equals(other.getCustomFieldExpr());
  }
}
