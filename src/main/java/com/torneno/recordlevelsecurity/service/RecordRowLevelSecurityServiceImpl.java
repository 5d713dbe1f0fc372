/*
 * Collects the security configurations attached to a record type's detail views and related
 * actions, turns each one into a row-level security rule, and uses those rules to find constant
 * dependencies. getRecordUiSecurityRules is the shared starting point. The constant-writing method
 * and the constant-check method both rebuild the rule list through
 * getConstantExternalDependencies, which asks the dependency service for CONSTANT dependencies
 * only. Nothing is cached between calls, so each call reads the record type definition again and
 * repeats the conversion.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.record.domain.ReadOnlyRecordAction;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordlevelsecurity.DependencyType;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityConstantService;
import com.torneno.record.recordlevelsecurity.service.RecordRowLevelSecurityService;
import com.torneno.record.ui.HasRecordUiSecurity;
import com.torneno.recordlevelsecurity.ReadOnlyRecordTypeBaseSecurity;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RecordRowLevelSecurityServiceImpl implements RecordRowLevelSecurityService {

    private final RecordSecurityExternalDependencyService recordSecurityExternalDependencyService;
    private final RecordSecurityToCdtConverter securityToCdtConverter;
    private final RecordLevelSecurityConstantService recordLevelSecurityConstantService;

    public RecordRowLevelSecurityServiceImpl(
            RecordSecurityExternalDependencyService recordSecurityExternalDependencyService,
            RecordSecurityToCdtConverter securityToCdtConverter,
            RecordLevelSecurityConstantService recordLevelSecurityConstantService
    ) {
        this.recordSecurityExternalDependencyService = recordSecurityExternalDependencyService;
        this.securityToCdtConverter = securityToCdtConverter;
        this.recordLevelSecurityConstantService = recordLevelSecurityConstantService;
    }

    @Override
    public ImmutableList<RecordRowLevelSecurityRule> getRecordUiSecurityRules(
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        // Detail views without a security config are dropped here, so only views that declare one
        // produce a rule. A record type with no views contributes nothing from this step.
        ImmutableList<ReadOnlyRecordTypeBaseSecurity> viewSecurityCfgs =
                ImmutableList.copyOf(recordTypeDefinition.getDetailViewCfgsReadOnly().stream()
                        .map(HasRecordUiSecurity::getSecurityCfg)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));

        // Related actions are filtered the same way: an action whose security config is null is
        // skipped rather than passed to the converter.
        ImmutableList<ReadOnlyRecordTypeBaseSecurity> relatedActionSecurityCfgs =
                ImmutableList.copyOf(recordTypeDefinition.getRelatedActionCfgsReadOnly().stream()
                        .map(ReadOnlyRecordAction::getSecurityCfg)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));

        // Order is kept, with all view configs first and then action configs. For example, two
        // secured views and one secured action give three configs, with the action's config third.
        ImmutableList<ReadOnlyRecordTypeBaseSecurity> allSecurityCfgs =
                ImmutableList.<ReadOnlyRecordTypeBaseSecurity>builder()
                        .addAll(viewSecurityCfgs)
                        .addAll(relatedActionSecurityCfgs)
                        .build();

        return getRecordRowLevelSecurityRules(allSecurityCfgs, recordTypeDefinition.getUuid());
    }

    private ImmutableList<RecordRowLevelSecurityRule> getRecordRowLevelSecurityRules(
            ImmutableList<ReadOnlyRecordTypeBaseSecurity> allSecurityCfgs, String recordTypeDefinitionUUID) {
        // Each config is converted on its own against the record type UUID, giving exactly one
        // rule per config in the same order.
        return ImmutableList.copyOf(allSecurityCfgs.stream()
                .map(securityCfg -> securityToCdtConverter
                        .convertSecurityConfigToSecurityRule(securityCfg, recordTypeDefinitionUUID))
                .collect(Collectors.toList()));
    }

    @Override
    public void writeExternalDependenciesForRecordRowLevelSecurityPolicies(
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        // The rules are rebuilt from the definition rather than passed in, so the constants
        // written reflect the record type's current view and action configs.
        RlsExternalDependencies dependencies = getConstantExternalDependencies(recordTypeDefinition);
        // The whole constant-UUID-to-constants map is handed over as found, including when it is
        // empty.
        recordLevelSecurityConstantService.writeConstantsToAdsLookupTable(dependencies.getConstantUuidToConstantsMap());
    }

    @Override
    public boolean areConstantsInRecordUiSecurityRules(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        RlsExternalDependencies dependencies = getConstantExternalDependencies(recordTypeDefinition);
        // Returns true when at least one CONSTANT dependency was found across all rules. A record
        // type with no secured views or actions yields no rules and therefore false.
        return !dependencies.getConstantUuidToConstantsMap().isEmpty();
    }

    private RlsExternalDependencies getConstantExternalDependencies(
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        List<RecordRowLevelSecurityRule> securityRules = getRecordUiSecurityRules(recordTypeDefinition);
        // Only the CONSTANT dependency type is requested, so any other dependency kinds referenced
        // by the rules are not looked up here.
        return recordSecurityExternalDependencyService.findExternalDependencies(securityRules,
                recordTypeDefinition.getUuid(), new DependencyType[]{DependencyType.CONSTANT});
    }
}
