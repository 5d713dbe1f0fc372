/*
 * Decides field visibility purely on group membership. isRecordSourceFieldVisible tags the trace
 * span with the record type and field UUIDs, then delegates to the inherited
 * isUserInGroupsForField. It adds no extra handling for query-time custom fields.
 */
package com.torneno.recordfieldsecurity.service;

import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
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
 * Variant of {@link FieldSecurityService} that checks only the field's group membership.
 */
public class RecordFieldSecurityService extends AbstractFieldSecurityService{

    /**
     * Passes every dependency unchanged to the abstract base, which holds all shared state.
     */
    public RecordFieldSecurityService(UserGroupRecordService userGroupRecordService,
            RecordSecurityToCdtConverter jsonConverter,
            RecordSecurityConfigTypeResolver configTypeResolver,
            FeatureToggleClient featureToggleClient,
            ReplicatedRecordTypeLookup recordTypeDefinitionService,
            RelationshipServiceFactory relationshipServiceFactory,
            SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory,
            SafeTracer tracer) {
        super(userGroupRecordService, jsonConverter, configTypeResolver, featureToggleClient,
                recordTypeDefinitionService, relationshipServiceFactory, recordTypeResolverFactory, tracer);
    }

    @Override
    protected boolean isRecordSourceFieldVisible(SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
            ReadOnlyRecordSourceField recordSourceField, boolean isRelatedRecordField) {
        // The span wraps only the membership check and is closed when the try block exits,
        // including on exception.
        try (CloseableSpan span = tracer.createDebugCloseableSpanIfParent(
                "RecordFieldSecurityService#isRecordSourceFieldVisible",
                TracingContext.RECORD_QUERY.getConfigName())) {
            tracer.setTag(AllowedStringTags.recordTypeUuid, baseRecordTypeDefinition.getUuid());
            tracer.setTag(AllowedStringTags.recordFieldQueryInfo, recordSourceField.getUuid());
            // The related flag is passed through so that a denial on a related field does not mark
            // base field security as enforced; a field with no groups returns true.
            return isUserInGroupsForField(recordSourceField,isRelatedRecordField);
        }
    }
}
