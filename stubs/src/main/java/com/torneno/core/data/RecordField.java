// Stand-in for the expression engine's record field reference: the record type it starts from and the
// field's data. Its stored form names the base record type, the relationship path and the field, joined by "/".
package com.torneno.core.data;

import java.util.ArrayList;
import java.util.List;

public record RecordField(String getRecordTypeUuid, RecordFieldData getRecordFieldData) {
  public static String getStoredForm(String baseRecordTypeUuid, String fieldUuid, List<String> relationshipPath) {
    List<String> parts = new ArrayList<>();
    parts.add(baseRecordTypeUuid);
    parts.addAll(relationshipPath);
    parts.add(fieldUuid);
    return String.join("/", parts);
  }
}
