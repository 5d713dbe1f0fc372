package com.torneno.record.recordlevelsecurity.externaldependents;

import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.Dependency;
import com.torneno.record.recordlevelsecurity.DependencyLocation;
import com.torneno.record.recordlevelsecurity.DependencyType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Finds what a data or membership filter depends on, grouped by where in the filter it stands.
 */
public interface DependencyIxExtractor {
  /**
   * Takes the filter as JSON. Results are keyed by location, so one type may appear under both
   * data and membership locations.
   */
  Map<DependencyLocation, Collection<Dependency>> extract(String dataOrMembershipFilterJson, String recordTypeUuid,
      List<DependencyType> dependencyTypesToExtract, SupportsReplicatedRecordTypeResolver recordTypeResolver);
}
