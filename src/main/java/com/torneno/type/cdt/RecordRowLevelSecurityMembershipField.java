/*
 * Read-only view of one membership field. It exposes its uuid as a string, a type enum and the
 * relationship path as a list of strings, each read from the property of the same name.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFieldType;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class RecordRowLevelSecurityMembershipField extends GeneratedCdt {
  public RecordRowLevelSecurityMembershipField(TypedValue typedValue, TypeService typeService) {
    super(typedValue, typeService);
  }

  public String getUuid() {
    return (String) getProperty("uuid");
  }

  public RecordRowLevelSecurityMembershipFieldType getType() {
    return getEnum("type", RecordRowLevelSecurityMembershipFieldType.class);
  }

  public List<String> getRelationshipPath() {
    return getList("relationshipPath");
  }
}
