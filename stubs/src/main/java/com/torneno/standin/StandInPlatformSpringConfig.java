// Stand-in for the platform's Spring beans that the security component is handed.
package com.torneno.standin;

import com.appian.data.client.DataClient;
import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.common.query.CriteriaService;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.record.data.RecordQueryAdsExceptionTranslator;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.recordlevelsecurity.service.AdsConstantsService;
import com.torneno.tracing.SafeTracer;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StandInPlatformSpringConfig {
  @Bean
  public StandInTypeService typeService() {
    return new StandInTypeService();
  }

  @Bean
  public StandInRecordTypeLookup replicatedRecordTypeLookup() {
    return new StandInRecordTypeLookup();
  }

  @Bean
  public CurrentUser currentUser() {
    return new CurrentUser();
  }

  @Bean
  public DataClient dataClient(CurrentUser currentUser) {
    DataClient dataClient = new DataClient(currentUser);
    dataClient.createTable(AdsSyncTableRefs.getConstantsTableRef(), "constant_uuid");
    return dataClient;
  }

  @Bean
  public DataClientSingletonSupplier dataClientSingletonSupplier(DataClient dataClient) {
    return new DataClientSingletonSupplier(dataClient);
  }

  @Bean
  public StandInContextSpecificRunner contextSpecificRunner(CurrentUser currentUser) {
    return new StandInContextSpecificRunner(currentUser);
  }

  @Bean
  public StandInRelationshipService relationshipService(StandInRecordTypeLookup recordTypes) {
    return new StandInRelationshipService(recordTypes);
  }

  @Bean
  public StandInConstantService recordLevelSecurityConstantService(AdsConstantsService adsConstantsService) {
    return new StandInConstantService(adsConstantsService);
  }

  @Bean
  public StandInGroups groups(CurrentUser currentUser) {
    return new StandInGroups(currentUser);
  }

  @Bean
  public CriteriaService criteriaService() {
    return new CriteriaService();
  }

  @Bean
  public StandInAdsQueries adsQueries() {
    return new StandInAdsQueries();
  }

  @Bean
  public StandInCustomFieldValidator customFieldValidator() {
    return new StandInCustomFieldValidator(Set.of("now", "today", "rand"));
  }

  @Bean
  public SafeTracer safeTracer() {
    return new SafeTracer();
  }

  @Bean
  public RecordQueryAdsExceptionTranslator recordQueryAdsExceptionTranslator() {
    return new RecordQueryAdsExceptionTranslator();
  }

  @Bean
  public StandInSyncedUsers syncedUserRecordService() {
    return new StandInSyncedUsers("users", "user-uuid", "username");
  }

  @Bean
  public StandInFeatureToggles featureToggleClient(List<FeatureToggleDefinition> definitions) {
    return new StandInFeatureToggles(definitions);
  }

  @Bean
  public StandInCustomFieldQueries customFieldExpressionTreeToQueryConverter(
      ObjectProvider<FieldSecurityServiceFactory> fieldSecurity) {
    return new StandInCustomFieldQueries(fieldSecurity);
  }

  @Bean
  public StandInRecordReferences recordReferences() {
    return new StandInRecordReferences();
  }
}
