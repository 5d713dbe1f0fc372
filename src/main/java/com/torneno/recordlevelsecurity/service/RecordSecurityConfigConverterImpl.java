/*
 * Converts one row-level security rule into a query filter in two stages. First the rule's data
 * filter becomes a Criteria. Then its membership filter is built with a combiner that already
 * holds that Criteria. The data stage must run first because the combiner factory needs its
 * result, and the membership config factory then produces the final filter, so data conditions
 * reach the output only through the membership side. Each stage is validated before it is
 * converted, and the config classes each stage accepts come from two fixed static lists. The
 * finished filter is logged at debug level before being returned.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.api.query.Query;
import com.torneno.common.query.Criteria;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.MembershipTypeRecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RecordSecurityConfigConverter;
import com.torneno.record.recordlevelsecurity.RecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.recordlevelsecurity.config.MembershipAllConfig;
import com.torneno.recordlevelsecurity.config.MembershipCombinedConfig;
import com.torneno.recordlevelsecurity.config.MembershipFilterFieldsConfig;
import com.torneno.recordlevelsecurity.config.MembershipGroupsConfig;
import com.torneno.recordlevelsecurity.config.MembershipInheritRelationshipConfig;
import com.torneno.recordlevelsecurity.criteriaconfig.AllowAllConfig;
import com.torneno.recordlevelsecurity.criteriaconfig.AllowWhenConfig;
import com.torneno.recordlevelsecurity.criteriaconfig.BooleanOperationConfig;
import com.torneno.recordlevelsecurity.criteriaconfig.DataConditionConfig;
import com.torneno.type.cdt.RecordRowLevelSecurityDataFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class RecordSecurityConfigConverterImpl implements RecordSecurityConfigConverter {
    private static final Logger LOG = Logger.getLogger(RecordSecurityConfigConverterImpl.class);
    /**
     * Config classes the criteria factory may build for a rule's data filter; the list is passed
     * to it to restrict which kinds it accepts.
     */
    private static final List<Class> allowedDataFilters = Lists.newArrayList(
            AllowAllConfig.class,
            AllowWhenConfig.class,
            BooleanOperationConfig.class,
            DataConditionConfig.class
    );
    /**
     * Config classes accepted for a rule's top-level membership filter. The membership builder
     * keeps its own, separate lists for the nested step.
     */
    private static final List<Class> allowedMembershipFilters = Lists.newArrayList(
            MembershipAllConfig.class,
            MembershipCombinedConfig.class,
            MembershipFilterFieldsConfig.class,
            MembershipGroupsConfig.class,
            MembershipInheritRelationshipConfig.class
    );


    private final MembershipTypeRecordSecurityConfigFactory membershipConfigFactory;
    private final RecordSecurityConfigFactory criteriaConfigFactory;
    /**
     * Makes a new combiner for each rule, because each combiner is bound to one rule's data
     * criteria.
     */
    private final RecordSecurityMembershipBuilderFactory dataAndMembershipCombinerFactory;

    public RecordSecurityConfigConverterImpl(
        MembershipTypeRecordSecurityConfigFactory membershipConfigFactory,
        RecordSecurityConfigFactory criteriaConfigFactory,
        RecordSecurityMembershipBuilderFactory recordSecurityMembershipBuilderFactory
    ) {
        this.membershipConfigFactory = membershipConfigFactory;
        this.criteriaConfigFactory = criteriaConfigFactory;
        this.dataAndMembershipCombinerFactory = recordSecurityMembershipBuilderFactory;
    }

    @Override
    public Query.Filter convert(
            RecordRowLevelSecurityRule securityRule,
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
            RlsExternalDependencies dependencies,
            SupportsReplicatedRecordTypeResolver recordTypeResolver
    ) {
        // Both filters are required. A rule missing either one fails here with a
        // NullPointerException before any conversion work starts.
        RecordRowLevelSecurityMembershipFilter membershipFilterCdt = Objects.requireNonNull(
                securityRule.getMembershipFilter());
        RecordRowLevelSecurityDataFilter dataFilterCdt = Objects.requireNonNull(securityRule.getDataFilter());

        // validate() runs before convert(), so an invalid data filter config stops the conversion
        // before any membership handling.
        Criteria dataCriteria = criteriaConfigFactory.get(allowedDataFilters, recordTypeDefinition, dependencies,
                dataFilterCdt, recordTypeResolver).validate().convert();
        // The combiner captures this rule's data criteria, record type, dependencies and resolver.
        // Membership configs built below can then merge the data conditions into their own filter.
        RecordSecurityMembershipBuilder dataAndMembershipCombiner = dataAndMembershipCombinerFactory.make(
                dataCriteria, recordTypeDefinition, dependencies, recordTypeResolver
        );
        // The membership config receives the combiner and returns the complete rule filter, data
        // conditions included.
        Query.Filter ruleFilter = membershipConfigFactory.get(allowedMembershipFilters, recordTypeDefinition, dependencies,
                        membershipFilterCdt, recordTypeResolver, dataAndMembershipCombiner)
                .validate().convert();

        logRuleFilter(ruleFilter, securityRule, recordTypeDefinition);
        return ruleFilter;
    }

    private void logRuleFilter(Query.Filter ruleFilter, RecordRowLevelSecurityRule item,
                               SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        // A null filter is logged with the literal null, because the first branch reads the
        // filter's arguments and needs a non-null filter.
        if (ruleFilter != null) {
            LOG.debug(String.format("ADS filter for RLS rule[recordTypeUuid=%s, rlsRuleUuid=%s]: %s",
                    recordTypeDefinition.getUuid(),
                    item.getUuid(), ruleFilter.getArgs().toString()));
        } else {
            LOG.debug(String.format("ADS filter for RLS rule[recordTypeUuid=%s, rlsRuleUuid=%s]: %s",
                    recordTypeDefinition.getUuid(),
                    item.getUuid(), null));
        }
    }
}
