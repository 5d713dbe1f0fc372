/*
 * Builds the single query filter that enforces a record type's row-level security. Stored security
 * configs are converted into rules, the constants and groups they reference are resolved, and the
 * constants are written to a lookup table. Then, through contextSpecificRunner, each active rule
 * is converted and the results are combined with OR. A null result means no filter applies: no
 * configs, no rules after conversion, or no active rule.
 */
package com.torneno.recordlevelsecurity;

import com.appian.data.client.api.query.Query.Filter;
import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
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

public class RecordSecurityRuntimeFilterCreatorImpl implements RecordSecurityRuntimeFilterCreator {

  /**
   * Only constant and group dependencies are resolved before conversion; the rule converter
   * receives them through RlsExternalDependencies.
   */
  private static final DependencyType[]  DEPENDENCY_TYPES_TO_FIND = new DependencyType[]{DependencyType.CONSTANT, DependencyType.GROUP};

  private final RecordSecurityToCdtConverter fromJsonConverter;
  private final RecordSecurityConfigConverter securityConverter;
  private final ContextSpecificRunner contextSpecificRunner;
  private final RecordLevelSecurityConstantService recordLevelSecurityConstantService;
  private final DependencyTypeExtractor dependencyTypeExtractor;
  private final RecordLevelSecurityGroupResolver recordLevelSecurityGroupResolver;
  /**
   * Asked once per convertFilters call, so every rule in one conversion shares one record type
   * resolver.
   */
  private final SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory;

  public RecordSecurityRuntimeFilterCreatorImpl(RecordSecurityToCdtConverter fromJsonConverter,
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

  @Override
  public Filter getRuntimeSecurityFilters(SupportsReadOnlyReplicatedRecordType recordTypeDefinition){
    // Reads the configs stored on the record type itself and defers to the overload below.
    ImmutableList<ReadOnlyRecordLevelSecurity> securityCfgs = recordTypeDefinition.getRecordLevelSecurityCfgsReadOnly();
    return getRuntimeSecurityFilters(recordTypeDefinition, securityCfgs);
  }

  @Override
  public Filter getRuntimeSecurityFilters(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, ImmutableList<ReadOnlyRecordLevelSecurity> securityCfgs){
    // CollectionUtils.isEmpty also treats null as empty, so a record type with no configs yields
    // null without touching the converters.
    if (!CollectionUtils.isEmpty(securityCfgs)) {
      List<RecordRowLevelSecurityRule> securityRules = fromJsonConverter.convertSecurityConfigsToSecurityRules(securityCfgs, recordTypeDefinition.getUuid());
      if(!securityRules.isEmpty()) {
        // Dependencies are looked up over all rules, active or not, since the active check only
        // happens later in convertFilters.
        RlsExternalDependencies dependencies = RlsExternalDependenciesImpl.findExternalDependencies(securityRules, recordTypeDefinition.getUuid(), dependencyTypeExtractor, recordLevelSecurityConstantService, recordLevelSecurityGroupResolver, DEPENDENCY_TYPES_TO_FIND);
        // Constants are written before conversion and regardless of its outcome, so they are
        // stored even when every rule turns out inactive and the method returns null.
        recordLevelSecurityConstantService.writeConstantsToAdsLookupTable(dependencies.getConstantUuidToConstantsMap());
        return convertFiltersAsAdministrator(securityRules, recordTypeDefinition, dependencies);
      }
    }

    return null;
  }

  /**
   * Unlike getRuntimeSecurityFilters, this takes rules and dependencies already prepared, so it
   * neither finds dependencies nor writes constants; it only runs the conversion.
   */
  @Override
  public Filter convertFiltersAsAdministrator(List<RecordRowLevelSecurityRule> securityRules,
                                              SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                              RlsExternalDependencies dependencies) {
    // Conversion runs through contextSpecificRunner, as the method name says as administrator.
    return contextSpecificRunner.run(() -> convertFilters(securityRules, recordTypeDefinition, dependencies));
  }

  protected Filter convertFilters(List<RecordRowLevelSecurityRule> securityRules,
                                  SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                  RlsExternalDependencies dependencies) {
    // A null rule list fails at once with NullPointerException; an empty one yields null below.
    Objects.requireNonNull(securityRules, "Item list must not be null");
    SupportsReplicatedRecordTypeResolver recordTypeResolver = recordTypeResolverFactory.get();
    // Inactive rules are dropped before conversion, and every remaining rule is converted against
    // the same definition, dependencies and resolver.
    Filter[] convertedPolicies = securityRules
        .stream()
        .filter(RecordRowLevelSecurityRule::isIsActive)
        .map(securityRule -> securityConverter.convert(securityRule, recordTypeDefinition, dependencies, recordTypeResolver))
        .toArray(Filter[]::new);

    // No active rule gives null and one gives its filter unwrapped. More are joined with OR, so a
    // row passes if any rule admits it: three rules with one inactive give Filter.or of the other
    // two.
    if (convertedPolicies.length == 0) {
      return null;
    } else if (convertedPolicies.length == 1) {
      return convertedPolicies[0];
    } else {
      return Filter.or(convertedPolicies);
    }
  }
}
