/*
 * Declares one check of whether two immutable lists of read-only row-level security configs are
 * equivalent, which implementations decide.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.google.common.collect.ImmutableList;

public interface RecordLevelSecurityComparator {
  boolean areRecordLevelSecurityConfigsEquivalent(
      ImmutableList<ReadOnlyRecordLevelSecurity> recordLevelSecurityCfgsOne,
      ImmutableList<ReadOnlyRecordLevelSecurity> recordLevelSecurityCfgsTwo);
}
