// Stand-in for the platform's joins between the data-service tables of related record types.
package com.torneno.record.query.service;

import com.appian.data.client.api.query.Query;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;

public interface AdsRelatedRecordService {
  Query.Join createJoin(SupportsReadOnlyReplicatedRecordType baseRecordType,
      SupportsReadOnlyReplicatedRecordType targetRecordType, ReadOnlyRecordRelationship relationship, String alias);
}
