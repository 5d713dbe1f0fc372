package com.torneno.recordlevelsecurity;

import com.appian.data.client.Query;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.recordlevelsecurity.DependencyType;
import com.torneno.record.recordlevelsecurity.DependencyTypeExtractor;
import com.torneno.record.recordlevelsecurity.RecordSecurityConfigConverter;
import com.torneno.record.recordlevelsecurity.RecordSecurityRuntimeFilterCreator;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityConstantService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityGroupResolver;
import com.torneno.record.service.ContextSpecificRunner;
import com.torneno.recordlevelsecurity.externaldependents.RlsExternalDependenciesImpl;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Turns a record type's stored security rules into one query filter. Whenever there is nothing to
 * apply, it falls back to an allow-all filter.
 */
public class RecordSecurityRuntimeFilterCreatorImpl implements RecordSecurityRuntimeFilterCreator {
    private static final Logger LOG = Logger.getLogger(RecordSecurityRuntimeFilterCreatorImpl.class);

    private static final DependencyType[] DEPENDENCY_TYPES_TO_FIND = {DependencyType.CONSTANT, DependencyType.GROUP};

    private static final String EMPTY_JSON_LIST = "[]";

    /**
     * A constant for a filter that allows everything.
     */
    public static final Query.Filter ALLOW_ALL_FILTER = Query.Filter.op("<>",
            Query.Function.literal(0),
            Query.Function.userContext());

    private final RecordSecurityToCdtConverter fromJsonConverter;
    private final RecordSecurityConfigConverter securityConverter;
    private final ContextSpecificRunner contextSpecificRunner;
    private final RecordLevelSecurityConstantService recordLevelSecurityConstantService;
    private final DependencyTypeExtractor dependencyTypeExtractor;
    private final RecordLevelSecurityGroupResolver recordLevelSecurityGroupResolver;
    private final SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory;

    public RecordSecurityRuntimeFilterCreatorImpl(
            RecordSecurityToCdtConverter fromJsonConverter,
            RecordSecurityConfigConverter securityConverter,
            ContextSpecificRunner contextSpecificRunner,
            RecordLevelSecurityConstantService recordLevelSecurityConstantService,
            DependencyTypeExtractor dependencyTypeExtractor,
            RecordLevelSecurityGroupResolver recordLevelSecurityGroupResolver,
            SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory) {
        this.fromJsonConverter = fromJsonConverter;
        this.securityConverter = securityConverter;
        this.contextSpecificRunner = contextSpecificRunner;
        this.recordLevelSecurityConstantService = recordLevelSecurityConstantService;
        this.dependencyTypeExtractor = dependencyTypeExtractor;
        this.recordLevelSecurityGroupResolver = recordLevelSecurityGroupResolver;
        this.recordTypeResolverFactory = recordTypeResolverFactory;
    }

    /**
     * Given a RecordTypeDefinition containing the recordTypeUuid and dto Record level security ruleset,
     * build the runtime filters to apply at query time.
     * @param recordTypeDefinition
     * @return the runtime security filter to apply as a Query.Filter
     */
    @Override
    public Query.Filter getRuntimeSecurityFilters(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {

        ImmutableList<ReadOnlyRecordLevelSecurity> securityCfgs = recordTypeDefinition.getRecordLevelSecurityCfgsReadOnly();
        // No configs at all means no restriction, so the allow-all filter is returned.
        if (CollectionUtils.isEmpty(securityCfgs)) {
            return returnDefaultSecurityFilter(recordTypeDefinition.getUuid(), EMPTY_JSON_LIST, "no security rules");
        }

        //Transform the json in the security configurations into a list of RLE CDTs
        List<RecordRowLevelSecurityRule> securityRules = fromJsonConverter.convertSecurityConfigsToSecurityRules(securityCfgs, recordTypeDefinition.getUuid());
        // An empty rule list after conversion also falls through to allow-all below.
        if (!securityRules.isEmpty()) {
            RlsExternalDependencies dependencies = RlsExternalDependenciesImpl.findExternalDependencies(securityRules,
                recordTypeDefinition.getUuid(),
                dependencyTypeExtractor,
                recordLevelSecurityConstantService,
                recordLevelSecurityGroupResolver,
                DEPENDENCY_TYPES_TO_FIND);
            // Constants must be written to the lookup table before the filters are built, so the
            // filters can reference them.
            recordLevelSecurityConstantService.writeConstantsToAdsLookupTable(dependencies.getConstantUuidToConstantsMap());
            Query.Filter filter = convertFiltersAsAdministrator(securityRules, recordTypeDefinition, dependencies);

            // Null means no rule was active, which is treated the same as having no rules.
            if (null == filter) {
                return returnDefaultSecurityFilter(recordTypeDefinition.getUuid(), EMPTY_JSON_LIST, "null filter result");
            }
            return filter;
        }

        // Reached only when the configs converted to an empty rule list.
        return returnDefaultSecurityFilter(recordTypeDefinition.getUuid(), null, "null because recordLevelSecurityCfg was null");

    }

    private Query.Filter returnDefaultSecurityFilter(String recordTypeUuid, String rowLevelSecurityCfgJson, String reason) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Runtime security filters for RecordType[uuid=%s, rowLevelSecurityCfgJson=%s] " +
                "resulted in %s - restoring default ALLOW_ALL", recordTypeUuid, rowLevelSecurityCfgJson, reason));
        }
        return ALLOW_ALL_FILTER;
    }


    /**
     * Converts the row level security rules into filters that can be used in a Query, running the
     * conversion through the context specific runner.
     * @param securityRules
     * @param recordTypeDefinition
     * @param dependencies Container of external dependencies to be injected into the conversion
     * @return the combined filter, or null if no rule is active
     */
    @Override
    public Query.Filter convertFiltersAsAdministrator(List<RecordRowLevelSecurityRule> securityRules, SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
        RlsExternalDependencies dependencies) {
        // Runs the conversion through the context specific runner, as the method name says, as
        // administrator. The result is cast back because the runner returns Object.
        return (Query.Filter) contextSpecificRunner.run(() -> convertFilters(securityRules, recordTypeDefinition, dependencies));
    }

    /**
     * Convert row level security rules into CDTs and then use the conversion to compute filters
     * that can be used in a Query
     * @param securityRules
     * @param recordTypeDefinition
     * @param dependencies Container of external dependencies to be injected into the conversion
     * @return the combined filter, or null if no rule is active
     */
    protected Query.Filter convertFilters(List<RecordRowLevelSecurityRule> securityRules, SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
        RlsExternalDependencies dependencies) {
        // Fails fast on a null list. An empty list is allowed and gives null.
        Objects.requireNonNull(securityRules, "Item list must not be null");
        // One resolver is fetched per call and shared by every rule's conversion.
        SupportsReplicatedRecordTypeResolver recordTypeResolver = recordTypeResolverFactory.get();
        Query.Filter[] convertedPolicies = securityRules.stream()
            .filter(RecordRowLevelSecurityRule::isIsActive) // Filter down to active ones only
            .map(securityRule -> securityConverter.convert(securityRule, recordTypeDefinition, dependencies, recordTypeResolver))
            .toArray(Query.Filter[]::new);
        // Zero active rules gives null, one gives that rule's filter unchanged, and more are
        // OR-combined, so a row is visible if any active rule matches.
        if (convertedPolicies.length == 0) {
            return null;
        } else if (convertedPolicies.length == 1) {
            return convertedPolicies[0];
        } else {
            //Multiple rules are OR'ed together when filtering.
            return Query.Filter.or(convertedPolicies);
        }
    }
}
