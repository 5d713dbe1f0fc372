/*
 * Computes, for one or more record instances, a boolean per UI security config by querying the
 * record type's ADS view filtered to the requested ids. The results are turned into a map from
 * record id to a map of config uuid to result. calculate hands a single id to
 * getIdToUuidVisibilityMap, which keeps configs matching the subclass's config class and builds
 * their rules. It then either answers without a query, when no rule needs ADS, or builds and runs
 * a query. The getBaseQuery and formulateResult overrides supply the id-filtered base query and
 * turn the returned rows back into id-keyed results. Synced user record types are matched by
 * either uuid or username.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.Query;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.data.TranslatesAdsExceptions;
import com.torneno.record.data.recordloaders.SyncSchemaHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordlevelsecurity.RecordSecurityRuntimeFilterCreator;
import com.torneno.record.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyService;
import com.torneno.record.recordlevelsecurity.service.GuidedUiSecurityCalculator;
import com.torneno.record.service.SyncedUserRecordService;
import com.torneno.record.service.UserGroupRecordService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.ui.HasRecordUiSecurity;
import com.torneno.recordlevelsecurity.RecordSecurityToCdtConverter;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.allow.AllowedStringTags;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;
import com.torneno.types.ads.AttrRef;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * T is the concrete UI config type that subclasses report through getUiConfigClass; configs of
 * other classes passed to calculate go through filterSecurityCfgs with that class.
 */
public abstract class RecordInstancedUiGuidedSecurityCalculator<T extends HasRecordUiSecurity>
    extends RecordUiSecurityCalculator
    implements GuidedUiSecurityCalculator {

  /**
   * Used both when building the query and when reading rows back, so the username field uuid
   * projected in one step is the key looked up in the other.
   */
  protected final SyncedUserRecordService syncedUserRecordService;

  protected RecordInstancedUiGuidedSecurityCalculator(
      DataClientSingletonSupplier dataClientSingletonSupplier,
      RecordSecurityRuntimeFilterCreator securityConfigConverter,
      RecordSecurityExternalDependencyService externalDependencyService,
      TranslatesAdsExceptions adsExceptionTranslator,
      SyncedUserRecordService syncedUserRecordService,
      RecordSecurityConfigTypeResolver configTypeResolver,
      UserGroupRecordService groupService,
      RecordSecurityToCdtConverter recordSecurityToCdtConverter) {
    super(dataClientSingletonSupplier, securityConfigConverter, externalDependencyService,
        adsExceptionTranslator, configTypeResolver, groupService, recordSecurityToCdtConverter);
    this.syncedUserRecordService = syncedUserRecordService;
  }

  /**
   * Calculate the rule values for all of the provided UI configs for the given record instance. The
   * resulting Map is a uuid keyed Map of boolean results. In the case that the record instance is
   * not found in the results, an empty Map is returned.
   *
   * @param recordTypeDefinition the record type
   * @param uiConfigs collection of record ui configs to calculate rule values for.
   * @param recordId the id of the record instance
   * @return A mapping of ui config uuids to data filter results for the given record instance
   */
  public Map<String, Boolean> calculate(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      Collection<? extends HasRecordUiSecurity> uiConfigs,
      PortableTypedValue recordId) {
    try (CloseableSpan closeableSpan = TracingHelper
        .createDebugCloseableSpanIfParent(
            "RecordInstancedUiGuidedSecurityCalculator#calculate")) {
      TracingHelper.setTag(AllowedStringTags.recordTypeUuid, recordTypeDefinition.getUuid());
      TracingHelper.setTag("numUiConfigs", uiConfigs.size());
      TracingHelper.setTag(AllowedStringTags.recordInstanceId, recordId.getValue().toString());
      Map<PortableTypedValue, Map<String, Boolean>> idToUuidToVisibilityResults = getIdToUuidVisibilityMap(
          recordTypeDefinition, uiConfigs, Collections.singletonList(recordId));
      // An id that matched no row has no key, so the caller gets an empty map rather than null.
      // For a synced user, formulateResult keys each row under the identifier and also under the
      // username string, so a recordId given in either form can be found.
      return idToUuidToVisibilityResults.getOrDefault(recordId, Collections.emptyMap());
    }
  }

  @Override
  protected Query getBaseQuery(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      Collection<PortableTypedValue> recordInstanceIds) {
    Query adsQuery = Query.searchSpace(SyncSchemaHelper.qualifiedAdsViewName(recordTypeDefinition.getUuid()));
    // The limit is one row per requested id, so a single-id call from calculate fetches at most
    // one row.
    adsQuery.limit(recordInstanceIds.size());
    List<Object> idValueList = recordInstanceIds.stream().map(PortableTypedValue::getValue)
        .collect(Collectors.toList());
    return addFiltersAndProjectionsToQuery(adsQuery, recordTypeDefinition, idValueList);
  }

  /*
   * Helper method to add filters and projections to an ads query.
   */
  private Query addFiltersAndProjectionsToQuery(Query adsQuery,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      List<Object> idValueList) {
    if (syncedUserRecordService.isSyncedUserRecordType(recordTypeDefinition)) {
      // For a Synced User Record Type, the ids are matched against both the uuid and the username.
      String uuidFieldUuid = syncedUserRecordService.getUuidFieldUuid();
      String usernameFieldUuid = syncedUserRecordService.getUsernameFieldUuid();
      AttrRef uuidAttrRef = AttrRef
          .of(SyncSchemaHelper.qualifiedAdsAttributeName(recordTypeDefinition.getUuid(), uuidFieldUuid));
      AttrRef usernameAttrRef = AttrRef
          .of(SyncSchemaHelper.qualifiedAdsAttributeName(recordTypeDefinition.getUuid(), usernameFieldUuid));
      // The OR lets each requested value match either the username or the uuid column, so callers
      // may pass either form of id in the same list.
      adsQuery.filter(
          Query.Filter.or(
              Query.Filter.in(usernameAttrRef, idValueList),
              Query.Filter.in(uuidAttrRef, idValueList)));
      // Each projection is aliased by its field uuid, which is the key formulateResult later reads
      // with entry.get.
      adsQuery.project(uuidFieldUuid, Query.Projection.target(uuidAttrRef));
      adsQuery.project(usernameFieldUuid, Query.Projection.target(usernameAttrRef));
    } else {
      String identifierUuid = recordTypeDefinition.getRecordIdSourceField().getUuid();
      AttrRef identifierAttrRef = AttrRef
          .of(SyncSchemaHelper.qualifiedAdsAttributeName(recordTypeDefinition.getUuid(), identifierUuid));
      // Other record types match only on the record id source field and project just that field,
      // so rows carry no username key.
      adsQuery.filter(Query.Filter.in(identifierAttrRef, idValueList));
      adsQuery.project(identifierUuid, Query.Projection.target(identifierAttrRef));
    }
    return adsQuery;
  }

  protected Map<PortableTypedValue, Map<String, Boolean>> getIdToUuidVisibilityMap(
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      Collection<? extends HasRecordUiSecurity> uiConfigs,
      Collection<PortableTypedValue> recordIds) {
    Collection<HasRecordUiSecurity> validSecurityCfgsForClass =
        filterSecurityCfgs(getUiConfigClass(), uiConfigs);
    Map<String, RecordRowLevelSecurityRule> uniqueIdToSecurityRuleMap =
        buildUuidToSecurityRuleMap(recordTypeDefinition, validSecurityCfgsForClass);

    // This check comes after buildUuidToSecurityRuleMap. With no matching configs the result is
    // empty for every id, and calculate turns that into an empty map.
    if (validSecurityCfgsForClass.isEmpty()) {
      return Collections.emptyMap();
    }
    // When no rule needs ADS, each id gets its own map from getNonAdsSecurityValuesMap and no
    // query runs. Because Collectors.toMap rejects repeated keys, a recordIds collection holding
    // the same id twice throws IllegalStateException here.
    if (areAllUisNonAdsSecurityRules(uniqueIdToSecurityRuleMap.values())) {
      return recordIds.stream().collect(Collectors
          .toMap(Function.identity(),
              unused -> getNonAdsSecurityValuesMap(uniqueIdToSecurityRuleMap)));
    }
    Query adsQuery = buildAdsQuery(recordTypeDefinition, uniqueIdToSecurityRuleMap, recordIds);
    return executeQuery(recordTypeDefinition, uniqueIdToSecurityRuleMap, adsQuery, recordIds);
  }

  @Override
  protected Map<PortableTypedValue, Map<String, Boolean>> formulateResult(
      Map<String, RecordRowLevelSecurityRule> stringToSecurityRuleMap,
      List<Map<String, Object>> secQueryResult, ReadOnlyRecordSourceField identifierField) {
    // if we have a quick ADS query filtered on the pk, we just want to invert the result mapping
    // to map identifier to the result mapping
    String identifierUuid = identifierField.getUuid();
    Type identifierType = Type.getType(identifierField.getType());
    Map<PortableTypedValue, Map<String, Boolean>> identifierValueToSecurityResultsMap =
        new HashMap<>();
    secQueryResult.forEach(entry -> {
      // A rule uuid missing from the row defaults to false. Present values are cast to Boolean, so
      // a row value of another type fails with ClassCastException.
      Map<String, Boolean> uiSecurityResults = stringToSecurityRuleMap.keySet().stream()
          .collect(Collectors
              .toMap(Function.identity(),
                  securityRuleUuid -> (Boolean) entry.getOrDefault(securityRuleUuid, false)));
      // Only synced user queries project the username field, so for other record types this lookup
      // is null and the row is stored under its identifier alone.
      Object usernameFieldUuidValue = entry.get(syncedUserRecordService.getUsernameFieldUuid());
      if (usernameFieldUuidValue != null) {
        // The username is keyed as a STRING typed value. For example, a row with uuid U and
        // username N yields two keys, U and "N", that share the same results map.
        identifierValueToSecurityResultsMap.put(
            Type.STRING.valueOf(usernameFieldUuidValue.toString()).toTypedValue(),
            uiSecurityResults);
      }
      // The identifier column value is rebuilt as a typed value of the identifier field's own
      // type, so it can equal the PortableTypedValue the caller passed in. A later row with the
      // same key overwrites an earlier one.
      identifierValueToSecurityResultsMap
          .put(identifierType.valueOf(entry.get(identifierUuid)).toTypedValue(), uiSecurityResults);
    });
    return identifierValueToSecurityResultsMap;
  }

  /**
   * Supplies the config class used to pick which of the given UI configs this calculator
   * evaluates.
   */
  protected abstract Class<T> getUiConfigClass();
}
