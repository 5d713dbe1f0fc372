/*
 * Builds a security filter that lets a record inherit access through a relationship to another
 * record type. The first relationship UUID in the setting is resolved against the base record type
 * into relationship info. A join between the base and target record types is built from that info,
 * wrapped as a secure-by filter, and merged with the data criteria by the membership builder. A
 * missing or invalid relationship surfaces as a runtime exception from convert.
 */
package com.torneno.recordlevelsecurity.config;

import com.appian.data.client.Query;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.service.AdsRelatedRecordService;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.recordlevelsecurity.SecurityExternalDependencyRuntimeException;
import com.torneno.recordlevelsecurity.exception.RecordSecurityRuntimeException;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipInheritRelationship;

import java.util.Collections;

public class MembershipInheritRelationshipConfig extends BaseSecurityConfig<Query.Filter> {

    private final String relationshipUuid;
    private final SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition;
    private final RelationshipServiceFactory relationshipServiceFactory;
    private final AdsRelatedRecordService adsRelatedRecordService;
    private final RecordSecurityMembershipBuilder dataAndMembershipCombiner;

    public MembershipInheritRelationshipConfig(
            RecordRowLevelSecurityMembershipInheritRelationship inheritRelationship,
            SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
            RelationshipServiceFactory relationshipServiceFactory,
            AdsRelatedRecordService adsRelatedRecordService,
            RecordSecurityMembershipBuilder dataAndMembershipCombiner) {
        // Only the first UUID in the list is kept; an empty list leaves the field null, which
        // convert rejects.
        this.relationshipUuid = inheritRelationship.getRelationshipUuid().stream().findFirst().orElse(null);
        this.baseRecordTypeDefinition = baseRecordTypeDefinition;
        this.relationshipServiceFactory = relationshipServiceFactory;
        this.adsRelatedRecordService = adsRelatedRecordService;
        this.dataAndMembershipCombiner = dataAndMembershipCombiner;
    }

    @Override
    public Query.Filter convert() {
        if (relationshipUuid == null) {
            throw new RecordSecurityRuntimeException("Relationship uuid is null in security configuration");
        }
        RecordRelationshipInfo recordRelationshipInfo;
        try {
            // A one-element path is requested, so the first entry of the returned list holds this
            // relationship's info.
            recordRelationshipInfo = relationshipServiceFactory.get().getRelationshipInfoPath(
                    Collections.singletonList(relationshipUuid),
                    baseRecordTypeDefinition
            ).get(0);
        } catch (InvalidTargetRecordTypeException | InvalidRelationshipException exception) {
            // The checked relationship errors are rethrown unchecked, with the UUID in the message
            // so the failing configuration can be traced.
            throw new SecurityExternalDependencyRuntimeException(
                    String.format("Invalid relationship or invalid target record type for relationship %s",
                    relationshipUuid), exception);
        }

        SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition = recordRelationshipInfo.getTargetRecordType();
        ReadOnlyRecordRelationship recordRelationship = recordRelationshipInfo.getRecordRelationship();
        Query.Join join = adsRelatedRecordService.createJoin(baseRecordTypeDefinition, targetRecordTypeDefinition, recordRelationship, null);

        // The join becomes the membership filter itself, and the builder adds the data criteria
        // around it.
        return dataAndMembershipCombiner.buildFromFilterWithDataCriteria(Query.SecureBy.using(join));
    }
}
