// Stand-in for the platform's service that reads record types' relationships.
package com.torneno.record.relatedrecords.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;

public interface RecordRelationshipService {
  ReadOnlyRecordRelationship getRelationshipFromDefinitionByUuid(SupportsReadOnlyReplicatedRecordType recordType,
      String relationshipUuid) throws InvalidRelationshipException;
}
