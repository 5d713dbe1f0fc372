/*
 * Decides whether each record list action is visible, using the security machinery inherited from
 * RecordUiSecurityCalculator. In calculate, the given configs are narrowed to record actions, and
 * a map from unique id to security rule is built. If there are no actions the result is an empty
 * map, and if no rule needs the data store the results are computed without a query. Otherwise a
 * query is built without record ids and executed. The overridden getBaseQuery and formulateResult
 * hooks tie that query to one row of the live table and turn that row into the
 * identifier-to-visibility map. bulkCalculate ignores its record ids and delegates to calculate.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.api.query.Query;
import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.record.data.RecordQueryAdsExceptionTranslator;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.domain.ReadOnlyRecordAction;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordlevelsecurity.RecordSecurityRuntimeFilterCreator;
import com.torneno.record.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyService;
import com.torneno.record.recordlevelsecurity.service.GuidedUiSecurityCalculator;
import com.torneno.record.service.UserGroupRecordService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.ui.HasRecordUiSecurity;
import com.torneno.record.ui.ListActionWithSecurity;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.allow.AllowedStringTags;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Calculates the visibility of record list actions.
 *
 * Returns a Map whose keys are the list action identifiers and whose values are the visibility results.
 * List actions have no instance level security, so every action is evaluated against a single row
 * of the record type's live table.
 */
public class RecordListActionGuidedSecurityCalculator extends RecordUiSecurityCalculator implements GuidedUiSecurityCalculator {

  public RecordListActionGuidedSecurityCalculator(SafeTracer safeTracer,
                                                  DataClientSingletonSupplier dataClientSingletonSupplier,
                                                  RecordSecurityRuntimeFilterCreator securityConfigConverter,
                                                  RecordSecurityExternalDependencyService externalDependencyService,
                                                  RecordSecurityToCdtConverter recordSecurityToCdtConverter,
                                                  RecordQueryAdsExceptionTranslator recordQueryAdsExceptionTranslator,
                                                  RecordSecurityConfigTypeResolver configTypeResolver,
                                                  UserGroupRecordService groupService) {
    // The converter argument moves from fifth position here to last in the superclass call. Keep
    // that order if either signature changes.
    super(safeTracer, dataClientSingletonSupplier, securityConfigConverter, externalDependencyService, recordQueryAdsExceptionTranslator, configTypeResolver, groupService, recordSecurityToCdtConverter);
  }

    @Override
    public Map<String, Boolean> calculate(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                          Collection<? extends HasRecordUiSecurity> uiConfigs,
                                          PortableTypedValue recordId) {
      try (CloseableSpan span = safeTracer.createDebugCloseableSpanIfParent("RecordListActionGuidedSecurityCalculator#calculate")) {
        // The config count is tagged before filtering, so it includes configs that are not record
        // actions.
        safeTracer.setTag(AllowedStringTags.recordTypeUuid, recordTypeDefinition.getUuid());
        safeTracer.setTag("numUiConfigs", uiConfigs.size());

        /*
           there are no instance level security checks for list actions,
           each list action is being evaluated with the same dummy record instance context
         */
        Collection<HasRecordUiSecurity> listActions = filterSecurityCfgs(ReadOnlyRecordAction.class, uiConfigs);

        // The rule map is built before the emptiness check, so it is computed even when there are
        // no list actions.
        Map<String, RecordRowLevelSecurityRule> uniqueIdToSecurityRuleMap = buildUuidToSecurityRuleMap(recordTypeDefinition, listActions);
        if (listActions.isEmpty()) {
          // Returns an empty map, so no query is issued when the configs contain no record
          // actions.
          return Collections.emptyMap();
        } else if (areAllUisNonAdsSecurityRules(uniqueIdToSecurityRuleMap.values())) {
          // When every rule can be decided without the data store, the results come straight from
          // the rules and no query is built.
          return getNonAdsSecurityValuesMap(uniqueIdToSecurityRuleMap);
        }

        // Null record ids are passed because list actions are checked against one shared row, not
        // against specific records.
        Query adsQuery = buildAdsQuery(recordTypeDefinition, uniqueIdToSecurityRuleMap, null);
        return executeQuery(recordTypeDefinition, uniqueIdToSecurityRuleMap, adsQuery);
      }
    }

  @Override
  protected ErrorCode getSecurityRuleErrorCode() {
    // The error code attached when a list action's security rule fails.
    return ErrorCode.RECORD_CANNOT_DISPLAY;
  }

  @Override
  public Map<String, Boolean> bulkCalculate(SupportsReadOnlyReplicatedRecordType recordType, Collection<? extends HasRecordUiSecurity> uiConfigs,
                                            Collection<PortableTypedValue> recordIds) {
      // This span comes from the static TracingHelper, while the tags below go to the injected
      // safeTracer. The nested calculate call opens its own span as well.
      try (CloseableSpan span = TracingHelper.createDebugCloseableSpanIfParent("RecordListActionGuidedSecurityCalculator#bulkCalculate")
      ) {
        safeTracer.setTag(AllowedStringTags.recordTypeUuid, recordType.getUuid());
        // The record ids are never read. The call below passes null, so every id gets the same
        // answer.
        safeTracer.setTag("numUiConfigs", uiConfigs.size());
        /*
          List actions are not evaluated per record instance, so the record ids are ignored and
          the bulk calculation is the same as a single calculation.
        */

        return calculate(recordType, uiConfigs, null);
      }
    }

  @Override
  protected Query getBaseQuery(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, Collection<PortableTypedValue> recordInstanceIds) {
      /* limit by 1 for guided list action security */
    Query adsQuery = Query.searchSpace(AdsSyncTableRefs
            .getLiveTableRefForRecordType(recordTypeDefinition.getUuid()));
    // A single row is enough because each list action gets the same result for any row. The same
    // query object is returned after the limit is applied.
    adsQuery.limit(1);
    return adsQuery;
  }

  @Override
  protected Map<PortableTypedValue, Map<String, Boolean>> formulateResult(Map<String, RecordRowLevelSecurityRule> stringToSecurityRuleMap, List<Map<String, Object>> secQueryResult,
                                                                          ReadOnlyRecordSourceField identifierField) {
    Map<PortableTypedValue, Map<String, Boolean>> listActionMap = new HashMap<>();
    // Only the first result row is read, so the query must return at least one row. Each column
    // name becomes a key and each value is cast to Boolean. For example, a row {approve=true,
    // export=false} becomes that same map.
    Map<String, Boolean> uiSecurityResults = secQueryResult.get(0).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> (Boolean)e.getValue()));
    // Stores the results under the shared no-instance key, since there is no per-record dimension
    // for list actions.
    listActionMap.put(NO_INSTANCE_TYPED_VALUE, uiSecurityResults);
    return listActionMap;
  }

  @Override
  public boolean isSecurityTypeSupported(HasRecordUiSecurity hasRecordUiSecurity) {
    // Only ListActionWithSecurity configs are handled by this calculator.
    return hasRecordUiSecurity instanceof ListActionWithSecurity;
  }
}
