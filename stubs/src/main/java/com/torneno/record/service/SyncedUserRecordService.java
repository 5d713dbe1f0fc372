// Stand-in for the platform's record type of synced users.
package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

public interface SyncedUserRecordService {
  boolean isSyncedUserRecordType(SupportsReadOnlyReplicatedRecordType recordType);

  String getUuidFieldUuid();

  String getUsernameFieldUuid();
}
