package com.torneno.recordlevelsecurity.service;

import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Implementation of {@link RecordLevelSecurityComparator}
 */
public class RecordLevelSecurityComparatorImpl implements RecordLevelSecurityComparator {

  /**
   * Returns true if two security configurations use the same record-level security rules in the same order.
   * @param recordLevelSecurityCfgsOne list of first record-level security configurations
   * @param recordLevelSecurityCfgsTwo list of second record-level security configurations
   * @return True if two security configurations use the same record-level security rules in the same order.
   */
  @Override
  public boolean areRecordLevelSecurityConfigsEquivalent(
      ImmutableList<ReadOnlyRecordLevelSecurity> recordLevelSecurityCfgsOne,
      ImmutableList<ReadOnlyRecordLevelSecurity> recordLevelSecurityCfgsTwo) {
    // The identity check also covers both lists being null, which counts as equivalent.
    if (recordLevelSecurityCfgsOne == recordLevelSecurityCfgsTwo) {
      return true;
    }
    if (recordLevelSecurityCfgsOne == null || recordLevelSecurityCfgsTwo == null) {
      return false;
    }
    if (recordLevelSecurityCfgsOne.size() != recordLevelSecurityCfgsTwo.size()) {
      return false;
    }

    EqualsBuilder equalsBuilder = new EqualsBuilder();
    // Comparison is positional, so the same configs in a different list order are not equivalent
    // even though orderIdx is compared too.
    for(int i = 0; i < recordLevelSecurityCfgsOne.size(); i++) {
      ReadOnlyRecordLevelSecurity cfg1 = recordLevelSecurityCfgsOne.get(i);
      ReadOnlyRecordLevelSecurity cfg2 = recordLevelSecurityCfgsTwo.get(i);

      // Only these five properties are compared, so differences in any other property are ignored.
      equalsBuilder
        .append(cfg1.getUuid(), cfg2.getUuid())
        .append(cfg1.getDataFilter(), cfg2.getDataFilter())
        .append(cfg1.getMembershipFilter(), cfg2.getMembershipFilter())
        .append(cfg1.getIsActive(), cfg2.getIsActive())
        .append(cfg1.getOrderIdx(), cfg2.getOrderIdx());
    }

    return equalsBuilder.isEquals();
  }
}
