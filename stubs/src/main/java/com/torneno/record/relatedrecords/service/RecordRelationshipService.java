// Stand-in for the platform's service that reads record types' relationships.
package com.torneno.record.relatedrecords.service;

import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;

import java.util.List;

public interface RecordRelationshipService {
  ReadOnlyRecordRelationship getRelationshipFromDefinitionByUuid(SupportsReadOnlyReplicatedRecordType recordType,
      String relationshipUuid) throws InvalidRelationshipException;

  SupportsReadOnlyReplicatedRecordType getRelatedRecordType(List<String> relationshipPath,
      SupportsReadOnlyReplicatedRecordType baseRecordType, SupportsReplicatedRecordTypeResolver recordTypeResolver)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException;

  List<RecordRelationshipInfo> getRelationshipInfoPath(List<String> relationshipUuids,
      SupportsReadOnlyReplicatedRecordType baseRecordType)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException;
}
