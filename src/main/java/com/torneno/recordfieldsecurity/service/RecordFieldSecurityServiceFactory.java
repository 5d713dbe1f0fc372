/*
 * Builds field security services from nine collaborators held in final fields and set once by the
 * constructor. Each getter call constructs a new service, so no service instance is shared between
 * callers or calls. The precedent-validation getter passes all nine collaborators, including the
 * custom field expression converter; the data steward getter passes the other eight. When the
 * caller overrides field security, the precedent-validation getter returns a
 * NoopFieldSecurityService and none of the collaborators are used.
 */
package com.torneno.recordfieldsecurity.service;

import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.customfields.CustomFieldExpressionTreeToQueryConverter;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityService;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.recordfieldsecurity.service.NoopFieldSecurityService;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.UserGroupRecordService;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigTypeResolver;
import com.torneno.tracing.SafeTracer;

/**
 * Hands out a new field security service for each use, since a service records whether it enforced
 * field security.
 */
public class RecordFieldSecurityServiceFactory implements FieldSecurityServiceFactory {
  /**
   * Every collaborator is handed unchanged to the services built; the factory itself keeps no
   * other state, so concurrent getter calls do not interfere.
   */
  private final UserGroupRecordService userGroupRecordService;
  private final RecordSecurityToCdtConverter jsonConverter;
  private final RecordSecurityConfigTypeResolver configTypeResolver;
  private final FeatureToggleClient featureToggleClient;
  private final ReplicatedRecordTypeLookup recordTypeDefinitionService;
  private final RelationshipServiceFactory relationshipServiceFactory;
  private final SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory;
  /**
   * Only the precedent-validation service receives this converter.
   */
  private final CustomFieldExpressionTreeToQueryConverter customFieldExpressionTreeToQueryConverter;
  private final SafeTracer tracer;

  /**
   * Stores each collaborator as given, with no null checks, so a null surfaces only when a built
   * service uses it.
   */
  public RecordFieldSecurityServiceFactory(UserGroupRecordService userGroupRecordService,
      RecordSecurityToCdtConverter jsonConverter, RecordSecurityConfigTypeResolver configTypeResolver,
      FeatureToggleClient featureToggleClient, ReplicatedRecordTypeLookup recordTypeDefinitionService,
      RelationshipServiceFactory relationshipServiceFactory,
      SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory,
      CustomFieldExpressionTreeToQueryConverter customFieldExpressionTreeToQueryConverter, SafeTracer tracer) {
    this.userGroupRecordService = userGroupRecordService;
    this.jsonConverter = jsonConverter;
    this.configTypeResolver = configTypeResolver;
    this.featureToggleClient = featureToggleClient;
    this.recordTypeDefinitionService = recordTypeDefinitionService;
    this.relationshipServiceFactory = relationshipServiceFactory;
    this.recordTypeResolverFactory = recordTypeResolverFactory;
    this.customFieldExpressionTreeToQueryConverter = customFieldExpressionTreeToQueryConverter;
    this.tracer = tracer;
  }

  /** Overriding field security gives a service that hides nothing. */
  @Override
  public FieldSecurityService getWithPrecedentQtcfValidation(boolean overrideRecordFieldSecurity) {
    // With override true, e.g. areFieldsVisibleForLoggedInUser over two fields then returns [true,
    // true] and no collaborator is touched.
    if (overrideRecordFieldSecurity) {
      return new NoopFieldSecurityService();
    }
    // Argument order must match this service's constructor: the custom field converter sits
    // between the record type resolver factory and the tracer.
    return new RecordFieldSecurityWithPrecedentQtcfService(userGroupRecordService, jsonConverter, configTypeResolver,
        featureToggleClient, recordTypeDefinitionService, relationshipServiceFactory, recordTypeResolverFactory,
        customFieldExpressionTreeToQueryConverter, tracer);
  }

  @Override
  public FieldSecurityService getWithDataStewardPrivilegeChecker() {
    // Eight arguments, the same order minus the custom field converter; the tracer still comes
    // last.
    return new RecordFieldSecurityService(userGroupRecordService, jsonConverter, configTypeResolver,
        featureToggleClient, recordTypeDefinitionService, relationshipServiceFactory, recordTypeResolverFactory, tracer);
  }
}
