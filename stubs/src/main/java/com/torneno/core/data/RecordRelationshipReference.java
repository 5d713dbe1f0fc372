// Stand-in for the expression engine's record relationship reference: its stored form names the base
// record type, the path to the relationship and the relationship, joined by "/".
package com.torneno.core.data;

import java.util.List;

public class RecordRelationshipReference {
  public static String getStoredForm(String baseRecordTypeUuid, String relationshipUuid, List<String> path) {
    return RecordField.getStoredForm(baseRecordTypeUuid, relationshipUuid, path);
  }
}
