/*
 * Decides which list actions of a record type are visible. The UI configs are reduced to record
 * actions, each is mapped to a security rule, and the base class builds and runs a data query from
 * those rules. No query runs when there are no actions. None runs either when every rule can be
 * evaluated without the data service; in that case the base class computes the values directly.
 * Otherwise a query limited to one row is issued, and the Boolean values in that row become the
 * result. Record ids are ignored throughout, so the answer is the same for every record.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.Query;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.record.data.RecordQueryAdsExceptionTranslator;
import com.torneno.record.domain.ReadOnlyRecordAction;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordlevelsecurity.RecordSecurityRuntimeFilterCreator;
import com.torneno.record.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyService;
import com.torneno.record.recordlevelsecurity.service.GuidedUiSecurityCalculator;
import com.torneno.record.service.UserGroupRecordService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.ui.HasRecordUiSecurity;
import com.torneno.record.ui.ListActionWithSecurity;
import com.torneno.recordlevelsecurity.RecordSecurityToCdtConverter;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.allow.AllowedStringTags;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RecordListActionGuidedSecurityCalculator extends RecordUiSecurityCalculator implements GuidedUiSecurityCalculator {

    public RecordListActionGuidedSecurityCalculator(DataClientSingletonSupplier dataClientSingletonSupplier, RecordSecurityRuntimeFilterCreator securityConfigConverter,
                                            RecordSecurityExternalDependencyService externalDependencyService, RecordSecurityToCdtConverter recordSecurityToCdtConverter,
                                            RecordQueryAdsExceptionTranslator recordQueryAdsExceptionTranslator, RecordSecurityConfigTypeResolver configTypeResolver,
                                            UserGroupRecordService groupService) {
        super(dataClientSingletonSupplier, securityConfigConverter, externalDependencyService, recordQueryAdsExceptionTranslator, configTypeResolver, groupService, recordSecurityToCdtConverter);
    }

    public Map<String, Boolean> calculate(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, Collection<? extends HasRecordUiSecurity> uiConfigs, PortableTypedValue recordId) {
        try (CloseableSpan ignored = TracingHelper.createDebugCloseableSpanIfParent("RecordListActionGuidedSecurityCalculator#calculate")) {
            // This is the record type UUID of the record type that "owns" the UI config.
            TracingHelper.setTag(AllowedStringTags.recordTypeUuid, recordTypeDefinition.getUuid());
            TracingHelper.setTag("numUiConfigs", uiConfigs.size());

            // Keeps only ReadOnlyRecordAction configs; the rule map is built before the emptiness
            // check below.
            Collection<HasRecordUiSecurity> listActions = filterSecurityCfgs(ReadOnlyRecordAction.class, uiConfigs);
            Map<String, RecordRowLevelSecurityRule> uniqueIdToSecurityRuleMap = buildUuidToSecurityRuleMap(recordTypeDefinition, listActions);
            // No list actions means an empty map and no query.
            if (listActions.isEmpty()) {
                return Collections.emptyMap();
            } else if (areAllUisNonAdsSecurityRules(uniqueIdToSecurityRuleMap.values())) {
                return getNonAdsSecurityValuesMap(uniqueIdToSecurityRuleMap);
            }
            // Passes null record ids; getBaseQuery in this class ignores them anyway.
            Query adsQuery = buildAdsQuery(recordTypeDefinition, uniqueIdToSecurityRuleMap, null);
            return executeQuery(recordTypeDefinition, uniqueIdToSecurityRuleMap, adsQuery);
        }
    }

    @Override
    protected ErrorCode getSecurityRuleErrorCode() {
        return ErrorCode.RECORD_CANNOT_DISPLAY;
    }

    /**
     * recordIds is ignored and calculate is called with a null record id, so every record gets the
     * same visibility map.
     */
    public Map<String, Boolean> bulkCalculate(SupportsReadOnlyReplicatedRecordType recordType, Collection<? extends HasRecordUiSecurity> uiConfigs, Collection<PortableTypedValue> recordIds) {
        try (CloseableSpan ignored = TracingHelper.createDebugCloseableSpanIfParent("RecordListActionGuidedSecurityCalculator#bulkCalculate")) {
            TracingHelper.setTag(AllowedStringTags.recordTypeUuid, recordType.getUuid());
            TracingHelper.setTag("numUiConfigs", uiConfigs.size());

            return calculate(recordType, uiConfigs, null);
        }
    }

    @Override
    protected Query getBaseQuery(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, Collection<PortableTypedValue> recordInstanceIds) {
        // A single row is enough to evaluate the list action security expressions.
        final Query adsQuery = Query.searchSpace("uuid");
        // Limiting to one row keeps the query minimal; formulateResult reads only row 0.
        adsQuery.limit(1);
        return adsQuery;
    }

    @Override
    protected Map<PortableTypedValue, Map<String, Boolean>> formulateResult(Map<String, RecordRowLevelSecurityRule> stringToSecurityRuleMap,
                                                                            List<Map<String, Object>> secQueryResult, ReadOnlyRecordSourceField identifierField) {
        Map<PortableTypedValue, Map<String, Boolean>> listActionMap = new HashMap<>();

        // Each column of the single row becomes an entry, with its value cast to Boolean. An empty
        // result makes get(0) throw, a non-Boolean value throws ClassCastException, and a null
        // value makes Collectors.toMap throw NullPointerException.
        Map<String, Boolean> collect = secQueryResult.get(0).entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> (Boolean) e.getValue()));

        // Stored under NO_INSTANCE_TYPED_VALUE because the result is not tied to any record
        // instance.
        listActionMap.put(NO_INSTANCE_TYPED_VALUE, collect);
        return listActionMap;
    }

    @Override
    public boolean isSecurityTypeSupported(HasRecordUiSecurity hasRecordUiSecurity) {
        // Only ListActionWithSecurity configs are handled by this calculator.
        return hasRecordUiSecurity instanceof ListActionWithSecurity;
    }
}
