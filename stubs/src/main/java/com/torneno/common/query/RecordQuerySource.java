// Stand-in for the platform's record query source: names the component that issued a query.
package com.torneno.common.query;

public interface RecordQuerySource {
  String getSourceString();
}
