/*
 * Merges a rule's membership filter with the data criteria it was created with, producing one
 * query filter. For FIELDS membership, the membership is read as a Criteria and merged with the
 * data criteria at the Criteria level, where andAll distributes over ORs; the result is then
 * normalized and translated in one step. Every other membership type goes back through the
 * membership config factory with this builder passed in, so that config can call
 * buildFromFilterWithDataCriteria or convertDataCriteriaToAdsFilter to attach the data conditions
 * to its own filter. All AND_ALL and OR nodes this class creates come from the injected function.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.api.query.Query;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterType;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.recordlevelsecurity.MembershipTypeRecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.recordlevelsecurity.config.MembershipAllConfig;
import com.torneno.recordlevelsecurity.config.MembershipCombinedConfig;
import com.torneno.recordlevelsecurity.config.MembershipFilterFieldsConfig;
import com.torneno.recordlevelsecurity.config.MembershipGroupsConfig;
import com.torneno.recordlevelsecurity.config.MembershipInheritRelationshipConfig;
import com.torneno.recordlevelsecurity.criteriaconfig.MembershipFieldsConfig;
import com.torneno.recordlevelsecurity.exception.RecordSecurityRuntimeException;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class RecordSecurityMembershipBuilderImpl implements RecordSecurityMembershipBuilder {
    /**
     * The only config class accepted when a FIELDS membership filter is read as criteria rather
     * than as a finished filter.
     */
    private static final List<Class> andAllAllowedMembershipFilters = Lists.newArrayList(
            MembershipFieldsConfig.class
    );
    /**
     * Config classes accepted for every non-FIELDS membership type. These build full filters
     * themselves and receive this builder to add the data part.
     */
    private static final List<Class> nonAndAllAllowedMembershipFilters = Lists.newArrayList(
            MembershipGroupsConfig.class,
            MembershipCombinedConfig.class,
            MembershipFilterFieldsConfig.class,
            MembershipInheritRelationshipConfig.class,
            MembershipAllConfig.class
    );
    /**
     * The data conditions shared by all merge paths. A null value makes the combining methods use
     * the membership part alone.
     */
    private final Criteria dataFilterCriteria;
    private final SupportsReadOnlyReplicatedRecordType recordTypeDefinition;
    private final RlsExternalDependencies dependencies;
    private final SupportsReplicatedRecordTypeResolver recordTypeResolver;
    private final MembershipTypeRecordSecurityConfigFactory membershipTypeRecordSecurityConfigFactory;
    private final RecordSecurityConfigFactory criteriaConfigFactory;
    private final AdsFilterService adsFilterService;
    private final CriteriaNormalizer criteriaNormalizer;
    /**
     * Builds a logical Criteria from an operator and its conditions. Every AND_ALL and OR node
     * created in this class goes through it.
     */
    private final BiFunction<LogicalOperator, List<Criteria>, Criteria> logicalOperationFunction;

    public RecordSecurityMembershipBuilderImpl(
            Criteria dataFilterCriteria,
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
            RlsExternalDependencies dependencies,
            SupportsReplicatedRecordTypeResolver recordTypeResolver,
            MembershipTypeRecordSecurityConfigFactory membershipTypeRecordSecurityConfigFactory,
            RecordSecurityConfigFactory criteriaConfigFactory,
            AdsFilterService adsFilterService,
            CriteriaNormalizer criteriaNormalizer,
            BiFunction<LogicalOperator, List<Criteria>, Criteria> logicalOperationFunction
    ) {
        this.dataFilterCriteria = dataFilterCriteria;
        this.recordTypeDefinition = recordTypeDefinition;
        this.dependencies = dependencies;
        this.recordTypeResolver = recordTypeResolver;
        this.membershipTypeRecordSecurityConfigFactory = membershipTypeRecordSecurityConfigFactory;
        this.criteriaConfigFactory = criteriaConfigFactory;
        this.adsFilterService = adsFilterService;
        this.criteriaNormalizer = criteriaNormalizer;
        this.logicalOperationFunction = logicalOperationFunction;
    }

    @Override
    public Query.Filter buildFromCdtWithDataCriteria(RecordRowLevelSecurityMembershipFilter membershipFilterCdt) {
        // FIELDS membership is merged with the data at the Criteria level before translation. All
        // other types produce their own filter and receive this builder.
        if (membershipTypeSupportsAndAll(membershipFilterCdt.getType())) {
            Criteria membershipCriteria = criteriaConfigFactory.get(
                    andAllAllowedMembershipFilters,
                    recordTypeDefinition,
                    dependencies,
                    membershipFilterCdt,
                    recordTypeResolver
            ).validate().convert();
            // The merged criteria are translated once, so membership and data end up in a single
            // filter tree.
            Criteria membershipAndDataCriteria = andAllMembershipAndDataCriteria(membershipCriteria);
            return convertToAdsFilter(membershipAndDataCriteria);
        } else {
            return getNonAndAllFilter(membershipFilterCdt);
        }
    }

    @Override
    public Query.Filter buildFromFilterWithDataCriteria(Query.Filter membershipAdsFilter) {
        // With no membership filter, the result is the data filter alone. With no data criteria,
        // the membership filter is returned unchanged. Otherwise the two are joined with AND.
        if (membershipAdsFilter == null) {
            return convertToAdsFilter(dataFilterCriteria);
        } else if (dataFilterCriteria == null) {
            return membershipAdsFilter;
        } else {
            return Query.Filter.and(membershipAdsFilter, convertToAdsFilter(dataFilterCriteria));
        }
    }

    @Override
    public Query.Filter convertDataCriteriaToAdsFilter() {
        return convertToAdsFilter(dataFilterCriteria);
    }

    private Query.Filter convertToAdsFilter(Criteria criteria) {
        LogicalOperator operator;
        // A top-level AND is switched to AND_ALL and any other operator is kept. A single
        // non-logical criterion is normalized under AND_ALL.
        if (criteria instanceof LogicalExpression) {
            operator = convertAndToAndAll(((LogicalExpression<?>) criteria).getOperator());
        } else {
            operator = LogicalOperator.AND_ALL;
        }
        // Normalization runs on a one-element list, and only its first result is translated below.
        List<Criteria> normalizedCriteria = criteriaNormalizer.normalize(
                Collections.singletonList(criteria),
                operator
        );
        // An empty normalization result for non-null criteria is treated as an error and reported
        // with the offending criteria.
        if (CollectionUtils.isEmpty(normalizedCriteria) && criteria != null) {
            throw new RecordSecurityRuntimeException(
                    String.format(
                            "Error while formatting RLS to valid logical expression. Criteria=%s",
                            criteria
                    )
            );
        }
        // Translates without the default filters, so the output holds only the rule's own
        // conditions.
        return adsFilterService.translateCriteriaToAdsFilterWithoutDefaultFilters(
                normalizedCriteria.get(
                        0), recordTypeDefinition, recordTypeResolver);
    }

    private Query.Filter getNonAndAllFilter(RecordRowLevelSecurityMembershipFilter membershipFilter) {
        // Passing this builder lets the membership config call back into it to combine its filter
        // with the data criteria.
        return membershipTypeRecordSecurityConfigFactory.get(
                        nonAndAllAllowedMembershipFilters,
                        recordTypeDefinition,
                        dependencies,
                        membershipFilter,
                        recordTypeResolver,
                        this
                ).validate()
                .convert();
    }


    /**
     * Only AND is changed; OR and every other operator pass through as they are.
     */
    private LogicalOperator convertAndToAndAll(LogicalOperator operator) {
        return operator == LogicalOperator.AND ? LogicalOperator.AND_ALL : operator;
    }

    private Criteria andAllMembershipAndDataCriteria(Criteria membershipCriteria) {
        Criteria membershipAndDataCriteria;
        // With no data criteria, the membership criteria are used as they are, without wrapping.
        if (dataFilterCriteria == null) {
            membershipAndDataCriteria = membershipCriteria;
        } else if (membershipCriteria instanceof LogicalExpression<?>) {
            // Each condition of a logical membership expression is merged with the data
            // separately, and the results are joined with OR. For example, membership conditions
            // m1 and m2 with data d give OR(andAll(m1, d), andAll(m2, d)).
            LogicalExpression<?> membershipLogicalExpression = (LogicalExpression<?>) membershipCriteria;
            List<Criteria> membershipConditions = membershipLogicalExpression.getConditions();
            List<Criteria> allExpressions = membershipConditions.stream()
                    .map(membershipCondition -> andAll(membershipCondition, dataFilterCriteria))
                    .collect(Collectors.toList());
            membershipAndDataCriteria = logicalOperationFunction.apply(LogicalOperator.OR, allExpressions);
        } else {
            membershipAndDataCriteria = andAll(membershipCriteria, dataFilterCriteria);
        }
        return membershipAndDataCriteria;
    }

    // Distributes the membership criteria over an OR in the data criteria so each branch is an AND_ALL
    private Criteria andAll(Criteria membershipCriteria, Criteria dataCriteria) {
        List<Criteria> combined = new ArrayList<>();
        LogicalOperator outerOperator = LogicalOperator.AND_ALL;
        // For a logical data expression that is not an OR, the membership and the data's own
        // conditions are flattened into one AND_ALL. For example, m with AND(d1, d2) gives
        // AND_ALL(m, d1, d2).
        if (dataCriteria instanceof LogicalExpression) {
            List<Criteria> conditions = ((LogicalExpression<?>) dataCriteria).getConditions();
            if (!LogicalOperator.OR.equals(((LogicalExpression<?>) dataCriteria).getOperator())) {
                combined.add(membershipCriteria);
                combined.addAll(conditions);
            } else {
                // For an OR, each branch gets its own copy of the membership. Nested logical
                // branches recurse, so m with OR(d1, AND(d2, d3)) gives OR(AND_ALL(m, d1),
                // AND_ALL(m, d2, d3)).
                for (Criteria condition : conditions) {
                    if (condition instanceof LogicalExpression) {
                        combined.add(andAll(membershipCriteria, condition));
                    } else {
                        combined.add(logicalOperationFunction.apply(LogicalOperator.AND_ALL,
                                Lists.newArrayList(membershipCriteria, condition)));
                    }
                }
                outerOperator = LogicalOperator.OR;
            }
        } else {
            // A single non-logical data criterion d simply gives AND_ALL(m, d).
            combined.add(membershipCriteria);
            combined.add(dataCriteria);
        }
        return logicalOperationFunction.apply(outerOperator, combined);
    }

    private boolean membershipTypeSupportsAndAll(RecordRowLevelSecurityMembershipFilterType membershipFilterType) {
        // Only FIELDS takes the criteria path. A null type compares unequal, so it goes down the
        // non-FIELDS path.
        return RecordRowLevelSecurityMembershipFilterType.FIELDS.equals(membershipFilterType);
    }
}
