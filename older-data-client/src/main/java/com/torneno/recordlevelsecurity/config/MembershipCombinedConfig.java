/*
 * Turns a combined membership setting into one query filter; the setting may carry a fields-based
 * part, a groups-based part, both or neither. The membership builder builds each part that is
 * present together with the data criteria. When both parts are present they are joined with OR, so
 * a record passes if either part grants access.
 */
package com.torneno.recordlevelsecurity.config;

import com.appian.data.client.Query;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipCombined;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;

public class MembershipCombinedConfig extends BaseSecurityConfig<Query.Filter> {

    private final RecordRowLevelSecurityMembershipCombined membershipCombined;
    private final RecordSecurityMembershipBuilder recordSecurityMembershipBuilder;

    public MembershipCombinedConfig(RecordRowLevelSecurityMembershipCombined membershipCombined, RecordSecurityMembershipBuilder recordSecurityMembershipBuilder) {
        this.membershipCombined = membershipCombined;
        this.recordSecurityMembershipBuilder = recordSecurityMembershipBuilder;
    }

    @Override
    public Query.Filter convert() {
        RecordRowLevelSecurityMembershipFilter fieldsMembership =  membershipCombined.getFieldsMembership();
        RecordRowLevelSecurityMembershipFilter groupsMembership = membershipCombined.getGroupsMembership();

        // With both parts present, a record is visible when either membership matches; e.g. fields
        // part F and groups part G give or(F', G'), where F' and G' are the built filters.
        if (fieldsMembership != null && groupsMembership != null) {
            final Query.Filter fieldsMembershipAdsFilter = recordSecurityMembershipBuilder.buildFromCdtWithDataCriteria(fieldsMembership);
            final Query.Filter groupsMembershipAdsFilter = recordSecurityMembershipBuilder.buildFromCdtWithDataCriteria(groupsMembership);

            return Query.Filter.or(fieldsMembershipAdsFilter, groupsMembershipAdsFilter);
        } else if (fieldsMembership != null) {
            return recordSecurityMembershipBuilder.buildFromCdtWithDataCriteria(fieldsMembership);
        } else if (groupsMembership != null) {
            return recordSecurityMembershipBuilder.buildFromCdtWithDataCriteria(groupsMembership);
        } else {
            // When neither part is set, only the data criteria remain and no membership test is
            // applied.
            return recordSecurityMembershipBuilder.convertDataCriteriaToAdsFilter();
        }
    }
}
