package com.torneno.record.recordlevelsecurity;

import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Finds what row-level security rules depend on, grouped by dependency type.
 */
public interface DependencyTypeExtractor {
  /**
   * typeFilter limits which dependency types are gathered into the returned map.
   */
  Map<DependencyType, Collection<Dependency>> extractForTypes(List<RecordRowLevelSecurityRule> securityRules,
      String recordTypeUuid, DependencyType... typeFilter);
}
