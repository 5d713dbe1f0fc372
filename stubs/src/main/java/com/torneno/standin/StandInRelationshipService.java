// Stand-in for the platform's record relationship service over the stand-in record types.
package com.torneno.standin;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;

public class StandInRelationshipService implements RecordRelationshipService, RelationshipServiceFactory {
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
}
