/*
 * Decides which related actions are visible on each record instance. The base class evaluates the
 * security rules for the given record ids and returns a map from each record id to a map from
 * action identifier to visibility. bulkCalculate flattens this into one map keyed by the action
 * identifier, an underscore, and the record id's value. For example, action "approve" on record 17
 * becomes "approve_17". This class supplies only the error code, the accepted config type and the
 * UI config class that the base class uses.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.record.data.RecordQueryAdsExceptionTranslator;
import com.torneno.record.domain.ReadOnlyRecordAction;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordlevelsecurity.RecordSecurityRuntimeFilterCreator;
import com.torneno.record.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyService;
import com.torneno.record.service.SyncedUserRecordService;
import com.torneno.record.service.UserGroupRecordService;
import com.torneno.record.ui.HasRecordUiSecurity;
import com.torneno.record.ui.RelatedActionWithSecurity;
import com.torneno.recordlevelsecurity.RecordSecurityToCdtConverter;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.allow.AllowedStringTags;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RecordRelatedActionGuidedSecurityCalculator extends RecordInstancedUiGuidedSecurityCalculator<ReadOnlyRecordAction> {

    public RecordRelatedActionGuidedSecurityCalculator(DataClientSingletonSupplier dataClientSingletonSupplier, RecordSecurityRuntimeFilterCreator securityConfigConverter,
                                                       RecordSecurityExternalDependencyService externalDependencyService, RecordSecurityToCdtConverter recordSecurityToCdtConverter,
                                                       RecordQueryAdsExceptionTranslator recordQueryAdsExceptionTranslator, SyncedUserRecordService syncedUserRecordService,
                                                       RecordSecurityConfigTypeResolver configTypeResolver, UserGroupRecordService groupService) {
        super(dataClientSingletonSupplier, securityConfigConverter, externalDependencyService, recordQueryAdsExceptionTranslator, syncedUserRecordService, configTypeResolver,
                groupService, recordSecurityToCdtConverter);
    }

    public Map<String, Boolean> bulkCalculate(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, Collection<? extends HasRecordUiSecurity> uiConfigs,
                                              Collection<PortableTypedValue> recordIds) {
        try (CloseableSpan ignored = TracingHelper.createDebugCloseableSpanIfParent("RecordRelatedActionGuidedSecurityCalculator#bulkCalculate")) {
            TracingHelper.setTag(AllowedStringTags.recordTypeUuid, recordTypeDefinition.getUuid());
            TracingHelper.setTag("numUiConfigs", uiConfigs.size());

            // Per-record results from the base class: record id to action identifier to
            // visibility.
            Map<PortableTypedValue, Map<String, Boolean>> idToUuidToVisibilityResults = getIdToUuidVisibilityMap(recordTypeDefinition, uiConfigs, recordIds);
            Map<String, Boolean> concatenatedIdentifierToVisibilityMap = new HashMap<>();
            idToUuidToVisibilityResults.forEach((id, uuidToResult) ->
                    uuidToResult.forEach((actionIdentifier, isVisible) -> {
                        // The key is plain string concatenation with no escaping. Pairs such as
                        // ("a_b", "c") and ("a", "b_c") both give "a_b_c", and the pair iterated
                        // later overwrites the earlier one.
                        concatenatedIdentifierToVisibilityMap.put(actionIdentifier + "_" + id.getValue(), isVisible);
                    })
            );
            return concatenatedIdentifierToVisibilityMap;
        }
    }

    @Override
    protected ErrorCode getSecurityRuleErrorCode() {
        // Error code the base class uses when a related action's security rule cannot be resolved.
        return ErrorCode.RECORD_TYPE_RELATED_ACTION_NOT_FOUND;
    }

    @Override
    public boolean isSecurityTypeSupported(HasRecordUiSecurity hasRecordUiSecurity) {
        // Only RelatedActionWithSecurity configs are handled by this calculator.
        return hasRecordUiSecurity instanceof RelatedActionWithSecurity;
    }

    @Override
    protected Class<ReadOnlyRecordAction> getUiConfigClass() {
        // Tells the base class which UI config type to filter for when building the rule map.
        return ReadOnlyRecordAction.class;
    }
}
