/*
 * Read-only view of an inherited-relationship membership config, whose relationshipUuid property
 * is returned as a list of strings, not a single value.
 */
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class RecordRowLevelSecurityMembershipInheritRelationship extends GeneratedCdt {
  public RecordRowLevelSecurityMembershipInheritRelationship(TypedValue typedValue, TypeService typeService) {
    super(typedValue, typeService);
  }

  public List<String> getRelationshipUuid() {
    return getList("relationshipUuid");
  }
}
