// Stand-in for the platform's record type of synced users: its uuid and its uuid and username fields.
package com.torneno.standin;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.SyncedUserRecordService;

public record StandInSyncedUsers(String recordTypeUuid, String getUuidFieldUuid, String getUsernameFieldUuid)
    implements SyncedUserRecordService {
  @Override
  public boolean isSyncedUserRecordType(SupportsReadOnlyReplicatedRecordType recordType) {
    return recordTypeUuid.equals(recordType.getUuid());
  }
}
