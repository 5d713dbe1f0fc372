/*
 * Implements the shared logic for checking record field security against the logged-in user, and
 * leaves the per-field decision to subclasses through isRecordSourceFieldVisible. Public entry
 * points resolve the record type, either by UUID or through a relationship path in the query info.
 * They skip enforcement when the type is not replica-enabled or the recordFieldSecurity feature
 * toggle is off, and otherwise hand each field to the subclass. Subclasses build on
 * isUserInGroupsForField, which reads group UUIDs from the field's JSON and asks
 * UserGroupRecordService for membership. Two mutable instance flags track denials of base fields,
 * so an instance carries state across calls.
 */
package com.torneno.recordfieldsecurity.service;

import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityService;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.UserGroupRecordService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recordlevelsecurity.exception.RecordSecurityConfigurationException;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigTypeResolver;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingContext;
import com.torneno.tracing.allow.AllowedStringTags;
import com.torneno.type.cdt.GeneratedCdt;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipGroups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

public abstract class AbstractFieldSecurityService implements FieldSecurityService {
    /**
     * Instance logger named after the concrete subclass, since getClass() resolves at runtime.
     */
    private final Logger LOG = Logger.getLogger(getClass());
    private final UserGroupRecordService userGroupRecordService;
    private final RecordSecurityToCdtConverter jsonConverter;
    private final RecordSecurityConfigTypeResolver configTypeResolver;
    private final FeatureToggleClient featureToggleClient;
    private final ReplicatedRecordTypeLookup recordTypeDefinitionService;
    private final RecordRelationshipService recordRelationshipService;
    protected final SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory;
    protected final SafeTracer tracer;
    /**
     * Set only through setHasEnforcedBaseFieldSecurity, which ORs into it and never clears it, so
     * once a base field is denied it stays true for this instance.
     */
    protected boolean hasEnforcedBaseFieldSecurity;
    /**
     * True only while withEnforcedRelatedFieldSecurity runs its operation; while true, denials do
     * not set hasEnforcedBaseFieldSecurity.
     */
    protected boolean isEnforcingRelatedFieldSecurity;

    public AbstractFieldSecurityService(UserGroupRecordService userGroupRecordService, RecordSecurityToCdtConverter jsonConverter,
            RecordSecurityConfigTypeResolver configTypeResolver, FeatureToggleClient featureToggleClient,
            ReplicatedRecordTypeLookup recordTypeDefinitionService, RelationshipServiceFactory relationshipServiceFactory,
            SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory, SafeTracer tracer) {
        this.userGroupRecordService = userGroupRecordService;
        this.jsonConverter = jsonConverter;
        this.configTypeResolver = configTypeResolver;
        this.featureToggleClient = featureToggleClient;
        this.recordTypeDefinitionService = recordTypeDefinitionService;
        // The relationship service is fetched once here and reused for every relationship path
        // resolution.
        this.recordRelationshipService = relationshipServiceFactory.get();
        this.recordTypeResolverFactory = recordTypeResolverFactory;
        this.tracer = tracer;
    }

    /**
     * Determines if the field referenced by queryInfo is visible for the logged in user
     *
     * @param baseRecordTypeDefinition the SupportsReadOnlyReplicatedRecordType which is the base record type definition
     * @param queryInfo                the field reference, optionally reached through a relationship path
     * @return boolean value of whether field is visible
     */
    public boolean isFieldVisibleForLoggedInUser(SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition, String queryInfo) {
        try (CloseableSpan span = tracer.createDebugCloseableSpanIfParent(
                "AbstractFieldSecurityService#isFieldVisibleForLoggedInUserWithRecordType",
                TracingContext.RECORD_QUERY.getConfigName())) {
            tracer.setTag(AllowedStringTags.recordTypeUuid, baseRecordTypeDefinition.getUuid());
            tracer.setTag(AllowedStringTags.recordFieldQueryInfo, queryInfo);

            // Validate if security should be enforced
            if (!isFieldSecurityEnabled(baseRecordTypeDefinition.getIsReplicaEnabled())) {
                return true;
            }

            // A search-result reference wraps a field path, and only that inner path is parsed
            // below.
            if (RecordSearchResultReference.isSearchResult(queryInfo)) {
                RecordSearchResultReference searchResultReference = new RecordSearchResultReference(queryInfo);
                queryInfo = searchResultReference.getFieldPath();
            }

            // Parsing field or relationship with field reference
            RecordPropertyQueryInfo recordPropertyQueryInfo = new RecordPropertyQueryInfo(queryInfo);

            // Get field
            SupportsReadOnlyReplicatedRecordType terminalRecordType;
            boolean isRelatedRecordField = recordPropertyQueryInfo.isRelatedProperty();
            // For a relationship path the field is looked up on the last record type reached and
            // is flagged as related, so a denial there does not mark base field security as
            // enforced.
            if (isRelatedRecordField) {
                Optional<SupportsReadOnlyReplicatedRecordType> relatedRecordType = getTerminalRecordType(
                        baseRecordTypeDefinition, recordPropertyQueryInfo);
                if (relatedRecordType.isEmpty()) {
                    // An invalid relationship counts as visible here; getTerminalRecordType logs
                    // that the error is expected to surface later.
                    return true;
                }
                terminalRecordType = relatedRecordType.get();
            } else {
                terminalRecordType = baseRecordTypeDefinition;
            }
            Optional<ReadOnlyRecordSourceField> recordSourceField = terminalRecordType.getReadOnlyRecordFieldByUuid(
                    recordPropertyQueryInfo.getRecordPropertyUuid());

            // A field UUID not found on the terminal type is also treated as visible.
            return recordSourceField.map(readOnlyRecordSourceField -> isRecordSourceFieldVisible(
                    terminalRecordType, readOnlyRecordSourceField, isRelatedRecordField)).orElse(true);
        }
    }

    @Override
    public boolean isFieldVisibleForLoggedInUser(String recordTypeUuid, String queryInfo)
            throws InsufficientPrivilegesException, ObjectNotFoundException {
        try (CloseableSpan span = tracer.createDebugCloseableSpanIfParent(
                "AbstractFieldSecurityService#isFieldVisibleForLoggedInUserWithRecordTypeUuid",
                TracingContext.RECORD_QUERY.getConfigName())) {
            // Get the RecordType
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition = recordTypeDefinitionService.getByUuid_readOnly(recordTypeUuid);
            return isFieldVisibleForLoggedInUser(recordTypeDefinition, queryInfo);
        }
    }

    public List<ReadOnlyRecordSourceField> getAllVisibleFieldsForLoggedInUser(String recordTypeUuid)
            throws InsufficientPrivilegesException, ObjectNotFoundException {
        try (CloseableSpan span = tracer.createDebugCloseableSpanIfParent(
                "AbstractFieldSecurityService#getAllVisibleFieldsForLoggedInUser",
                TracingContext.RECORD_QUERY.getConfigName())) {
            // Get the RecordType
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition = recordTypeDefinitionService.getByUuid_readOnly(recordTypeUuid);
            // When enforcement is off, the record type's own field list is returned unfiltered.
            if (!isFieldSecurityEnabled(recordTypeDefinition.getIsReplicaEnabled())) {
                return recordTypeDefinition.getRecordFieldsReadOnly();
            }

            // Filter all fields based on field security
            return recordTypeDefinition.getRecordFieldsReadOnly().stream()
                    .filter(field -> isRecordSourceFieldVisible(recordTypeDefinition, field, false))
                    .toList();
        }
    }

    /**
     * Same enforcement check as the query-info overload but with the field already resolved, so no
     * path parsing or relationship lookup happens.
     */
    public boolean isFieldVisibleForLoggedInUser(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
            ReadOnlyRecordSourceField recordSourceField) {
        if (!isFieldSecurityEnabled(recordTypeDefinition.getIsReplicaEnabled())) {
            return true;
        }
        return isRecordSourceFieldVisible(recordTypeDefinition, recordSourceField, false);
    }

    /**
     * Determines for each input RecordField whether it is visible for the logged in user
     *
     * @param recordFields Array of Record Fields
     * @return list of visibility flags, one per input RecordField
     */
    @Override
    public List<Boolean> areFieldsVisibleForLoggedInUser(RecordField[] recordFields) {
        try (CloseableSpan span = tracer.createDebugCloseableSpanIfParent(
                "AbstractFieldSecurityService#areFieldsVisibleForLoggedInUser",
                TracingContext.RECORD_QUERY.getConfigName())) {
            // Validate if security should be enforced
            if (!isFieldSecurityEnabled(true)) {
                // Example: three fields with enforcement off give [true, true, true] in an
                // immutable list.
                return Collections.nCopies(recordFields.length, true);
            }

            // Cache recordTypes to reduce get calls
            Map<String, SupportsReadOnlyReplicatedRecordType> uuidToRecordTypeMap = new HashMap<>();
            List<Boolean> results = new ArrayList<>();

            // Each iteration adds exactly one entry or throws, so results line up index for index
            // with recordFields.
            for (RecordField field : recordFields) {
                RecordFieldData recordFieldData = field.getRecordFieldData();
                String targetRecordTypeUuid = recordFieldData.getTargetRecordTypeUuid();
                SupportsReadOnlyReplicatedRecordType recordType = uuidToRecordTypeMap.get(targetRecordTypeUuid);

                // Get recordType if not in cache
                if (recordType == null) {
                    try {
                        recordType = recordTypeDefinitionService.getByUuid_readOnly(targetRecordTypeUuid);
                        uuidToRecordTypeMap.put(targetRecordTypeUuid, recordType);
                    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
                        LOG.debug(String.format("Failed to find the record type definition [uuid=%s] while calculating record field security",
                                targetRecordTypeUuid));
                        // An unreadable or missing target type makes this field not visible and
                        // skips the validity check below.
                        results.add(false);
                        continue;
                    }
                }

                // Validity is checked only once the type is available, so an invalid field on an
                // unreachable type yields false rather than an error.
                if (!recordFieldData.isValid()) {
                    throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, recordFieldData.getQueryInfo());
                }

                // The field UUID goes through the query-info overload, which repeats the
                // enforcement check using this type's replica flag.
                results.add(isFieldVisibleForLoggedInUser(recordType, recordFieldData.getUuid()));
            }
            return results;
        }
    }

    /**
     * Determines if the given field of the record type is visible for the logged in user
     *
     * @param recordSourceField   Field being checked for the user
     * @param isRelatedRecordType Flag indicating if the field is reached through a relationship or is a base field
     * @return boolean value of whether the RecordField is visible
     */
    protected abstract boolean isRecordSourceFieldVisible(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
            ReadOnlyRecordSourceField recordSourceField, boolean isRelatedRecordType);

    /**
     * Determines if user is in group that is allowed access to field
     *
     * @param recordSourceField   Field being checked for the user
     * @param isRelatedRecordType Flag indicating if the field is reached through a relationship or is a base field
     * @return boolean value of whether logged in user is in group that is allowed to access field
     */
    protected boolean isUserInGroupsForField(ReadOnlyRecordSourceField recordSourceField, boolean isRelatedRecordType) {
        // CollectionUtils.isEmpty treats both null and an empty list as no restriction.
        List<String> allowedGroupIds = getGroupUuids(recordSourceField);

        // If no groups are set fast fail as if all groups have access
        if (CollectionUtils.isEmpty(allowedGroupIds)) {
            return true;
        }

        boolean isLoggedInUserMemberOfGroups = userGroupRecordService.isLoggedInUserMemberOfGroups(allowedGroupIds);

        // A denial is recorded only for base fields: the first argument is the negated membership
        // and the second is the negated related flag.
        setHasEnforcedBaseFieldSecurity(!isLoggedInUserMemberOfGroups, !isRelatedRecordType);

        return isLoggedInUserMemberOfGroups;
    }

    protected void setHasEnforcedBaseFieldSecurity(boolean failedRFS, boolean isBaseRecordField) {
        // Example: a denied base field outside a related scope gives false || (true && true &&
        // !false) = true; the same denial inside withEnforcedRelatedFieldSecurity leaves the flag
        // unchanged.
        hasEnforcedBaseFieldSecurity = hasEnforcedBaseFieldSecurity || (failedRFS && isBaseRecordField && !isEnforcingRelatedFieldSecurity);
    }

    public boolean hasEnforcedBaseFieldSecurity() {
        return hasEnforcedBaseFieldSecurity;
    }

    /**
     * Runs operation with isEnforcingRelatedFieldSecurity set, so denials during it do not mark
     * base field security as enforced; the finally block resets the flag to false even when
     * operation throws.
     */
    public <T> T withEnforcedRelatedFieldSecurity(Supplier<T> operation) {
        isEnforcingRelatedFieldSecurity = true;
        try {
            return operation.get();
        } finally {
            isEnforcingRelatedFieldSecurity = false;
        }
    }

    private Optional<SupportsReadOnlyReplicatedRecordType> getTerminalRecordType(
            SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition, RecordPropertyQueryInfo recordPropertyQueryInfo) {
        // Pre-assigned so the variable is definitely assigned for the log message in the catch
        // block.
        List<String> fullRelationshipPath = new ArrayList<>();

        try {
            // Get the full path
            fullRelationshipPath = recordPropertyQueryInfo.getRelationshipPathToProperty();

            // Get the terminal RecordType AKA the last type in the relationship path
            return Optional.of(recordRelationshipService.getRelatedRecordType(fullRelationshipPath, baseRecordTypeDefinition,
                    recordTypeResolverFactory.get()));
        } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
            //This will catch any relation at any depth that is invalid
            LOG.debug("Record type in queryInfo " + fullRelationshipPath.toString() + " could not be found. " +
                    "Returning Field Security pass, and will throw error later");
            // An empty result tells the caller to treat the field as visible.
            return Optional.empty();
        }
    }

    private List<String> getGroupUuids(ReadOnlyRecordSourceField recordSourceField) {
        String membershipJson = recordSourceField.getRecordFieldSecurityMembershipFilter();

        // Blank JSON means the field has no group restriction.
        if (StringUtils.isBlank(membershipJson)) {
            return Collections.emptyList();
        }

        RecordRowLevelSecurityMembershipGroups membershipGroups;
        try {
            List<GeneratedCdt> membershipSecurityCdts = jsonConverter.convertJsonToSecurityCdts(membershipJson);
            // Only the first converted CDT is used and is cast to a membership filter. An empty
            // list or a different type throws here and is wrapped below.
            RecordRowLevelSecurityMembershipFilter membershipFilter = (RecordRowLevelSecurityMembershipFilter) membershipSecurityCdts.get(0);

            // A filter without config also means no group restriction.
            if (membershipFilter.getConfig() == null) {
                return Collections.emptyList();
            }

            GeneratedCdt membershipFilterConfig = configTypeResolver.convertTypedValueToCdt(membershipFilter.getConfig());
            membershipGroups = (RecordRowLevelSecurityMembershipGroups) membershipFilterConfig;
        } catch (Exception e) {
            LOG.error(String.format("Unable to parse record field level Policy JSON[fieldUuid=%s]: %s", recordSourceField.getUuid(),
                    membershipJson));
            throw new RecordSecurityConfigurationException(
                    String.format("There was an error converting record field level security json for fieldUuid[\"%s\"]",
                            recordSourceField.getUuid()), e);
        }

        return membershipGroups.getUuids();
    }

    private boolean isFieldSecurityEnabled(boolean isReplicaEnabled) {
        // Both conditions must hold: the replica flag comes from the record type and the toggle
        // from FeatureToggleClient.
        return isReplicaEnabled && featureToggleClient.isFeatureEnabled("ae.record-access-management.recordFieldSecurity");
    }
}
