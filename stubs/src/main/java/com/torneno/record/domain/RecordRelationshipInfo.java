// Stand-in for the platform's step along a relationship path: the relationship and the record type it reaches.
package com.torneno.record.domain;

import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;

public record RecordRelationshipInfo(ReadOnlyRecordRelationship getRecordRelationship,
    SupportsReadOnlyReplicatedRecordType getTargetRecordType) {
}
