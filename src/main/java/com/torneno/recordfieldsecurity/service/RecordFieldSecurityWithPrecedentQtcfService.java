/*
 * Decides field visibility on group membership first, then adds a check for query-time custom
 * fields. A custom field the user may see by group is still hidden when the query selection built
 * from its expression tree comes back as a NoopQuerySelection. Because the group check runs first
 * for every field, the converter is reached only for custom fields that pass it, including those
 * with no groups. Non-custom fields get the plain membership result, as in
 * RecordFieldSecurityService.
 */
package com.torneno.recordfieldsecurity.service;

import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.customfields.CustomFieldExpressionTreeToQueryConverter;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.query.selection.NoopQuerySelection;
import com.torneno.record.query.selection.QuerySelectionNode;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.UserGroupRecordService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigTypeResolver;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingContext;
import com.torneno.tracing.allow.AllowedStringTags;

/**
 * This variant of {@link FieldSecurityService} takes into consideration Query Time Custom Field (QTCF) precedent security.
 * If a user does not have access to a field that is part of a QTCF's precedent expression tree, the user will not be
 * able to access the QTCF.
 */
public class RecordFieldSecurityWithPrecedentQtcfService extends AbstractFieldSecurityService{
    /**
     * Builds the query selection for a custom field; only doesQtcfHaveSecuredPrecedentFields uses
     * it.
     */
    private final CustomFieldExpressionTreeToQueryConverter customFieldExpressionTreeToQueryConverter;

    public RecordFieldSecurityWithPrecedentQtcfService(UserGroupRecordService userGroupRecordService,
            RecordSecurityToCdtConverter jsonConverter,
            RecordSecurityConfigTypeResolver configTypeResolver,
            FeatureToggleClient featureToggleClient,
            ReplicatedRecordTypeLookup recordTypeDefinitionService,
            RelationshipServiceFactory relationshipServiceFactory,
            SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory,
            CustomFieldExpressionTreeToQueryConverter customFieldExpressionTreeToQueryConverter, SafeTracer tracer) {
        super(userGroupRecordService, jsonConverter, configTypeResolver, featureToggleClient,
                recordTypeDefinitionService, relationshipServiceFactory, recordTypeResolverFactory, tracer);
        this.customFieldExpressionTreeToQueryConverter = customFieldExpressionTreeToQueryConverter;
    }

    @Override
    protected boolean isRecordSourceFieldVisible(SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
            ReadOnlyRecordSourceField recordSourceField, boolean isRelatedRecordField) {
        try (CloseableSpan span = tracer.createDebugCloseableSpanIfParent(
                "RecordFieldSecurityWithPrecedentQtcfService#isRecordSourceFieldVisible",
                TracingContext.RECORD_QUERY.getConfigName())) {
            tracer.setTag(AllowedStringTags.recordTypeUuid, baseRecordTypeDefinition.getUuid());
            tracer.setTag(AllowedStringTags.recordFieldQueryInfo, recordSourceField.getUuid());

            // If user is not in group skip further QTCF logic
            boolean isUserInGroup = isUserInGroupsForField(recordSourceField, isRelatedRecordField);
            // Example: a group member viewing a custom field is visible only if the built node is
            // not a NoopQuerySelection. A non-member gets false without any selection being built.
            if (isUserInGroup && recordSourceField.getIsQueryTimeCustomField()) {
                // Check QTCF specific logic
                return !doesQtcfHaveSecuredPrecedentFields(baseRecordTypeDefinition, recordSourceField);
            }

            return isUserInGroup;
        }
    }

    private boolean doesQtcfHaveSecuredPrecedentFields(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
            ReadOnlyRecordSourceField customField) {
        // A record type resolver is fetched from the factory on each call.
        QuerySelectionNode node = customFieldExpressionTreeToQueryConverter.buildQuerySelectionNode(
                recordTypeDefinition, recordTypeResolverFactory.get(), customField, false);
        // A NoopQuerySelection is read as the custom field depending on secured precedent fields;
        // any other node means it is visible.
        return node instanceof NoopQuerySelection;
    }
}
