/*
 * Builds the row-level security filter for a replicated record type, stores it as the security
 * policy on that type's live table, and reads the stored policy back. Every update and invalidate
 * path ends in writeRecordViewerSecurityPolicy, which alters the live table through the
 * DataClient. The update paths reach it through updateRecordViewerSecurityPolicy with a null
 * branch id. When the filter creator throws, the error is logged and a fail filter takes the place
 * of the real policy, so a broken configuration is stored as invalid rather than aborting the
 * update. The AsAdmin methods and the policy lookup run their work through the shared
 * ContextSpecificRunner.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.AlterTableRequestBuilder;
import com.appian.data.client.api.write.TxData;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.AdsQueryOptionsGenerator;
import com.torneno.record.recordlevelsecurity.RecordSecurityRuntimeFilterCreator;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityService;
import com.torneno.record.service.ContextSpecificRunner;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RecordLevelSecurityServiceImpl implements RecordLevelSecurityService {
  private static final Logger LOG = Logger.getLogger(RecordLevelSecurityServiceImpl.class);
  public static final String SECURITY_POLICY_NAME_SUFFIX = "RowLevelSecurity";
  /**
   * The filter that invalidate writes to the live table, built the same way as the fail filter
   * returned when conversion throws.
   */
  public static final Query.Filter FAILED_SECURITY_POLICY = Query.Filter.fail();

  private final DataClient dataClient;
  private final RecordSecurityRuntimeFilterCreator securityFilterCreator;
  private final ContextSpecificRunner contextSpecificRunner;
  private final AdsQueryOptionsGenerator adsQueryOptionsGenerator;

  public RecordLevelSecurityServiceImpl(DataClient dataClient,
                                        RecordSecurityRuntimeFilterCreator recordSecurityRuntimeFilterCreator,
                                        ContextSpecificRunner contextSpecificRunner,
                                        AdsQueryOptionsGenerator adsQueryOptionsGenerator) {
    this.dataClient = dataClient;
    this.securityFilterCreator = recordSecurityRuntimeFilterCreator;
    this.contextSpecificRunner = contextSpecificRunner;
    this.adsQueryOptionsGenerator = adsQueryOptionsGenerator;
  }

  @Override
  public Query.Filter getSecurityPolicyFilter(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    try {
      // The creator resolves the security configuration from the record type itself. The private
      // overload below takes the configurations as an argument instead.
      return securityFilterCreator.getRuntimeSecurityFilters(recordTypeDefinition);
    } catch (Exception e) {
      // Any Exception is caught here, so a conversion failure never reaches the caller. The log
      // entry and the fail filter below mark the policy as invalid.
      logConversionError(recordTypeDefinition, e);
      return Query.Filter.fail();
    }
  }

  private Query.Filter getSecurityPolicyFilter(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                                ImmutableList<ReadOnlyRecordLevelSecurity> securityCfgs) {
    try {
      // Uses the caller's configurations rather than those the creator would resolve from the
      // record type. Failures are handled the same way as in the public overload.
      return securityFilterCreator.getRuntimeSecurityFilters(recordTypeDefinition, securityCfgs);
    } catch (Exception e) {
      logConversionError(recordTypeDefinition, e);
      return Query.Filter.fail();
    }
  }

  @Override
  public Query.Filter getSecurityPolicyFilterAsAdmin(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    // Only the filter computation runs inside the runner. Nothing is written.
    return contextSpecificRunner.run(() -> getSecurityPolicyFilter(recordTypeDefinition));
  }

  @Override
  public void updateRecordViewerSecurityPolicyAsAdmin(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    try (CloseableSpan span = TracingHelper.createDebugCloseableSpan("RecordLevelSecurityService#updateRecordViewerSecurityPolicyAsAdmin")) {
      // The filter is built inside the lambda, so conversion and table write both run in the
      // runner's context. The debug span is closed only after both have finished.
      contextSpecificRunner.runVoid(() -> updateRecordViewerSecurityPolicy(recordTypeDefinition,
          getSecurityPolicyFilter(recordTypeDefinition)));
    }
  }

  @Override
  public void updateRecordViewerSecurityPolicyAsAdmin(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                                      ImmutableList<ReadOnlyRecordLevelSecurity> securityCfgs) {
    try (CloseableSpan span = TracingHelper.createDebugCloseableSpan("RecordLevelSecurityService#updateRecordViewerSecurityPolicyAsAdmin")) {
      contextSpecificRunner.runVoid(() -> updateRecordViewerSecurityPolicy(recordTypeDefinition,
          getSecurityPolicyFilter(recordTypeDefinition, securityCfgs)));
    }
  }

  @Override
  public void invalidateRecordViewSecurityPolicyAsAdmin(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    try (CloseableSpan span = TracingHelper.createDebugCloseableSpan("RecordLevelSecurityService#invalidateRecordViewerSecurityPolicyAsAdmin")) {
      // Writes the fail filter instead of null. Null would remove the policy, while this keeps a
      // policy on the table that is marked failed.
      contextSpecificRunner.runVoid(() -> updateRecordViewerSecurityPolicy(recordTypeDefinition,
          FAILED_SECURITY_POLICY));
    }
  }

  @Override
  public void writeRecordViewerSecurityPolicy(Query.Filter securityPolicyExpr, String branchId, String recordTypeUuid) {
    try (CloseableSpan span = TracingHelper.createDebugCloseableSpan("RecordLevelSecurityService#writeRecordViewerSecurityPolicy")) {
      // The target table comes only from the record type uuid, so every branch writes to the same
      // live table reference.
      AlterTableRequestBuilder requestBuilder = TxData.alterTable(AdsSyncTableRefs.getLiveTableRefForRecordType(recordTypeUuid));

      // A null expression removes the table's policy altogether. Any non-null filter, including
      // the fail filter, is attached as the new policy.
      if (securityPolicyExpr == null) {
        requestBuilder = requestBuilder.withNoSecurityPolicy();
      } else {
        requestBuilder = requestBuilder.withUnvalidatedSecurityPolicy(securityPolicyExpr);
      }

      // Only the write options depend on branchId. The update paths pass null here through
      // updateRecordViewerSecurityPolicy.
      dataClient.write(
          requestBuilder.build(),
          adsQueryOptionsGenerator.generateOptionsForWrite(branchId));
    }
  }

  @Override
  public Object getSecurityPolicyFromAds(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    /*
     * Looks up the security policy of the live table matching the given record type uuid;
     * only the first entry found is used.
     */
    Query securityPolicyQuery = Query
            .target(DataClient.ADS_TABLE)
            .filter(Query.Filter.eq(DataClient.ADS_NAMESPACE_NAME, AdsSyncTableRefs.Namespace.RECORDS_NAMESPACE.getValue()))
            .filter(Query.Filter.eq(DataClient.ADS_TABLE_NAME,
                    AdsSyncTableRefs.getLiveRecordTypeTableName(recordTypeDefinition.getUuid())))
            .project(DataClient.ADS_TABLE_SECURITY_POLICY);

    // The metadata query runs through the runner, like the AsAdmin methods.
    List<Map<String, Object>> listOfSecurityPolicies = contextSpecificRunner.run(
          () -> dataClient.query(securityPolicyQuery).execute());

    if (!listOfSecurityPolicies.isEmpty()) {
      // Reads the projected column from the first matching row only. The result can still be null
      // if that column holds no value.
      return listOfSecurityPolicies.get(0).get(DataClient.ADS_TABLE_SECURITY_POLICY.getName());
    } else {
      LOG.debug(String.format("Did not find any security policies in ADS for record type %s",
              recordTypeDefinition.getUuid()));
      // Returning null lets callers tell a missing table entry apart from an error, which would
      // throw instead.
      return null;
    }
  }

  protected void updateRecordViewerSecurityPolicy(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, Query.Filter securityPolicyFilter) {
    // The branch id is always null on this path. Subclasses can override this to change how all
    // three update and invalidate paths write.
    writeRecordViewerSecurityPolicy(securityPolicyFilter, null, recordTypeDefinition.getUuid());
  }

  private void logConversionError(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, Exception e) {
    // Only the exception message goes to the error log. The stack trace is logged separately at
    // debug level below.
    LOG.error(String.format("Error while converting security policy for RecordType[uuid=%s]. The security policy will be marked as " +
      "invalid. Message: %s", recordTypeDefinition.getUuid(), e.getMessage()));
    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("Unable to convert row level security json for RecordType[uuid=%s]: ", recordTypeDefinition.getUuid()), e);
    }
  }
}
