package com.torneno.record.recordlevelsecurity.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;
import com.google.common.collect.ImmutableList;

/**
 * The security rules of a record type's record views and related actions, and their constants.
 */
public interface RecordRowLevelSecurityService {
  ImmutableList<RecordRowLevelSecurityRule> getRecordUiSecurityRules(SupportsReadOnlyReplicatedRecordType recordTypeDefinition);

  /**
   * Writes the constants these rules refer to, so their lookups can resolve when a query runs.
   */
  void writeExternalDependenciesForRecordRowLevelSecurityPolicies(SupportsReadOnlyReplicatedRecordType recordTypeDefinition);

  /**
   * True when any record UI rule refers to a constant.
   */
  boolean areConstantsInRecordUiSecurityRules(SupportsReadOnlyReplicatedRecordType recordTypeDefinition);
}
