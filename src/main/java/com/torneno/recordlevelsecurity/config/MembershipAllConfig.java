/*
 * Produces a membership filter that compares the user context with 0 using the "<>" operator and
 * passes it to the membership builder, which combines it with data criteria. The filter is a
 * static constant shared by every instance.
 */
package com.torneno.recordlevelsecurity.config;

import com.appian.data.client.api.query.Context;
import com.appian.data.client.api.query.Query.Filter;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;

public class MembershipAllConfig extends BaseSecurityConfig<Filter> {

  public static final Filter ALLOW_ALL_FILTER = Filter.operator("<>", 0, Context.user());

  private RecordSecurityMembershipBuilder dataAndMembershipCombiner;

  public MembershipAllConfig(RecordSecurityMembershipBuilder dataAndMembershipCombiner) {
    this.dataAndMembershipCombiner = dataAndMembershipCombiner;
  }

  @Override
  public Filter convert() {
    return dataAndMembershipCombiner.buildFromFilterWithDataCriteria(ALLOW_ALL_FILTER);
  }
}
