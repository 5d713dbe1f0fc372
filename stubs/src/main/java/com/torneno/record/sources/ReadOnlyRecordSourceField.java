// Stand-in for the platform's read-only record field definition.
package com.torneno.record.sources;

public interface ReadOnlyRecordSourceField {
  String getUuid();

  /** The name of the field's type, as known to Type.getType(String). */
  String getType();

  String getCustomFieldExpr();

  boolean getIsQueryTimeCustomField();

  String getFieldCalculationType();

  String getFieldTemplateType();

  /** The JSON of the membership filter of groups that may see the field; blank when everyone may. */
  String getRecordFieldSecurityMembershipFilter();

  default boolean hasSameCustomFieldExpr(ReadOnlyRecordSourceField other) {
    return getCustomFieldExpr() != null && getCustomFieldExpr().equals(other.getCustomFieldExpr());
  }
}
