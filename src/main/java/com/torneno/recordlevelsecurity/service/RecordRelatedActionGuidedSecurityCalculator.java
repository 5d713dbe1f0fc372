/*
 * Decides whether each record related action is visible for each given record instance. It builds
 * on RecordInstancedUiGuidedSecurityCalculator, typed to ReadOnlyRecordAction, and
 * getUiConfigClass passes that class to the base. isSecurityTypeSupported accepts
 * RelatedActionWithSecurity configs. bulkCalculate takes the inherited nested result, keyed by
 * record id and then by action identifier, and flattens it into one map whose keys join the action
 * identifier and the record id value.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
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
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Calculates the visibility of record related actions for each of the given record instances.
 */
public class RecordRelatedActionGuidedSecurityCalculator  extends RecordInstancedUiGuidedSecurityCalculator<ReadOnlyRecordAction> {

  public RecordRelatedActionGuidedSecurityCalculator(SafeTracer safeTracer,
                                                     DataClientSingletonSupplier dataClientSingletonSupplier,
                                                     RecordSecurityRuntimeFilterCreator securityConfigConverter,
                                                     RecordSecurityExternalDependencyService externalDependencyService,
                                                     RecordSecurityToCdtConverter recordSecurityToCdtConverter,
                                                     RecordQueryAdsExceptionTranslator recordQueryAdsExceptionTranslator,
                                                     SyncedUserRecordService syncedUserRecordService,
                                                     RecordSecurityConfigTypeResolver configTypeResolver,
                                                     UserGroupRecordService groupService) {
    // SyncedUserRecordService is passed on for instance-level checks. The converter moves to the
    // last position in the superclass call.
    super(safeTracer, dataClientSingletonSupplier, securityConfigConverter, externalDependencyService, recordQueryAdsExceptionTranslator, syncedUserRecordService, configTypeResolver, groupService, recordSecurityToCdtConverter);
  }

  /**
   * Calculates the visibility of each related action for each record id and flattens the
   * per-record results into a single map.
   *
   * @return Key, Value string where key is formulated like {actionIdentifier_recordId}, and value is visibility
   */
  @Override

  public Map<String, Boolean> bulkCalculate(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                            Collection<? extends HasRecordUiSecurity> uiConfigs,
                                            Collection<PortableTypedValue> recordIds) {

      try (CloseableSpan span = safeTracer.createDebugCloseableSpanIfParent("RecordRelatedActionGuidedSecurityCalculator#bulkCalculate")) {
        safeTracer.setTag(AllowedStringTags.recordTypeUuid, recordTypeDefinition.getUuid());
        // The count covers all given configs, before any filtering by type.
        safeTracer.setTag("numUiConfigs", uiConfigs.size());

        // The outer key is the record id and the inner map goes from action identifier to
        // visibility. The base class computes it from the configs and ids given here.
        Map<PortableTypedValue, Map<String, Boolean>> idToUuidToVisibilityResults =
          getIdToUuidVisibilityMap(recordTypeDefinition, uiConfigs, recordIds);

      /* turn the mapping of ids into a mapping keyed by the action identifier joined with the record id
      */
        Map<String, Boolean> concatenatedIdentifierToVisibilityMap = new HashMap<>();
        // Each pair becomes one flat entry. For example, action "approve" on a record with value
        // 42 is stored under "approve_42". If two pairs produce the same joined string, the later
        // put replaces the earlier one.
        idToUuidToVisibilityResults.forEach((id, uuidToResult) ->
          uuidToResult.forEach((actionIdentifier, isVisible) ->
            concatenatedIdentifierToVisibilityMap.put(actionIdentifier + "_" + id.getValue(), isVisible)));
        // The HashMap gives no ordering. Callers have to look results up by the joined key.
        return concatenatedIdentifierToVisibilityMap;
      }
  }

  @Override
  protected ErrorCode getSecurityRuleErrorCode() {
    // The error code attached when a related action's security rule fails.
    return ErrorCode.RECORD_TYPE_RELATED_ACTION_NOT_FOUND;
  }

  @Override
  public boolean isSecurityTypeSupported(HasRecordUiSecurity hasRecordUiSecurity) {
    // Only RelatedActionWithSecurity configs are handled by this calculator.
    return hasRecordUiSecurity instanceof RelatedActionWithSecurity;
  }

  @Override
  protected Class<ReadOnlyRecordAction> getUiConfigClass() {
    // The config class the inherited calculator uses to pick out related action configs.
    return ReadOnlyRecordAction.class;
  }
}
