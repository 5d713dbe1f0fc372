// Stand-in for the platform's translation of query criteria into data-service filters.
package com.torneno.record.query.service;

import com.appian.data.client.api.query.Query;
import com.torneno.common.query.Criteria;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;

public interface AdsFilterService {
  Query.Filter translateCriteriaToAdsFilterWithoutDefaultFilters(Criteria criteria,
      SupportsReadOnlyReplicatedRecordType recordType, SupportsReplicatedRecordTypeResolver recordTypeResolver);
}
