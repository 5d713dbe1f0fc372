package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.AdsException;
import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.DataClient;
import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.api.query.ColumnRef;
import com.appian.data.client.api.query.Query;
import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataFilterType;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterType;
import com.torneno.core.expr.portable.cdt.RecordUiSecurityType;
import com.torneno.record.data.RecordQueryAdsExceptionTranslator;
import com.torneno.record.data.TranslatesAdsExceptions;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordlevelsecurity.DependencyType;
import com.torneno.record.recordlevelsecurity.RecordSecurityRuntimeFilterCreator;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyService;
import com.torneno.record.service.UserGroupRecordService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.ui.HasRecordUiSecurity;
import com.torneno.recordlevelsecurity.SecurityExternalDependencyRuntimeException;
import com.torneno.recordlevelsecurity.exception.RecordSecurityConfigurationException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingHelper;
import com.torneno.type.cdt.GeneratedCdt;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipCombined;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipGroups;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Contains base logic for performing queries
 * for calculating security evaluation of Record UI configs.
 * <p>The calculators break the logic down into 3 phases:</p>
 * <ol>
 *   <li>Phase 1: Base Query formulation
 *     <ul>
 *       <li>Create the data set that will contain all
 *         information used for the rest of the query.</li>
 *       <li>Defined by specific calculators</li>
 *     </ul>
 *   </li>
 *   <li>Phase 2: Row Level Security query formulation
 *     <ul>
 *       <li>Create the ability to evaluate Record Level Security
 *         (Filters) for a Record UI Security.</li>
 *       <li>This phase will handle the different types
 *         of evaluated Security relative to the Record UI configs
 *         provided.</li>
 *       <li>Shared by all calculators.</li>
 *     </ul>
 *   </li>
 *   <li>Phase 3: Query execution and translation
 *   </li>
 * </ol>
 */
public abstract class RecordUiSecurityCalculator {
  private static final Logger LOG = Logger.getLogger(RecordUiSecurityCalculator.class);
  /**
   * Marker id used when the query is not tied to record instances. The single-map executeQuery
   * passes it as the only id and reads its result back by the same key, so formulateResult must
   * key its output by this value in that case.
   */
  protected static final TypedValue NO_INSTANCE_TYPED_VALUE = new TypedValue(Type.STRING.getTypeId(), "NO_INSTANCE_VALUE");
  protected static final String NUM_UI_CONFIGS_TAG_NAME = "numUiConfigs";

  /**
   * Only group and constant dependencies are resolved up front, and they are shared by every
   * rule's filter in one buildAdsQuery call.
   */
  private static final DependencyType[] dependencyTypesToFind = {DependencyType.GROUP, DependencyType.CONSTANT};

  private final RecordSecurityRuntimeFilterCreator securityConfigConverter;
  private final RecordSecurityExternalDependencyService externalDependencyService;
  private final DataClientSingletonSupplier dataClientSingletonSupplier;
  private final TranslatesAdsExceptions adsExceptionTranslator;
  private final RecordSecurityConfigTypeResolver configTypeResolver;
  private final UserGroupRecordService groupService;
  protected final RecordSecurityToCdtConverter recordSecurityToCdtConverter;
  protected final SafeTracer safeTracer;

  protected RecordUiSecurityCalculator(
          final SafeTracer safeTracer,
          final DataClientSingletonSupplier dataClientSingletonSupplier,
          final RecordSecurityRuntimeFilterCreator securityConfigConverter,
          final RecordSecurityExternalDependencyService externalDependencyService,
          final TranslatesAdsExceptions adsExceptionTranslator,
          final RecordSecurityConfigTypeResolver configTypeResolver,
          final UserGroupRecordService groupService,
          final RecordSecurityToCdtConverter recordSecurityToCdtConverter) {
    this.dataClientSingletonSupplier = dataClientSingletonSupplier;
    this.securityConfigConverter = securityConfigConverter;
    this.externalDependencyService = externalDependencyService;
    this.adsExceptionTranslator = adsExceptionTranslator;
    this.configTypeResolver = configTypeResolver;
    this.groupService = groupService;
    this.recordSecurityToCdtConverter = recordSecurityToCdtConverter;
    this.safeTracer = safeTracer;
  }

  /**
   * Phase 1: Base Query formulation
   * Returns base query out of query option
   */
  protected abstract Query getBaseQuery(
          final SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
          final Collection<PortableTypedValue> recordInstanceIds
  );

  /**
   * Phase 2: Row Level Security query formulation
   * Resolves the security values of rules that can be evaluated without ADS
   * @param uniqueIdToSecurityRuleMap
   * @return boolean map of recordUiGuid -> true if allow all or the logged-in user is in an allowed group, false otherwise
   */
  protected Map<String, Boolean> getNonAdsSecurityValuesMap(Map<String, RecordRowLevelSecurityRule> uniqueIdToSecurityRuleMap) {
    // Every rule in the map is evaluated here, with no ADS check. Callers should pass only rules
    // that satisfy areAllUisNonAdsSecurityRules, or rules needing ADS will come out false or may
    // fail on casts.
    return uniqueIdToSecurityRuleMap.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> getNonAdsSecurityRuleValue(entry.getValue())));
  }

  protected boolean areAllUisNonAdsSecurityRules(Collection<RecordRowLevelSecurityRule> recordRowLevelSecurityRules) {
    // An empty collection yields true, because allMatch on an empty stream is true.
    return recordRowLevelSecurityRules
            .stream()
            .allMatch(recordRowLevelSecurityRule -> isNonAdsSecurityCheck(recordRowLevelSecurityRule));
  }

  /**
   * Allow-all is checked first, so group membership is looked up only when the rule is not
   * allow-all.
   */
  private boolean getNonAdsSecurityRuleValue(RecordRowLevelSecurityRule recordRowLevelSecurityRule) {
    return isAllowAllSecurityRule(recordRowLevelSecurityRule) || isAllowedBasedOnGroup(recordRowLevelSecurityRule);
  }

  /**
   * Phase 2: Row Level Security query formulation
   * Adds projections for security values with given filters to the base query
   *
   * @return ads query for security values
   */
  protected Query buildAdsQuery(
          final SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
          final Map<String, RecordRowLevelSecurityRule> stringToSecurityRuleMap,
          final Collection<PortableTypedValue> recordInstanceIds
  ) {
    // The base query comes from the subclass, and each rule below adds one projection to it, named
    // by the rule's key.
    final Query adsQuery = getBaseQuery(recordTypeDefinition, recordInstanceIds);
    try {
      // Dependencies are resolved once for all rules, not once per rule. Failures surface as
      // SecurityExternalDependencyRuntimeException and are turned into a data-retrieval error
      // below.
      final RlsExternalDependencies dependencies = externalDependencyService
              .findExternalDependencies(new ArrayList<>(stringToSecurityRuleMap.values()),
                      recordTypeDefinition.getUuid(),
                      dependencyTypesToFind);
      for (final Map.Entry<String, RecordRowLevelSecurityRule> entry : stringToSecurityRuleMap.entrySet()) {
        final RecordRowLevelSecurityRule rule = entry.getValue();
        if (isNonAdsSecurityCheck(rule)) {
          // Rules that can be decided without ADS are evaluated now. The constant goes into the
          // query so every result row still has a column for this key.
          final boolean securityCheckValue = getNonAdsSecurityRuleValue(rule);
          // The case and the default return the same value, so the record-id null check does not
          // change the result. It only gives the case expression a condition.
          adsQuery.project(entry.getKey(),
                  Query.Projection.target(
                          Query.Function.caseBuilder()
                                  .addCase(
                                          Query.Filter.isNotNull(ColumnRef.of(recordTypeDefinition.getRecordIdSourceField().getUuid())),
                                          securityCheckValue)
                                  .defaultValue(securityCheckValue)
                                  .build()));
        } else {
          // Rows that match the rule's filter give TRUE and all others give FALSE.
          adsQuery.project(entry.getKey(), Query.Projection.target(
                  Query.Function.caseBuilder()
                          .addCase(convertRuleToFilter(entry.getValue(), recordTypeDefinition, dependencies), Boolean.TRUE).defaultValue(Boolean.FALSE).build()));
        }
      }
      return adsQuery;
    } catch (SecurityExternalDependencyRuntimeException e) {
      LOG.debug(String.format("Failed to evaluate the %s record security policies for recordType[uuid=%s]",
              this.getClass().getName(),
              recordTypeDefinition.getUuid()), e);
      // The record type name and the dependency error message become the error parameters. The
      // original exception is only logged at debug level.
      throw new AppianRuntimeException(ErrorCode.RECORD_CANNOT_RETRIEVE_DATA,
              new Object[]{
                      recordTypeDefinition.getName(),
                      e.getLocalizedMessage(),
              });
    }
  }

  /**
   * Query executed on ADS using the data client.
   *
   * @param recordTypeDefinition Used for error logging.
   *        Also utilized for the default translation of ADS exception
   *        messages.
   * @param stringToSecurityRuleMap used to grab the uuids of all
   *        the UI objects. Used for generating default false values
   *        if no results are returned.
   * @param adsQuery ADS query built from {@code #buildAdsQuery(...)}
   * @return Map of the uuid of the ui and if it is allowed or not.
   */
  protected Map<String, Boolean> executeQuery(
          final SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
          final Map<String, RecordRowLevelSecurityRule> stringToSecurityRuleMap,
          final Query adsQuery
  ) {
    final Map<PortableTypedValue, Map<String, Boolean>> uiSecurityResultsByInstance = executeQuery(recordTypeDefinition,
            stringToSecurityRuleMap, adsQuery, Collections.singletonList(NO_INSTANCE_TYPED_VALUE));
    // Returns null if formulateResult does not key its output by NO_INSTANCE_TYPED_VALUE.
    return uiSecurityResultsByInstance.get(NO_INSTANCE_TYPED_VALUE);
  }

  protected Map<PortableTypedValue, Map<String, Boolean>> executeQuery(
          final SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
          final Map<String, RecordRowLevelSecurityRule> stringToSecurityRuleMap,
          final Query adsQuery,
          final Collection<PortableTypedValue> recordIds
  ) {
    final DataClient dataClient = dataClientSingletonSupplier.get();
    List<Map<String,Object>> secQueryResult;
    try {
      // The query runs with extra group id -2 added to the caller's groups for this call only.
      secQueryResult = dataClient.runWithAdditionalGroups(new long[] {-2L}, () -> {
        // run the query with the additional group id -2
        return dataClient.query(adsQuery).execute();
      });
    } catch(AdsException e) {
      final String errorCode = e.getCode();
      // Sync and data-retrieval errors are rethrown as translated exceptions. User-input errors
      // are treated like an empty result, and any other ADS error propagates unchanged.
      if (RecordQueryAdsExceptionTranslator.ADS_INVALID_SYNC_ERRORS.contains(errorCode)
              || RecordQueryAdsExceptionTranslator.ADS_DATA_RETRIEVAL_ERRORS.contains(errorCode) ) {
        LOG.debug(String.format("[%s] security query has invalid user or sync for " +
                        "recordType[UUID=%s]",
                this.getClass().getName(), recordTypeDefinition.getUuid()), e);
        throw this.adsExceptionTranslator.translate(e, recordTypeDefinition);
      } else if (e instanceof AdsUserInputException) {
        // No rows means every rule defaults to false for every record id, so a malformed query
        // denies instead of failing.
        secQueryResult = Collections.emptyList();
        LOG.debug(String.format("[%s] security query failed to execute for " +
                        "recordType[UUID=%s]",
                this.getClass().getName(), recordTypeDefinition.getUuid()), e);
      } else {
        throw e;
      }
    }

    if (secQueryResult.isEmpty()) {
      LOG.debug(String.format("[%s] security query returned empty results for " +
                      "recordType[UUID=%s]. Defaulting to false for all security rules",
              this.getClass().getName(), recordTypeDefinition.getUuid()));
      // Every requested record id gets a map with every rule key set to FALSE. An empty recordIds
      // gives an empty map.
      return recordIds
              .stream()
              .collect(Collectors.toMap(Function.identity(), id -> stringToSecurityRuleMap
                      .keySet()
                      .stream()
                      .collect(Collectors.toMap(Function.identity(), rule -> Boolean.FALSE))));
    }
    return formulateResult(stringToSecurityRuleMap, secQueryResult, recordTypeDefinition.getRecordIdSourceField());
  }

  /**
   * Formulates results based on query results
   */
  protected abstract Map<PortableTypedValue, Map<String, Boolean>> formulateResult(
          final Map<String, RecordRowLevelSecurityRule> stringToSecurityRuleMap,
          final List<Map<String, Object>> secQueryResult,
          final ReadOnlyRecordSourceField identifiableFieldIdentifier
  );


  /**
   * Creates ADS row level security filter based on the provided
   * recordUiSecurityConfig object
   *
   * @param securityCfg - record UI security config
   * @param recordTypeDefinition - record type the record UI objects
   *  are associated to.
   */
  private Query.Filter convertRuleToFilter(final RecordRowLevelSecurityRule securityCfg,
                                     final SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                     final RlsExternalDependencies dependencies) {
    // Each rule is converted on its own, as a single-element list and with administrator
    // privileges. The user's own access is applied only when the query runs.
    return TracingHelper.traceDebug(
            String.format("%s#convertRuleToFilter", this.getClass().getSimpleName()),
            () -> securityConfigConverter.convertFiltersAsAdministrator(
                    Collections.singletonList(securityCfg),
                    recordTypeDefinition,
                    dependencies));

  }

  /**
   * Determines if the security check for this is so simple we don't need to bother querying ADS for it
   */
  private boolean isNonAdsSecurityCheck(RecordRowLevelSecurityRule recordRowLevelSecurityRule) {
    return isAllowAllSecurityRule(recordRowLevelSecurityRule) || isOnlyGroupedBasedSecurityRule(recordRowLevelSecurityRule);
  }

  /**
   * Optimization check to determine if we can skip querying ADS to return a security value for this
   * UI object. This will happen when we will ALLOW ALL users.
   */
  private boolean isAllowAllSecurityRule(RecordRowLevelSecurityRule recordRowLevelSecurityRule) {
    // Both filters must be present, or this throws NullPointerException. Allow-all requires
    // membership MEMBERSHIP_ALL and data filter ALLOW_ALL together.
    return RecordRowLevelSecurityMembershipFilterType.MEMBERSHIP_ALL.equals(recordRowLevelSecurityRule
            .getMembershipFilter()
            .getType())
            && RecordRowLevelSecurityDataFilterType.ALLOW_ALL.equals(recordRowLevelSecurityRule
            .getDataFilter()
            .getType());
  }

  /**
   * Optimization to check if the security rule is only based off of whether the logged-in user belongs to certain groups.
   */
  private boolean isOnlyGroupedBasedSecurityRule(RecordRowLevelSecurityRule recordRowLevelSecurityRule) {
    return getGroupMembershipOnlyFilter(recordRowLevelSecurityRule) != null;
  }

  /**
   * Retrieve the membership filter of a rule that is only based on a group if the security rule only filters on user group
   *
   * @param recordRowLevelSecurityRule
   * @return the group membership filter if the rule uses a group membership filter only, otherwise null.
   */
  private RecordRowLevelSecurityMembershipFilter getGroupMembershipOnlyFilter(RecordRowLevelSecurityRule recordRowLevelSecurityRule) {
    // Only rules whose data filter allows all records qualify
    if (!RecordRowLevelSecurityDataFilterType.ALLOW_ALL.equals(recordRowLevelSecurityRule
            .getDataFilter()
            .getType())) {
      // Any data filter other than ALLOW_ALL needs record data, so the rule must go to ADS.
      return null;
    }
    // If the membership filter is a combined filter AND fields filter is null AND groups filter is non-null then the UI only applies to users who belong to at least one of the groups in the group filter.
    final RecordRowLevelSecurityMembershipFilter membershipFilterCdt = recordRowLevelSecurityRule.getMembershipFilter();
    if (membershipFilterCdt != null) {
      final GeneratedCdt membershipCombinedCdt = configTypeResolver.convertTypedValueToCdt(membershipFilterCdt.getConfig());
      if (membershipCombinedCdt instanceof RecordRowLevelSecurityMembershipCombined) {
        final RecordRowLevelSecurityMembershipCombined membershipCombined = (RecordRowLevelSecurityMembershipCombined) membershipCombinedCdt;
        final RecordRowLevelSecurityMembershipFilter fieldsMembership = membershipCombined.getFieldsMembership();
        // A fields-based membership depends on record values, so the rule cannot be decided from
        // groups alone.
        if (fieldsMembership != null) {
          return null;
        }
        final RecordRowLevelSecurityMembershipFilter groupMembershipFilter = membershipCombined.getGroupsMembership();
        if (groupMembershipFilter != null) {
          return groupMembershipFilter;
        }
      }
    }
    // This is also reached when the membership config is not a combined filter, or when neither a
    // fields nor a groups membership is set.
    return null;
  }

  /**
   * Checks if security rule contains a filter that is based on user groups which
   * the user belong to. The security rule should only use this filter to return true
   * This method should only be called on non-ads security rules
   */
  private boolean isAllowedBasedOnGroup(RecordRowLevelSecurityRule recordRowLevelSecurityRule) {
    final RecordRowLevelSecurityMembershipFilter groupsMembership = getGroupMembershipOnlyFilter(recordRowLevelSecurityRule);
    // A groups filter with no config denies access and does not throw.
    if (groupsMembership != null && groupsMembership.getConfig() != null) {
      final GeneratedCdt membershipFilterConfig = configTypeResolver.convertTypedValueToCdt(groupsMembership.getConfig());
      // Assumes the groups membership config always resolves to
      // RecordRowLevelSecurityMembershipGroups. Any other type throws ClassCastException.
      final RecordRowLevelSecurityMembershipGroups membershipGroups = (RecordRowLevelSecurityMembershipGroups) membershipFilterConfig;
      final List<String> membershipGroupList = membershipGroups.getUuids();
      return groupService.isLoggedInUserMemberOfGroups(membershipGroupList);
    }
    return false;
  }

  /**
   * Method that will take in Collection of {@link HasRecordUiSecurity} and using
   * uniqueIdentifier as the key and the security rule as a value, creates a Map. If
   * the {@link RecordSecurityConfigurationException} is thrown, then that is
   * translated to an {@link AppianRuntimeException}.
   *
   * @param recordTypeDefinition Used for logging any errors.
   * @param securedItems Collection of {@link HasRecordUiSecurity}
   * @return Map where key represents the uuid of the UI and the value is its
   *            security logic.
   */
  protected Map<String, RecordRowLevelSecurityRule> buildUuidToSecurityRuleMap(
          final SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
          final Collection<HasRecordUiSecurity> securedItems) {
    final Map<String, RecordRowLevelSecurityRule> uniqueIdToSecurityRuleMap = new HashMap<>();
    final String recordTypeUuid = recordTypeDefinition.getUuid();
    for (final HasRecordUiSecurity securedItem : securedItems) {
      try {
        // A duplicate unique identifier overwrites the earlier rule, so the last item wins.
        uniqueIdToSecurityRuleMap.put(securedItem.getUniqueIdentifier(),
                recordSecurityToCdtConverter.convertSecurityConfigToSecurityRule(securedItem.getSecurityCfg(),
                        recordTypeUuid));
      } catch (RecordSecurityConfigurationException e) {
        // This always throws, so the first bad config aborts the whole map build.
        securityRuleErrorHandling(recordTypeDefinition, e);
      }
    }
    return uniqueIdToSecurityRuleMap;
  }

  /**
   * In the event of a security configuration error
   *  (due to external dependency or improper configuration),
   *  the calculator will throw an {@link AppianRuntimeException}.
   * <p>This method is to separate the difference in Error Codes
   *  from the sub-classes that utilize this base functionality.
   * <p>See {@link #getSecurityRuleErrorCode()} on to which sub-class
   *  use what code.
   * @param recordTypeDefinition Type Definition used for
   *        logging purposes.
   * @param e Exception to be translated
   */
  protected void securityRuleErrorHandling(
          final SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
          final RuntimeException e
  ) {
    LOG.debug(
            String.format("%s security configuration failed for recordType[UUID=%s]",
                    this.getClass().getName(),
                    recordTypeDefinition.getUuid()), e);
    // Subclasses choose the error code. The exception is passed as the only error parameter.
    throw new AppianRuntimeException(getSecurityRuleErrorCode(), new Object[]{e});

  }

  /**
   * Returns specific error code that signifies
   *  a security rule error case.
   */
  protected abstract ErrorCode getSecurityRuleErrorCode();

  /**
   * Keeps only the configs of the given type that use guided security.
   */
  protected <T extends HasRecordUiSecurity> List<HasRecordUiSecurity> filterSecurityCfgs(
          final Class<T> typeClass,
          final Collection<? extends HasRecordUiSecurity> securityCfgs) {
    return securityCfgs
            .stream()
            .filter(typeClass::isInstance)
            .filter(cfg -> RecordUiSecurityType.GUIDED.equals(cfg.getRecordUiSecurityType()))
            .map(action -> action)
            .collect(Collectors.toList());
  }
}
