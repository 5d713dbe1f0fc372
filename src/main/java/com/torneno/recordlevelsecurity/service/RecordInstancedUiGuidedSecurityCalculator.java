/*
 * Computes, for instances of a replicated record type, whether each UI element's record-level
 * security rule passes, producing a map from record id to rule key to boolean. calculate handles a
 * single id by calling getIdToUuidVisibilityMap. That method keeps only configs of the subclass's
 * getUiConfigClass type, answers directly when no rule needs the data store, and otherwise builds
 * and runs a query through the base class. getBaseQuery and formulateResult override base-class
 * hooks: the first shapes the query on the record type's live sync table, and the second turns
 * returned rows back into per-id maps. Synced user record types are matched and keyed by username
 * as well as by their identifier.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.api.query.ColumnRef;
import com.appian.data.client.api.query.Query;
import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.data.TranslatesAdsExceptions;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordlevelsecurity.RecordSecurityRuntimeFilterCreator;
import com.torneno.record.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyService;
import com.torneno.record.recordlevelsecurity.service.GuidedUiSecurityCalculator;
import com.torneno.record.service.SyncedUserRecordService;
import com.torneno.record.service.UserGroupRecordService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.ui.HasRecordUiSecurity;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A {@link RecordUiSecurityCalculator} for UI configs that are on a specific record instance.
 */
public abstract class
RecordInstancedUiGuidedSecurityCalculator<T extends HasRecordUiSecurity>
    extends RecordUiSecurityCalculator
    implements GuidedUiSecurityCalculator {

  /**
   * Decides whether a record type is the synced user type, and supplies the uuid and username
   * column ids used both in the query and in result keys.
   */
  protected final SyncedUserRecordService syncedUserRecordService;

  protected RecordInstancedUiGuidedSecurityCalculator(
    SafeTracer safeTracer,
    DataClientSingletonSupplier dataClientSingletonSupplier,
    RecordSecurityRuntimeFilterCreator securityConfigConverter,
    RecordSecurityExternalDependencyService externalDependencyService,
    TranslatesAdsExceptions adsExceptionTranslator,
    SyncedUserRecordService syncedUserRecordService,
    RecordSecurityConfigTypeResolver configTypeResolver,
    UserGroupRecordService userGroupRecordService,
    RecordSecurityToCdtConverter recordSecurityToCdtConverter) {
    super(
      safeTracer,
      dataClientSingletonSupplier,
      securityConfigConverter,
      externalDependencyService,
      adsExceptionTranslator,
      configTypeResolver,
      userGroupRecordService,
      recordSecurityToCdtConverter);
    this.syncedUserRecordService = syncedUserRecordService;
  }

  public Map<String, Boolean> calculate(
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      Collection<? extends HasRecordUiSecurity> uiConfigs,
      PortableTypedValue recordId) {
    // The span is only created when a parent span exists, and try-with-resources closes it on
    // every exit.
    try (CloseableSpan span = safeTracer.createDebugCloseableSpanIfParent("RecordInstancedUiGuidedSecurityCalculator#calculate")) {
      safeTracer.setTag(AllowedStringTags.recordTypeUuid, recordTypeDefinition.getUuid());
      safeTracer.setTag("numUiConfigs", uiConfigs.size());
      safeTracer.setTag(AllowedStringTags.recordInstanceId, recordId.getValue().toString());
      Map<PortableTypedValue, Map<String, Boolean>> idToUuidToVisibilityResults =
          getIdToUuidVisibilityMap(recordTypeDefinition, uiConfigs, Collections.singletonList(recordId));

      // Falls back to an empty map when the id matched no row or no config applied, so this method
      // never returns null.
      return idToUuidToVisibilityResults.getOrDefault(recordId, Collections.emptyMap());
    }
  }

  @Override
  protected Query getBaseQuery(
    SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
    Collection<PortableTypedValue> recordInstanceIds) {
    Query adsQuery =
        Query.searchSpace(AdsSyncTableRefs.getLiveTableRefForRecordType(recordTypeDefinition.getUuid()));
    // The limit equals the number of ids requested, one row per id; for example, three ids give
    // limit(3).
    adsQuery.limit(recordInstanceIds.size());
    List<Object> idValueList = recordInstanceIds.stream().map(PortableTypedValue::getValue)
        .collect(Collectors.toList());
    return addFiltersAndProjectionsToQuery(adsQuery, recordTypeDefinition, idValueList);
  }

  private Query addFiltersAndProjectionsToQuery(
      Query adsQuery, SupportsReadOnlyReplicatedRecordType recordTypeDefinition, List<Object> idValueList) {
    // For synced users, the given ids may be usernames or uuids, so a row matches if either column
    // is in the list. Both columns are projected so that formulateResult can key results by them.
    if (syncedUserRecordService.isSyncedUserRecordType(recordTypeDefinition)) {
      String uuidFieldUuid = syncedUserRecordService.getUuidFieldUuid();
      String usernameFieldUuid = syncedUserRecordService.getUsernameFieldUuid();
      ColumnRef uuidColumnRef = ColumnRef.of(uuidFieldUuid) ;
      ColumnRef usernameColumnRef = ColumnRef.of(usernameFieldUuid);
      adsQuery.filter(Query.Filter.or(
          Query.Filter.in(usernameColumnRef, idValueList),
          Query.Filter.in(uuidColumnRef, idValueList)
      ));
      adsQuery.project(uuidFieldUuid, Query.Projection.target(uuidColumnRef));
      adsQuery.project(usernameFieldUuid, Query.Projection.target(usernameColumnRef));
    } else {
      // Otherwise only the record's id source field is filtered on and projected.
      String identifierUuid = recordTypeDefinition.getRecordIdSourceField().getUuid();
      ColumnRef identifierColumnRef = ColumnRef.of(identifierUuid);
      adsQuery.filter(Query.Filter.in(identifierColumnRef, idValueList));
      adsQuery.project(identifierUuid, Query.Projection.target(identifierColumnRef));
    }
    return adsQuery;
  }

  /** Gets a simple map of record id -> ui uuid -> visibility */
  protected Map<PortableTypedValue, Map<String, Boolean>> getIdToUuidVisibilityMap(
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      Collection<? extends HasRecordUiSecurity> uiConfigs, Collection<PortableTypedValue> recordIds) {
    // Configs are filtered and the rule map is built before the empty check; with no matching
    // configs, the result is an empty map even when recordIds is not empty.
    Collection<HasRecordUiSecurity> validSecurityCfgsForClass =
      filterSecurityCfgs(getUiConfigClass(), uiConfigs);
    Map<String, RecordRowLevelSecurityRule> uniqueIdToSecurityRuleMap =
        buildUuidToSecurityRuleMap(recordTypeDefinition, validSecurityCfgsForClass);
    if (validSecurityCfgsForClass.isEmpty()) {
      return Collections.emptyMap();
    }
    // When no rule needs the data store, no query runs. Each requested id is mapped to its own
    // call of getNonAdsSecurityValuesMap, computed from the rule map alone. Duplicate ids in
    // recordIds make Collectors.toMap throw IllegalStateException.
    if (areAllUisNonAdsSecurityRules(uniqueIdToSecurityRuleMap.values())) {
      return recordIds.stream()
          .collect(Collectors.toMap(Function.identity(),
              unused -> getNonAdsSecurityValuesMap(uniqueIdToSecurityRuleMap)));
    }

    Query adsQuery = buildAdsQuery(recordTypeDefinition, uniqueIdToSecurityRuleMap, recordIds);
    return executeQuery(recordTypeDefinition, uniqueIdToSecurityRuleMap, adsQuery, recordIds);
  }

  @Override
  protected Map<PortableTypedValue, Map<String, Boolean>> formulateResult(
      Map<String, RecordRowLevelSecurityRule> stringToSecurityRuleMap,
      List<Map<String, Object>> secQueryResult, ReadOnlyRecordSourceField identifierField) {
    String identifierUuid = identifierField.getUuid();
    // Resolves the identifier field's type so that raw row values can be wrapped into typed values
    // that compare equal to the ids callers pass in.
    Type identifierType = Type.getType(identifierField.getType());
    Map<PortableTypedValue, Map<String, Boolean>> identifierValueToSecurityResultsMap =
        new HashMap<>();
    secQueryResult.forEach((entry) -> {
          // Any rule key absent from the row counts as false; for example, with rules A and B and
          // a row holding only A=true, the results are {A=true, B=false}.
          Map<String, Boolean> uiSecurityResults = stringToSecurityRuleMap.keySet().stream().collect(
              Collectors.toMap(Function.identity(),
                  securityRuleUuid -> (Boolean) entry.getOrDefault(securityRuleUuid, false)));
          // Rows from synced-user queries carry a username column. The same result map is then
          // also stored under the username as a STRING typed value, so a lookup by username finds
          // it.
          Object usernameFieldUuidValue = entry.get(syncedUserRecordService.getUsernameFieldUuid());
          if (usernameFieldUuidValue != null) {
            identifierValueToSecurityResultsMap.put(Type.STRING.valueOf(usernameFieldUuidValue.toString()).toTypedValue(),
                uiSecurityResults);
          }
          // Every row is also keyed by its identifier value, wrapped in the identifier field's
          // type. For the row above with identifier 5, both 5 and the username point to one shared
          // map; a later row with the same key replaces the earlier entry.
          identifierValueToSecurityResultsMap
            .put(identifierType.valueOf(entry.get(identifierUuid)).toTypedValue(),
              uiSecurityResults);
        }
    );
    return identifierValueToSecurityResultsMap;
  }

  /**
   * Subclasses name the UI config class they handle, and only configs of that class are evaluated.
   */
  protected abstract Class<T> getUiConfigClass();
}
