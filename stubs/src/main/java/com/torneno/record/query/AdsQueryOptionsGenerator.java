// Stand-in for the platform's data-service query options contract: the options a record query sends with a read or a write.
package com.torneno.record.query;

import com.torneno.common.query.RecordQuerySource;

import java.util.Map;

public interface AdsQueryOptionsGenerator {
  Map<String, Object> generateOptionsForRead(String branchId, String queryUuid, RecordQuerySource querySourceComponent);

  Map<String, Object> generateOptionsForWrite(String branchId);
}
