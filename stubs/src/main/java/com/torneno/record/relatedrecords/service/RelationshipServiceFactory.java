// Stand-in for the platform's factory of the record relationship service.
package com.torneno.record.relatedrecords.service;

public interface RelationshipServiceFactory {
  RecordRelationshipService get();
}
