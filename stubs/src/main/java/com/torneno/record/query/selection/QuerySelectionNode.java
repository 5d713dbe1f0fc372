// Stand-in for the platform's query selection: the fields a query selects.
package com.torneno.record.query.selection;

import java.util.List;

public class QuerySelectionNode {
  private final List<String> fieldUuids;

  public QuerySelectionNode(List<String> fieldUuids) {
    this.fieldUuids = fieldUuids;
  }

  public List<String> getFieldUuids() {
    return fieldUuids;
  }
}
