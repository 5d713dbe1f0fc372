/*
 * Turns a combined membership setting, which can hold a field-based and a group-based membership
 * filter, into one filter. Each part that is present is built through the membership builder, and
 * when both are present the two results are joined with OR, so a row passing either one qualifies.
 * When neither is present, only the data security criteria are converted.
 */
package com.torneno.recordlevelsecurity.config;

import com.appian.data.client.api.query.Query.Filter;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipCombined;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;

public class MembershipCombinedConfig extends BaseSecurityConfig<Filter> {

  private final RecordRowLevelSecurityMembershipCombined membershipCombined;
  private final RecordSecurityMembershipBuilder recordSecurityMembershipBuilder;

  public MembershipCombinedConfig(final RecordRowLevelSecurityMembershipCombined membershipCombined,
      final RecordSecurityMembershipBuilder recordSecurityMembershipBuilder) {
    this.membershipCombined = membershipCombined;
    this.recordSecurityMembershipBuilder = recordSecurityMembershipBuilder;
  }

  @Override
  public Filter convert() {
    // Either part may be null, and the branches below test both before building, so a null part
    // never reaches the builder.
    final RecordRowLevelSecurityMembershipFilter fieldsMembership = membershipCombined.getFieldsMembership();
    final RecordRowLevelSecurityMembershipFilter groupsMembership = membershipCombined.getGroupsMembership();
    if (fieldsMembership != null && groupsMembership != null) { // Both field and groups membership are set.
      // The builder is called once for each part, and each call produces a complete filter before
      // the two are joined.
      final Filter fieldsMembershipAdsFilter = recordSecurityMembershipBuilder.buildFromCdtWithDataCriteria(fieldsMembership);
      final Filter groupsMembershipAdsFilter = recordSecurityMembershipBuilder.buildFromCdtWithDataCriteria(groupsMembership);
      return Filter.or(fieldsMembershipAdsFilter, groupsMembershipAdsFilter);    // Join two filters with or
    } else if (fieldsMembership != null) { // Only Field Membership
      return recordSecurityMembershipBuilder.buildFromCdtWithDataCriteria(fieldsMembership);
    } else if (groupsMembership != null) { // Only Group Membership
      return recordSecurityMembershipBuilder.buildFromCdtWithDataCriteria(groupsMembership);
    }

    // neither group nor field memberships were set, so just use data security criteria
    return recordSecurityMembershipBuilder.convertDataCriteriaToAdsFilter();
  }
}
