/*
 * Builds, writes, reads back and invalidates a per-record-type security policy held in the data
 * service. A new policy is written as a pair of descriptors: the policy object itself, and a
 * change to the is-live attribute that sets that policy as its default read policy. The filter
 * expression comes from securityFilterCreator, and any exception during conversion is logged and
 * replaced by FAILED_SECURITY_POLICY. updateRecordViewerSecurityPolicy reads the replica metadata
 * to choose between creating a policy through the descriptor path and rewriting only the
 * expression under a stored policy UUID. getSecurityPolicyFromAds reads that expression back by
 * the same UUID.
 */
package com.torneno.recordlevelsecurity.service;

import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.appian.data.client.TxResult;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.record.data.recordloaders.SyncSchemaHelper;
import com.torneno.record.domain.ReadOnlyRecordReplicaAttributesMetadata;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.AdsQueryOptionsGenerator;
import com.torneno.record.recordlevelsecurity.RecordSecurityRuntimeFilterCreator;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityService;
import com.torneno.record.recordlevelsecurity.service.SecurityPolicyAttributeProvider;
import com.torneno.record.replica.RecordReplicaStatus;
import com.torneno.record.replica.RecordReplicaSystemAttributes;
import com.torneno.record.service.ContextSpecificRunner;
import com.torneno.record.service.ReplicaMetadataService;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.types.ads.AttrRef;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RecordLevelSecurityServiceImpl implements RecordLevelSecurityService {
    private static final Logger LOG = Logger.getLogger(RecordLevelSecurityServiceImpl.class);

    public static final String SECURITY_POLICY_NAME_SUFFIX = "RowLevelSecurity";
    /**
     * Sentinel expression written in place of a real filter when conversion fails or when a policy
     * is invalidated. It goes through the same secPolicyExpr field as a real filter.
     */
    public static final Object FAILED_SECURITY_POLICY = ImmutableList.of("fail");
    private final DataClient dataClient;
    ReplicaMetadataService replicaMetadataService;

    private final RecordSecurityRuntimeFilterCreator securityFilterCreator;
    private final ContextSpecificRunner contextSpecificRunner;
    private final SecurityPolicyAttributeProvider securityPolicyAttributeProvider;
    private final AdsQueryOptionsGenerator adsQueryOptionsGenerator;

    public RecordLevelSecurityServiceImpl(DataClient dataClient,
                                          ReplicaMetadataService replicaMetadataService,
                                          RecordSecurityRuntimeFilterCreator recordSecurityRuntimeFilterCreator,
                                          ContextSpecificRunner contextSpecificRunner,
                                          SecurityPolicyAttributeProvider securityPolicyAttributeProvider,
                                          AdsQueryOptionsGenerator adsQueryOptionsGenerator) {
        this.dataClient = dataClient;
        this.replicaMetadataService = replicaMetadataService;
        this.securityFilterCreator = recordSecurityRuntimeFilterCreator;
        this.contextSpecificRunner = contextSpecificRunner;
        this.securityPolicyAttributeProvider = securityPolicyAttributeProvider;
        this.adsQueryOptionsGenerator = adsQueryOptionsGenerator;
    }

    /**
     * Computes the filter before building the descriptors, inside a debug span; a conversion
     * failure yields descriptors carrying FAILED_SECURITY_POLICY rather than an exception.
     */
    public List<Object> getRecordLevelSecurityPolicyDescriptors(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, String isLiveAttrUuid, Long replicaLoadEventId) {
        try (CloseableSpan span = TracingHelper.createDebugCloseableSpan("RecordLevelSecurityService#getRecordLevelSecurityPolicyDescriptors")) {
            Object securityPolicyFilter = getSecurityPolicyFilter(recordTypeDefinition);
            return getRecordLevelSecurityPolicyDescriptors(recordTypeDefinition, isLiveAttrUuid, replicaLoadEventId, securityPolicyFilter);
        }
    }

    private List<Object> getRecordLevelSecurityPolicyDescriptors(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, String isLiveAttrUuid, Long replicaLoadEventId, Object securityPolicyFilter) {
        // Both descriptors start from these shared attributes. A null replicaLoadEventId tags them
        // LIVE and any other value tags them SHADOW; for example, load event 42 gives SHADOW.
        Map<String, Object> attributesForAllSchemaObjects =
                RecordReplicaSystemAttributes.getAttributesCommonToAllReplicaSchemaObjects(recordTypeDefinition.getUuid(), replicaLoadEventId,
                        replicaLoadEventId == null ? RecordReplicaStatus.LIVE : RecordReplicaStatus.SHADOW);

        // The policy is bound to the is-live attribute by its numeric id, which
        // securityPolicyAttributeProvider resolves from the given UUID.
        Long isLiveAttrId = getSecurityPolicyAttrId(isLiveAttrUuid);

        List<Object> securityDescriptors = new ArrayList<>(2);

        // Create SecurityPolicy attribute.
        Map<String, Object> rlsConfigDescriptor = new LinkedHashMap<>(attributesForAllSchemaObjects);
        rlsConfigDescriptor.put("id", -10L);
        rlsConfigDescriptor.put("secPolicyAttr", isLiveAttrId);
        // The name is the record type's qualified display name combined with
        // SECURITY_POLICY_NAME_SUFFIX.
        rlsConfigDescriptor.put("secPolicyName", getRecordTypeRecordLevelSecurityName(recordTypeDefinition));
        rlsConfigDescriptor.put("secPolicyExpr", securityPolicyFilter);
        securityDescriptors.add(rlsConfigDescriptor);

        // Add Security Policy to IS_LIVE SchemaObjectField.
        Map<String, Object> addSecurityToPkDescriptor = new LinkedHashMap<>(attributesForAllSchemaObjects);
        // Addresses the existing attribute by its id and points its default read policy at the
        // placeholder of the policy created in the same write.
        addSecurityToPkDescriptor.put("id", isLiveAttrId);
        addSecurityToPkDescriptor.put("attrDefaultReadSecPolicy", -10L);
        securityDescriptors.add(addSecurityToPkDescriptor);
        return securityDescriptors;
    }

    /**
     * Same computation as getSecurityPolicyFilter, run through contextSpecificRunner; conversion
     * errors still return FAILED_SECURITY_POLICY instead of throwing.
     */
    public Object getSecurityPolicyFilterAsAdmin(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        return contextSpecificRunner.run(() -> getSecurityPolicyFilter(recordTypeDefinition));
    }

    private Object getSecurityPolicyFilter(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        try {
            return securityFilterCreator.getRuntimeSecurityFilters(recordTypeDefinition);
        } catch (Exception e) {
            logConversionError(recordTypeDefinition, e);
            return FAILED_SECURITY_POLICY;
        }
    }

    public void updateRecordViewerSecurityPolicyAsAdmin(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        try (CloseableSpan span = TracingHelper.createDebugCloseableSpan("RecordLevelSecurityService#updateRecordViewerSecurityPolicyAsAdmin")) {
            // The filter is computed inside the runner lambda, so both the conversion and the
            // write happen in the runner's context.
            contextSpecificRunner.runVoid(() -> updateRecordViewerSecurityPolicy(recordTypeDefinition, getSecurityPolicyFilter(recordTypeDefinition)));
        }
    }

    public void invalidateRecordViewSecurityPolicyAsAdmin(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        try (CloseableSpan span = TracingHelper.createDebugCloseableSpan("RecordLevelSecurityService#invalidateRecordViewerSecurityPolicyAsAdmin")) {
            // Writes the sentinel directly, without converting anything, so the stored policy
            // expression becomes the failed value.
            contextSpecificRunner.runVoid(() -> updateRecordViewerSecurityPolicy(recordTypeDefinition, FAILED_SECURITY_POLICY));
        }
    }
    /**
     * This writes the security policy
     */
    public String writeRecordViewerSecurityPolicy(List<Object> securityDescriptors, Long branchId) {
        // An empty list returns null without opening a span or calling the data client.
        if (securityDescriptors.isEmpty()) {
            return null;
        }
        try (CloseableSpan span = TracingHelper.createDebugCloseableSpan("RecordLevelSecurityService#writeRecordViewerSecurityPolicy")) {
            // All descriptors go in one write call with options for the given branch; a null
            // branch is passed by updateRecordViewerSecurityPolicy.
            TxResult txResult = dataClient.write(securityDescriptors, adsQueryOptionsGenerator.generateOptionsForWrite(branchId));
            // Returns the UUID that the transaction assigned to placeholder -10L, which is the id
            // of the newly created policy.
            return txResult.getResolvedUuid(-10L);
        }
    }

    public Object getSecurityPolicyFromAds(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        // Get the replicaMetadata for the record type
        ReadOnlyReplicaMetadata replicaMetadata = replicaMetadataService.getReplicaMetadata(recordTypeDefinition.getUuid());

        if (replicaMetadata == null || replicaMetadata.getSecurityPolicyUuid() == null) {
            LOG.debug(String.format("Could not retrieve security policy for record type %s with missing replica metadata", recordTypeDefinition.getUuid()));
            return null;
        }

        // We want the Security Policy Expression for a specific Security Policy, so we grab the UUID from the RecordTypeReplicaMetadata given the record type UUID.
        String securityPolicyUuid = replicaMetadata.getSecurityPolicyUuid();

        // Now we have the UUID, we query ADS and tell it to give us the associated security policy expression.
        final Query securityPolicyQuery = Query.searchSpace("SecurityPolicy")
                .filter(Query.Filter.eq(AttrRef.of("uuid"), securityPolicyUuid))
                .project("secPolicyExpr");
        // The query runs through contextSpecificRunner and projects only secPolicyExpr; only the
        // first row is read below.
        List<Map<String, Object>> listOfSecurityPolicies = contextSpecificRunner.run(() -> dataClient.query(securityPolicyQuery));

        if (!listOfSecurityPolicies.isEmpty()) {
            // We've found the security policy (based on UUID) so we can grab the expression
            return listOfSecurityPolicies.get(0).get("secPolicyExpr");
        }

        LOG.debug(String.format("Did not find any security policies in ADS for record type %s, securityPolicyUuid=%s",
                recordTypeDefinition.getUuid(), securityPolicyUuid));
        return null;
    }

    /**
     * Requires replica metadata to exist for the record type, since it is dereferenced without a
     * null check. For example, metadata with attributes and an empty policy UUID creates a policy.
     * A stored UUID "p1" instead writes {id: "p1", secPolicyExpr: filter}.
     */
    protected void updateRecordViewerSecurityPolicy(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, Object securityPolicyFilter) {
        //If replica metadata contains a security policy uuid update existing security policy in dataClient else add a new security policy in dataClient.
        ReadOnlyReplicaMetadata replicaMetadata = replicaMetadataService.getReplicaMetadata(recordTypeDefinition.getUuid());
        String securityPolicyUuidFromReplica = replicaMetadata.getSecurityPolicyUuid();
        ReadOnlyRecordReplicaAttributesMetadata attributesMetadata = replicaMetadata.getAttributesMetadataAsPojoReadOnly();
        // A new policy is created only when attribute metadata exists and no policy UUID is stored
        // yet. Otherwise the expression is updated in place under the stored UUID. With neither
        // attribute metadata nor a UUID, nothing is written.
        if (attributesMetadata != null && Strings.isNullOrEmpty(securityPolicyUuidFromReplica)) {
            // A null load event makes the descriptors target the LIVE replica.
            List<Object> securityDescriptors = getRecordLevelSecurityPolicyDescriptors(recordTypeDefinition, attributesMetadata.getIsLiveAdsAttributeUuid(), null,
                securityPolicyFilter);
            writeRecordViewerSecurityPolicy(securityDescriptors, null);
        } else if (!Strings.isNullOrEmpty(securityPolicyUuidFromReplica)) {
            // This partial descriptor carries only the stored UUID and the new expression; the
            // name and attribute link are not resent.
            Map<String, Object> rlsConfigDescriptor = new LinkedHashMap<>();
            rlsConfigDescriptor.put("id", securityPolicyUuidFromReplica);
            rlsConfigDescriptor.put("secPolicyExpr", securityPolicyFilter);
            dataClient.write(Collections.singletonList(rlsConfigDescriptor), adsQueryOptionsGenerator.generateOptionsForWrite(null));
        }
    }
    private String getRecordTypeRecordLevelSecurityName(SupportsReadOnlyReplicatedRecordType recordType) {
        return SyncSchemaHelper.qualifiedDisplayName(recordType, SECURITY_POLICY_NAME_SUFFIX);
    }

    public Long getSecurityPolicyAttrId(String securityPolicyAttrUuid) {
        return securityPolicyAttributeProvider.getAttributeIdFromUuid(securityPolicyAttrUuid);
    }

    private void logConversionError(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, Exception e) {
        LOG.error(String.format("Error while converting security policy for RecordType[uuid=%s]. The security policy will be marked as invalid. Message: %s", recordTypeDefinition.getUuid(), e.getMessage()));
        // The error line carries only the exception message; the full stack trace is logged only
        // when debug logging is enabled.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Unable to convert row level security json for RecordType[uuid=%s]: ", recordTypeDefinition.getUuid()), e);
        }
    }
}
