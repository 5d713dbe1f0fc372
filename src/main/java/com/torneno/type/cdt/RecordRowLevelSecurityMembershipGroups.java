/*
 * Read-only view of a groups membership config, exposing the uuids property as a list of strings.
 */
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class RecordRowLevelSecurityMembershipGroups extends GeneratedCdt {
  public RecordRowLevelSecurityMembershipGroups(TypedValue typedValue, TypeService typeService) {
    super(typedValue, typeService);
  }

  public List<String> getUuids() {
    return getList("uuids");
  }
}
