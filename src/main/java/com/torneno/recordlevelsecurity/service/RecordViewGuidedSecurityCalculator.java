/*
 * Decides, for record detail view configs, whether each view is visible for each record. It builds
 * on the inherited instanced guided-security calculation, and from the base calculator it gets
 * query building, query execution and error handling. bulkCalculate calls the inherited calculate
 * once per record id and merges the per-record results into one map. Failures when converting a
 * view's security config are reported with a display error code.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.record.data.RecordQueryAdsExceptionTranslator;
import com.torneno.record.domain.ReadOnlyDetailViewCfg;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordlevelsecurity.RecordSecurityRuntimeFilterCreator;
import com.torneno.record.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyService;
import com.torneno.record.recordlevelsecurity.service.DetailViewCfgSecurityCalculator;
import com.torneno.record.service.SyncedUserRecordService;
import com.torneno.record.service.UserGroupRecordService;
import com.torneno.record.ui.HasRecordUiSecurity;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RecordViewGuidedSecurityCalculator
    extends RecordInstancedUiGuidedSecurityCalculator<ReadOnlyDetailViewCfg>
    implements DetailViewCfgSecurityCalculator {

  public RecordViewGuidedSecurityCalculator(final SafeTracer safeTracer,
                                            final DataClientSingletonSupplier dataClientSingletonSupplier,
                                            final RecordSecurityRuntimeFilterCreator securityConfigConverter,
                                            final RecordSecurityExternalDependencyService externalDependencyService,
                                            final RecordSecurityToCdtConverter recordSecurityToCdtConverter,
                                            final RecordQueryAdsExceptionTranslator adsExceptionTranslator,
                                            final SyncedUserRecordService syncedUserRecordService,
                                            final RecordSecurityConfigTypeResolver configTypeResolver,
                                            final UserGroupRecordService groupService) {
    // The arguments follow the parent constructor's parameter order, not this one's. For example,
    // the converter is passed last here but is fifth above, so keep the order in step with the
    // parent.
    super(safeTracer, dataClientSingletonSupplier, securityConfigConverter, externalDependencyService,
            adsExceptionTranslator, syncedUserRecordService, configTypeResolver, groupService, recordSecurityToCdtConverter);
  }

  /**
   * Returns specific error code that signifies
   * a security rule error case.
   */
  @Override
  protected ErrorCode getSecurityRuleErrorCode() {
    // The base securityRuleErrorHandling throws with this code when a view's security config
    // cannot be converted into a rule.
    return ErrorCode.RECORD_CANNOT_DISPLAY;
  }

  @Override
  public boolean isSecurityTypeSupported(final HasRecordUiSecurity hasRecordUiSecurity) {
    // Only detail view configs qualify; any other HasRecordUiSecurity implementation returns
    // false.
    return hasRecordUiSecurity instanceof ReadOnlyDetailViewCfg;
  }

  /**
   * Calculates the visibility of each UI config for each record id.
   *
   * @return map keyed by the UI config id and record id joined with "_"
   */
  public Map<String, Boolean> bulkCalculate(
          final SupportsReadOnlyReplicatedRecordType recordType,
          final Collection<? extends HasRecordUiSecurity> uiConfigs,
          final Collection<PortableTypedValue> recordIds) {
    // Try-with-resources closes the span on both a normal return and an exception.
    try (CloseableSpan span = this.safeTracer.createDebugCloseableSpanIfParent(
            "RecordViewGuidedSecurityCalculator#bulkCalculate")) {
      this.safeTracer.setTag(AllowedStringTags.recordTypeUuid, recordType.getUuid());
      // The tag counts configs per call, not configs times records.
      this.safeTracer.setTag(NUM_UI_CONFIGS_TAG_NAME, uiConfigs.size());

      final Map<String, Boolean> visibilityResults = new HashMap<>();
      for (PortableTypedValue recordId : recordIds) {
        // Keys join the config id and the record id's value. For example, config "v1" and record
        // value 42 give "v1_42". If two record ids share a value, they produce the same keys, and
        // the later record's results overwrite the earlier ones.
        calculate(recordType, uiConfigs, recordId)
                .forEach((actionId, isVisible) -> visibilityResults.put(actionId + "_" + recordId.getValue(), isVisible));
      }

      return visibilityResults;
    }
  }

  @Override
  protected Class<ReadOnlyDetailViewCfg> getUiConfigClass() {
    // Class token naming the config type this calculator handles.
    return ReadOnlyDetailViewCfg.class;
  }


}
