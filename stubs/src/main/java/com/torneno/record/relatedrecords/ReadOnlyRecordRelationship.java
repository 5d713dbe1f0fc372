// Stand-in for the platform's relationship of a record type to another record type.
package com.torneno.record.relatedrecords;

public interface ReadOnlyRecordRelationship {
  String getTargetRecordTypeUuid();
}
