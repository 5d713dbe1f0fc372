// Stand-in for a record type's relationship: the target record type and the source and target fields it joins on.
package com.torneno.standin;

import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;

public record StandInRelationship(String uuid, String getTargetRecordTypeUuid, String sourceFieldUuid,
    String targetFieldUuid) implements ReadOnlyRecordRelationship {
}
