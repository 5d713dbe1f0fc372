// Stand-in for the expression engine's reference to a field of a record search result, written
// "searchResult:" followed by the field path.
package com.torneno.expr.lor.records;

public class RecordSearchResultReference {
  private static final String PREFIX = "searchResult:";
  private final String fieldPath;

  public RecordSearchResultReference(String queryInfo) {
    this.fieldPath = queryInfo.substring(PREFIX.length());
  }

  public static boolean isSearchResult(String queryInfo) {
    return queryInfo.startsWith(PREFIX);
  }

  public String getFieldPath() {
    return fieldPath;
  }
}
