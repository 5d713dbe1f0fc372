/*
 * Builds a group-membership filter from the configured group UUIDs. The UUIDs are resolved to
 * numeric group ids through the external dependencies, each id becomes an "in" test against the
 * groups context, and the tests are joined with OR before the builder adds data criteria.
 * convert() returns null when no UUIDs are configured or none of them resolve.
 */
package com.torneno.recordlevelsecurity.config;

import com.appian.data.client.api.query.Context;
import com.appian.data.client.api.query.Query.Filter;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipGroups;

import java.util.Collection;
import java.util.List;

public class MembershipGroupsConfig extends BaseSecurityConfig<Filter> {

  private final List<String> groupUuids;
  private final RlsExternalDependencies dependencies;
  private RecordSecurityMembershipBuilder dataAndMembershipCombiner;

  public MembershipGroupsConfig(final RecordRowLevelSecurityMembershipGroups membershipGroups, RlsExternalDependencies dependencies,
                                RecordSecurityMembershipBuilder dataAndMembershipCombiner) {
    this.groupUuids = membershipGroups.getUuids();
    this.dependencies = dependencies;
    this.dataAndMembershipCombiner = dataAndMembershipCombiner;
  }

  @Override
  public Filter convert() {
    if (groupUuids == null || groupUuids.size() == 0) {
      return null;
    }

    final Collection<Long> groupIds = dependencies.getGroupIdsForGroups(groupUuids);
    if (groupIds.isEmpty()) {
      // None of the configured groups could be resolved to ids.
      return null;
    }

    final Filter[] filters = groupIds.stream().
            map(groupId -> Filter.operator("in", groupId, Context.groups()))
            .toArray(Filter[]::new);
    // Filter.or is used only for two or more ids; with a single id, for example [7], that one "in"
    // filter is used as it is.
    final Filter groupFilter = filters.length > 1 ? Filter.or(filters) : filters[0];
    return dataAndMembershipCombiner.buildFromFilterWithDataCriteria(groupFilter);
  }
}
