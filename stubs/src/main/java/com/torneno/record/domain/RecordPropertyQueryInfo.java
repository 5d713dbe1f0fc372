// Stand-in for the platform's query info of a record property: the relationship path to it and its
// uuid, written as one string joined by "/".
package com.torneno.record.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordPropertyQueryInfo {
  private final List<String> relationshipPath;
  private final String propertyUuid;

  public RecordPropertyQueryInfo(List<String> relationshipPath, String propertyUuid) {
    this.relationshipPath = relationshipPath == null ? List.of() : relationshipPath;
    this.propertyUuid = propertyUuid;
  }

  public RecordPropertyQueryInfo(String queryInfo) {
    List<String> parts = Arrays.asList(queryInfo.split("/"));
    this.relationshipPath = new ArrayList<>(parts.subList(0, parts.size() - 1));
    this.propertyUuid = parts.get(parts.size() - 1);
  }

  public String getQueryInfo() {
    List<String> parts = new ArrayList<>(relationshipPath);
    parts.add(propertyUuid);
    return String.join("/", parts);
  }

  public boolean isRelatedProperty() {
    return !relationshipPath.isEmpty();
  }

  public String getRecordPropertyUuid() {
    return propertyUuid;
  }

  public List<String> getRelationshipPathToProperty() {
    return relationshipPath;
  }
}
