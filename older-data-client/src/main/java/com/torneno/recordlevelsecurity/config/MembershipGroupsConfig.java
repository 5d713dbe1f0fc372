/*
 * Turns a list of group UUIDs into a filter that matches when the current group context holds one
 * of those groups. The UUIDs are resolved to numeric ids through the external dependencies, and
 * each id becomes an "in" test. The membership builder then merges the result with the data
 * criteria.
 */
package com.torneno.recordlevelsecurity.config;

import com.appian.data.client.Query;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipGroups;

import java.util.Collection;
import java.util.List;

public class MembershipGroupsConfig extends BaseSecurityConfig<Query.Filter> {

    private final List<String> groupUuids;
    private final RlsExternalDependencies dependencies;
    private RecordSecurityMembershipBuilder dataAndMembershipCombiner;

    public MembershipGroupsConfig(RecordRowLevelSecurityMembershipGroups membershipGroups,
            RlsExternalDependencies dependencies,
            RecordSecurityMembershipBuilder dataAndMembershipCombiner) {
        this.groupUuids = membershipGroups.getUuids();
        this.dependencies = dependencies;
        this.dataAndMembershipCombiner = dataAndMembershipCombiner;
    }

    @Override
    public Query.Filter convert() {
        Query.Function contextTuple = Query.Function.groupContext();

        // When there are no UUIDs, or none of them resolves to an id, convert returns null rather
        // than a filter.
        if (groupUuids == null || groupUuids.size() == 0) {
            return null;
        }
        Collection<Long> groupIds = dependencies.getGroupIdsForGroups(groupUuids);
        if (groupIds.isEmpty()) {
            return null;
        }

        Query.Filter[] filters = groupIds.stream()
                .map(groupId -> Query.Filter.op("in", Query.Function.literal(groupId), contextTuple))
                .toArray(Query.Filter[]::new);
        // Ids {5, 9} give or(in(5, ctx), in(9, ctx)), while a single id is used without the OR
        // wrapper. The isEmpty check above guarantees that filters[0] exists.
        Query.Filter groupFilter = filters.length > 1 ? Query.Filter.or(filters) : filters[0];

        return dataAndMembershipCombiner.buildFromFilterWithDataCriteria(groupFilter);
    }
}
