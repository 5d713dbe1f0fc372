package com.torneno.record.recordlevelsecurity.externaldependents;

import com.torneno.record.recordlevelsecurity.DependencyType;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.List;

/**
 * Resolves the constants and groups that row-level security rules refer to.
 */
public interface RecordSecurityExternalDependencyService {
  /**
   * dependencyTypes chooses which external items, such as constants or groups, are looked up for
   * the rules.
   */
  RlsExternalDependencies findExternalDependencies(List<RecordRowLevelSecurityRule> securityRules,
      String recordTypeUuid, DependencyType[] dependencyTypes);
}
