/*
 * Wires the record security component for Spring: each @Bean method builds one implementation from
 * beans the container passes in, and Spring injects the results into later bean methods by type.
 * Shared pieces flow down the graph: the TypeService-backed converter and config type resolver
 * feed the dependency extractors, config factories, calculators and field security factory; the
 * config converter feeds the runtime filter creator, which feeds the level security service and
 * the three guided calculators. Beans here are singletons by Spring's default, so every consumer
 * of a type gets the same instance. Method order does not matter, as Spring resolves dependencies,
 * but a cycle among these beans would fail startup.
 */
package com.torneno.recordlevelsecurity;

import com.appian.data.client.DataClient;
import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.actionsecurity.RecordActionBindingFactory;
import com.torneno.actionsecurity.RecordActionBindingFactoryImpl;
import com.torneno.common.query.CriteriaService;
import com.torneno.common.query.GenericQuery;
import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;
import com.torneno.expr.lor.records.RecordReferenceResolver;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.customfields.CustomFieldExpressionTreeToQueryConverter;
import com.torneno.record.customfields.validation.CustomFieldValidator;
import com.torneno.record.data.RecordQueryAdsExceptionTranslator;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.query.AdsQueryOptionsGenerator;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.query.service.AdsRelatedRecordService;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.recordlevelsecurity.DependencyTypeExtractor;
import com.torneno.record.recordlevelsecurity.GuidedUiSecurityCalculatorFactory;
import com.torneno.record.recordlevelsecurity.MembershipTypeRecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RecordLevelSecurityCfgToDtoConverter;
import com.torneno.record.recordlevelsecurity.RecordSecurityCfgToDtoConverter;
import com.torneno.record.recordlevelsecurity.RecordSecurityConfigConverter;
import com.torneno.record.recordlevelsecurity.RecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RecordSecurityRuntimeFilterCreator;
import com.torneno.record.recordlevelsecurity.externaldependents.DependencyIxExtractor;
import com.torneno.record.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyService;
import com.torneno.record.recordlevelsecurity.service.GuidedUiSecurityCalculator;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityBreadcrumbService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityConstantService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityGroupResolver;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityHasChangedCalculator;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityService;
import com.torneno.record.recordlevelsecurity.service.RecordRowLevelSecurityService;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ContextSpecificRunner;
import com.torneno.record.service.RecordRealTimeCustomFieldComparator;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.SyncedUserRecordService;
import com.torneno.record.service.UserGroupRecordService;
import com.torneno.recordfieldsecurity.service.RecordFieldSecurityServiceFactory;
import com.torneno.recordlevelsecurity.criteriaconfig.DataConditionCriteriaOperatorFactory;
import com.torneno.recordlevelsecurity.externaldependents.DependencyIxExtractorImpl;
import com.torneno.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyServiceImpl;
import com.torneno.recordlevelsecurity.service.ComplexSyncedRecordQueryOptionsGenerator;
import com.torneno.recordlevelsecurity.service.CriteriaNormalizer;
import com.torneno.recordlevelsecurity.service.CriteriaRecordSecurityConfigFactory;
import com.torneno.recordlevelsecurity.service.MembershipTypeRecordSecurityConfigFactoryImpl;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityBreadcrumbServiceImpl;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityCacheComparisonCalculator;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityComparator;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityComparatorImpl;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityCriteriaNormalizer;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityDepthCalculator;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityServiceImpl;
import com.torneno.recordlevelsecurity.service.RecordListActionGuidedSecurityCalculator;
import com.torneno.recordlevelsecurity.service.RecordRealTimeCustomFieldComparatorImpl;
import com.torneno.recordlevelsecurity.service.RecordRelatedActionGuidedSecurityCalculator;
import com.torneno.recordlevelsecurity.service.RecordRowLevelSecurityServiceImpl;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigConverterImpl;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigTypeResolver;
import com.torneno.recordlevelsecurity.service.RecordSecurityMembershipBuilderFactory;
import com.torneno.recordlevelsecurity.service.RecordViewGuidedSecurityCalculator;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tracing.SafeTracer;

import java.util.List;
import java.util.function.Function;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates the services of the record security component from the platform's beans.
 */
@Configuration
public class RecordLevelSecuritySpringConfig {

  /**
   * One converter instance, shared by both dependency extractors, the runtime filter creator, all
   * three guided calculators, the row-level security service and the field security factory.
   */
  @Bean
  public RecordSecurityToCdtConverter recordSecurityToCdtConverter(TypeService typeService) {
    return new RecordSecurityToCdtConverter(typeService);
  }

  /**
   * Shared by both dependency extractors, both config factories, the depth calculator, all three
   * guided calculators and the field security factory.
   */
  @Bean
  public RecordSecurityConfigTypeResolver recordSecurityConfigTypeResolver(TypeService typeService) {
    return new RecordSecurityConfigTypeResolver(typeService);
  }

  /**
   * Handles lists, single row-level configs and base configs; no bean here injects it.
   */
  @Bean
  public RecordSecurityCfgToDtoConverter recordSecurityCfgToDtoConverter(TypeService typeService) {
    return new RecordSecurityCfgToDtoConverterImpl(typeService);
  }

  /**
   * Declares only the list form; like the converter above, no bean here injects it.
   */
  @Bean
  public RecordLevelSecurityCfgToDtoConverter recordLevelSecurityCfgToDtoConverter(TypeService typeService) {
    return new RecordLevelSecurityCfgToDtoConverterImpl(typeService);
  }

  /**
   * Takes no arguments; the has-changed calculator below is its only consumer here.
   */
  @Bean
  public RecordLevelSecurityComparator recordLevelSecurityComparator() {
    return new RecordLevelSecurityComparatorImpl();
  }

  /**
   * Built from the replicated record type lookup and the comparator bean above; exposed under the
   * has-changed interface.
   */
  @Bean
  public RecordLevelSecurityHasChangedCalculator recordLevelSecurityHasChangedCalculator(
      ReplicatedRecordTypeLookup replicatedRecordTypeLookup, RecordLevelSecurityComparator recordLevelSecurityComparator) {
    return new RecordLevelSecurityCacheComparisonCalculator(replicatedRecordTypeLookup, recordLevelSecurityComparator);
  }

  /**
   * Takes no arguments, and no other bean method here asks for it.
   */
  @Bean
  public RecordRealTimeCustomFieldComparator recordRealTimeCustomFieldComparator() {
    return new RecordRealTimeCustomFieldComparatorImpl();
  }

  /**
   * Needs only the config type resolver; no bean method here asks for it.
   */
  @Bean
  public RecordLevelSecurityDepthCalculator recordLevelSecurityDepthCalculator(
      RecordSecurityConfigTypeResolver recordSecurityConfigTypeResolver) {
    return new RecordLevelSecurityDepthCalculator(recordSecurityConfigTypeResolver);
  }

  /**
   * Groups rule dependencies by dependency type; takes the same four collaborators, in the same
   * order, as the location extractor below.
   */
  @Bean
  public DependencyTypeExtractor dependencyTypeExtractor(ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
      RelationshipServiceFactory relationshipServiceFactory, RecordSecurityConfigTypeResolver configTypeResolver,
      RecordSecurityToCdtConverter recordSecurityToCdtConverter) {
    return new DependencyTypeExtractorImpl(replicatedRecordTypeLookup, relationshipServiceFactory, configTypeResolver,
        recordSecurityToCdtConverter);
  }

  /**
   * Groups a filter's dependencies by location instead; no bean method here injects it.
   */
  @Bean
  public DependencyIxExtractor dependencyIxExtractor(ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
      RelationshipServiceFactory relationshipServiceFactory, RecordSecurityConfigTypeResolver configTypeResolver,
      RecordSecurityToCdtConverter recordSecurityToCdtConverter) {
    return new DependencyIxExtractorImpl(replicatedRecordTypeLookup, relationshipServiceFactory, configTypeResolver,
        recordSecurityToCdtConverter);
  }

  /**
   * Uses the type extractor to find dependencies and the constant service and group resolver to
   * resolve them; Spring must supply those two beans for this method to run.
   */
  @Bean
  public RecordSecurityExternalDependencyService recordSecurityExternalDependencyService(
      DependencyTypeExtractor dependencyTypeExtractor, RecordLevelSecurityConstantService constantService,
      RecordLevelSecurityGroupResolver groupResolver, ContextSpecificRunner contextSpecificRunner) {
    return new RecordSecurityExternalDependencyServiceImpl(dependencyTypeExtractor, constantService, groupResolver,
        contextSpecificRunner);
  }

  /**
   * Takes no arguments and depends on no other bean.
   */
  @Bean
  public RecordLevelSecurityBreadcrumbService recordLevelSecurityBreadcrumbService() {
    return new RecordLevelSecurityBreadcrumbServiceImpl();
  }

  /**
   * The DataConditionCriteriaOperatorFactory is created inline, not injected, so this criteria
   * config factory holds its own instance.
   */
  @Bean
  public RecordSecurityConfigFactory recordSecurityConfigFactory(RecordSecurityConfigTypeResolver configTypeResolver,
      RelationshipServiceFactory relationshipServiceFactory, CustomFieldValidator customFieldValidator) {
    return new CriteriaRecordSecurityConfigFactory(configTypeResolver, relationshipServiceFactory,
        new DataConditionCriteriaOperatorFactory(), customFieldValidator);
  }

  /**
   * Builds membership configs; unlike the criteria factory, it also takes the related-record
   * service.
   */
  @Bean
  public MembershipTypeRecordSecurityConfigFactory membershipTypeRecordSecurityConfigFactory(
      RecordSecurityConfigTypeResolver configTypeResolver, RelationshipServiceFactory relationshipServiceFactory,
      AdsRelatedRecordService adsRelatedRecordService) {
    return new MembershipTypeRecordSecurityConfigFactoryImpl(configTypeResolver, relationshipServiceFactory,
        adsRelatedRecordService);
  }

  /**
   * The normalizer gets LogicalOp::operation as a function; the membership builder factory below
   * receives the same method reference, so both build logical operations the same way.
   */
  @Bean
  public CriteriaNormalizer criteriaNormalizer(CriteriaService criteriaService) {
    return new RecordLevelSecurityCriteriaNormalizer(criteriaService, GenericQuery.GenericBuilder.LogicalOp::operation);
  }

  /**
   * The membership builder factory is built inline, not a bean, and gets the same two config
   * factory beans as the converter, so both levels convert through one pair of factories.
   */
  @Bean
  public RecordSecurityConfigConverter recordSecurityConfigConverter(
      MembershipTypeRecordSecurityConfigFactory membershipConfigFactory, RecordSecurityConfigFactory criteriaConfigFactory,
      AdsFilterService adsFilterService, CriteriaNormalizer criteriaNormalizer) {
    return new RecordSecurityConfigConverterImpl(membershipConfigFactory, criteriaConfigFactory,
        new RecordSecurityMembershipBuilderFactory(membershipConfigFactory, criteriaConfigFactory, adsFilterService,
            criteriaNormalizer, GenericQuery.GenericBuilder.LogicalOp::operation));
  }

  /**
   * The constant service, dependency type extractor and group resolver let the creator resolve
   * rule dependencies itself before converting through the config converter.
   */
  @Bean
  public RecordSecurityRuntimeFilterCreator recordSecurityRuntimeFilterCreator(
      RecordSecurityToCdtConverter recordSecurityToCdtConverter, RecordSecurityConfigConverter securityConverter,
      ContextSpecificRunner contextSpecificRunner, RecordLevelSecurityConstantService constantService,
      DependencyTypeExtractor dependencyTypeExtractor, RecordLevelSecurityGroupResolver groupResolver,
      SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory) {
    return new RecordSecurityRuntimeFilterCreatorImpl(recordSecurityToCdtConverter, securityConverter,
        contextSpecificRunner, constantService, dependencyTypeExtractor, groupResolver, recordTypeResolverFactory);
  }

  /**
   * Exposed under its interface; the level security service below is its consumer here.
   */
  @Bean
  public AdsQueryOptionsGenerator adsQueryOptionsGenerator() {
    return new ComplexSyncedRecordQueryOptionsGenerator();
  }

  /**
   * Combines the data client with the runtime filter creator, context runner and query options
   * generator.
   */
  @Bean
  public RecordLevelSecurityService recordLevelSecurityService(DataClient dataClient,
      RecordSecurityRuntimeFilterCreator recordSecurityRuntimeFilterCreator, ContextSpecificRunner contextSpecificRunner,
      AdsQueryOptionsGenerator adsQueryOptionsGenerator) {
    return new RecordLevelSecurityServiceImpl(dataClient, recordSecurityRuntimeFilterCreator, contextSpecificRunner,
        adsQueryOptionsGenerator);
  }

  /**
   * Registered under its concrete type; takes nine arguments in the same order as the
   * related-action calculator below.
   */
  @Bean
  public RecordViewGuidedSecurityCalculator recordViewGuidedSecurityCalculator(SafeTracer safeTracer,
      DataClientSingletonSupplier dataClientSingletonSupplier, RecordSecurityRuntimeFilterCreator filterCreator,
      RecordSecurityExternalDependencyService externalDependencyService, RecordSecurityToCdtConverter cdtConverter,
      RecordQueryAdsExceptionTranslator adsExceptionTranslator, SyncedUserRecordService syncedUserRecordService,
      RecordSecurityConfigTypeResolver configTypeResolver, UserGroupRecordService groupService) {
    return new RecordViewGuidedSecurityCalculator(safeTracer, dataClientSingletonSupplier, filterCreator,
        externalDependencyService, cdtConverter, adsExceptionTranslator, syncedUserRecordService, configTypeResolver,
        groupService);
  }

  /**
   * Identical arguments to the view calculator above.
   */
  @Bean
  public RecordRelatedActionGuidedSecurityCalculator recordRelatedActionGuidedSecurityCalculator(SafeTracer safeTracer,
      DataClientSingletonSupplier dataClientSingletonSupplier, RecordSecurityRuntimeFilterCreator filterCreator,
      RecordSecurityExternalDependencyService externalDependencyService, RecordSecurityToCdtConverter cdtConverter,
      RecordQueryAdsExceptionTranslator adsExceptionTranslator, SyncedUserRecordService syncedUserRecordService,
      RecordSecurityConfigTypeResolver configTypeResolver, UserGroupRecordService groupService) {
    return new RecordRelatedActionGuidedSecurityCalculator(safeTracer, dataClientSingletonSupplier, filterCreator,
        externalDependencyService, cdtConverter, adsExceptionTranslator, syncedUserRecordService, configTypeResolver,
        groupService);
  }

  /**
   * Takes eight arguments, the same as the two calculators above without SyncedUserRecordService.
   */
  @Bean
  public RecordListActionGuidedSecurityCalculator recordListActionGuidedSecurityCalculator(SafeTracer safeTracer,
      DataClientSingletonSupplier dataClientSingletonSupplier, RecordSecurityRuntimeFilterCreator filterCreator,
      RecordSecurityExternalDependencyService externalDependencyService, RecordSecurityToCdtConverter cdtConverter,
      RecordQueryAdsExceptionTranslator adsExceptionTranslator, RecordSecurityConfigTypeResolver configTypeResolver,
      UserGroupRecordService groupService) {
    return new RecordListActionGuidedSecurityCalculator(safeTracer, dataClientSingletonSupplier, filterCreator,
        externalDependencyService, cdtConverter, adsExceptionTranslator, configTypeResolver, groupService);
  }

  /**
   * Spring fills this list with every bean in the container assignable to
   * GuidedUiSecurityCalculator, and the factory picks among them per UI item.
   */
  @Bean
  public GuidedUiSecurityCalculatorFactory guidedUiSecurityCalculatorFactory(List<GuidedUiSecurityCalculator> calculators) {
    return new RecordUiSecurityCalculatorFactory(calculators);
  }

  /**
   * Built from the external dependency service, the shared converter and the constant service.
   */
  @Bean
  public RecordRowLevelSecurityService recordRowLevelSecurityService(
      RecordSecurityExternalDependencyService externalDependencyService, RecordSecurityToCdtConverter cdtConverter,
      RecordLevelSecurityConstantService constantService) {
    return new RecordRowLevelSecurityServiceImpl(externalDependencyService, cdtConverter, constantService);
  }

  /**
   * Arguments follow the factory constructor's order; the replicated record type lookup becomes
   * the factory's recordTypeDefinitionService.
   */
  @Bean
  public FieldSecurityServiceFactory fieldSecurityServiceFactory(UserGroupRecordService userGroupRecordService,
      RecordSecurityToCdtConverter cdtConverter, RecordSecurityConfigTypeResolver configTypeResolver,
      FeatureToggleClient featureToggleClient, ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
      RelationshipServiceFactory relationshipServiceFactory,
      SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory,
      CustomFieldExpressionTreeToQueryConverter customFieldExpressionTreeToQueryConverter, SafeTracer safeTracer) {
    return new RecordFieldSecurityServiceFactory(userGroupRecordService, cdtConverter, configTypeResolver,
        featureToggleClient, replicatedRecordTypeLookup, relationshipServiceFactory, recordTypeResolverFactory,
        customFieldExpressionTreeToQueryConverter, safeTracer);
  }

  /**
   * The stored-form function must itself be a bean of type Function<String,
   * LiteralObjectReferenceType>; Spring matches it by that generic type.
   */
  @Bean
  public RecordActionBindingFactory recordActionBindingFactory(SafeTracer safeTracer,
      RecordReferenceResolver recordReferenceResolver,
      Function<String, LiteralObjectReferenceType> fromStoredFormFunction) {
    return new RecordActionBindingFactoryImpl(safeTracer, recordReferenceResolver, fromStoredFormFunction);
  }
}
