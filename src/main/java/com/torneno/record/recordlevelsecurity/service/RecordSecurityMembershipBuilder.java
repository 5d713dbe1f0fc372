package com.torneno.record.recordlevelsecurity.service;

import com.appian.data.client.api.query.Query;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;

/**
 * Combines a rule's membership with the rule's data criteria into one data-service filter.
 */
public interface RecordSecurityMembershipBuilder {
  /**
   * Both builders use the data criteria the builder already holds, not criteria passed in.
   */
  Query.Filter buildFromCdtWithDataCriteria(RecordRowLevelSecurityMembershipFilter membershipFilterCdt);

  Query.Filter buildFromFilterWithDataCriteria(Query.Filter membershipAdsFilter);

  /**
   * Yields the data criteria alone, with no membership part.
   */
  Query.Filter convertDataCriteriaToAdsFilter();
}
