// Stand-in for the platform's record relationship service: follows the stand-in record types'
// relationships, resolving target record types through the record type lookup.
package com.torneno.standin;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class StandInRelationshipService implements RecordRelationshipService, RelationshipServiceFactory {
  private final SupportsReplicatedRecordTypeResolver recordTypes;

  public StandInRelationshipService(SupportsReplicatedRecordTypeResolver recordTypes) {
    this.recordTypes = recordTypes;
  }

  @Override
  public RecordRelationshipService get() {
    return this;
  }

  @Override
  public ReadOnlyRecordRelationship getRelationshipFromDefinitionByUuid(SupportsReadOnlyReplicatedRecordType recordType,
      String relationshipUuid) throws InvalidRelationshipException {
    StandInRelationship relationship = ((StandInRecordType) recordType).getRelationship(relationshipUuid);
    if (relationship == null) {
      throw new InvalidRelationshipException(
          String.format("Record type %s has no relationship %s", recordType.getUuid(), relationshipUuid));
    }
    return relationship;
  }

  @Override
  public SupportsReadOnlyReplicatedRecordType getRelatedRecordType(List<String> relationshipPath,
      SupportsReadOnlyReplicatedRecordType baseRecordType, SupportsReplicatedRecordTypeResolver recordTypeResolver)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException {
    SupportsReadOnlyReplicatedRecordType recordType = baseRecordType;
    for (String relationshipUuid : relationshipPath) {
      recordType = target(getRelationshipFromDefinitionByUuid(recordType, relationshipUuid), recordTypeResolver);
    }
    return recordType;
  }

  @Override
  public List<RecordRelationshipInfo> getRelationshipInfoPath(List<String> relationshipUuids,
      SupportsReadOnlyReplicatedRecordType baseRecordType)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException {
    List<RecordRelationshipInfo> path = new ArrayList<>();
    SupportsReadOnlyReplicatedRecordType recordType = baseRecordType;
    for (String relationshipUuid : relationshipUuids) {
      ReadOnlyRecordRelationship relationship = getRelationshipFromDefinitionByUuid(recordType, relationshipUuid);
      recordType = target(relationship, recordTypes);
      path.add(new RecordRelationshipInfo(relationship, recordType));
    }
    return path;
  }

  private static SupportsReadOnlyReplicatedRecordType target(ReadOnlyRecordRelationship relationship,
      SupportsReplicatedRecordTypeResolver recordTypeResolver) throws InvalidTargetRecordTypeException {
    try {
      return recordTypeResolver.getResolvedRecordTypeDefinition(relationship.getTargetRecordTypeUuid());
    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      throw new InvalidTargetRecordTypeException("Cannot read " + relationship.getTargetRecordTypeUuid(), e);
    }
  }
}
