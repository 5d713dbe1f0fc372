/*
 * Builds a filter that makes rows of the base record type take their security from a related
 * record type. convert() resolves the configured relationship UUID to relationship info on the
 * base type and asks the related-record service for a join from the base type to the target type.
 * It wraps that join in a SecureBy filter and passes it to the membership builder, which combines
 * it with data criteria. Relationship lookup failures are rethrown as runtime exceptions.
 */
package com.torneno.recordlevelsecurity.config;

import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.query.Query.Filter;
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

public class MembershipInheritRelationshipConfig extends BaseSecurityConfig<Filter> {
  private final RelationshipServiceFactory relationshipServiceFactory;
  private final SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition;
  private final String relationshipUuid;
  private final AdsRelatedRecordService adsRelatedRecordService;
  private final RecordSecurityMembershipBuilder dataAndMembershipCombiner;

  public MembershipInheritRelationshipConfig(final RecordRowLevelSecurityMembershipInheritRelationship inheritRelationship,
                                             final SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
                                             RelationshipServiceFactory relationshipServiceFactory,
                                             AdsRelatedRecordService adsRelatedRecordService,
                                             RecordSecurityMembershipBuilder dataAndMembershipCombiner) {
    // Only the first UUID of the configured list is kept. An empty list leaves the field null, and
    // convert() rejects that case, not the constructor.
    this.relationshipUuid = inheritRelationship.getRelationshipUuid().stream().findFirst().orElse(null);
    this.baseRecordTypeDefinition = baseRecordTypeDefinition;
    this.relationshipServiceFactory = relationshipServiceFactory;
    this.adsRelatedRecordService = adsRelatedRecordService;
    this.dataAndMembershipCombiner = dataAndMembershipCombiner;
  }

  @Override
  public Filter convert() {
    if (relationshipUuid == null) {
      throw new RecordSecurityRuntimeException("Relationship uuid is null in security configuration");
    }
    final RecordRelationshipInfo recordRelationshipInfo;
    try {
      // A one-element path is passed, so entry 0 of the returned info path describes that single
      // relationship. The factory's get() is called again on every convert().
      recordRelationshipInfo = relationshipServiceFactory.get().getRelationshipInfoPath(
        Collections.singletonList(relationshipUuid), baseRecordTypeDefinition).get(0);
    } catch (InvalidTargetRecordTypeException|InvalidRelationshipException e) {
      // The two checked relationship exceptions are wrapped with the UUID in the message, so
      // callers of convert() do not have to declare them.
      throw new SecurityExternalDependencyRuntimeException(String.format(
        "Invalid relationship or invalid target record type for relationship %s", relationshipUuid), e);
    }
    final SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition = recordRelationshipInfo.getTargetRecordType();
    final ReadOnlyRecordRelationship recordRelationship = recordRelationshipInfo.getRecordRelationship();
    final Query.Join join = adsRelatedRecordService.createJoin(baseRecordTypeDefinition, targetRecordTypeDefinition, recordRelationship, null);
    // The join itself is the security condition: SecureBy.using turns it into a Filter that the
    // builder accepts.
    return dataAndMembershipCombiner.buildFromFilterWithDataCriteria(Query.SecureBy.using(join));
  }
}
