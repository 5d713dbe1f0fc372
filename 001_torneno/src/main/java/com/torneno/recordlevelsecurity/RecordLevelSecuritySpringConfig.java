package com.torneno.recordlevelsecurity;

import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.record.recordlevelsecurity.DependencyTypeExtractor;
import com.torneno.record.recordlevelsecurity.RecordLevelSecurityCfgToDtoConverter;
import com.torneno.record.recordlevelsecurity.RecordSecurityCfgToDtoConverter;
import com.torneno.record.recordlevelsecurity.externaldependents.DependencyIxExtractor;
import com.torneno.record.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityBreadcrumbService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityConstantService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityGroupResolver;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityHasChangedCalculator;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ContextSpecificRunner;
import com.torneno.record.service.RecordRealTimeCustomFieldComparator;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.recordlevelsecurity.externaldependents.DependencyIxExtractorImpl;
import com.torneno.recordlevelsecurity.externaldependents.RecordSecurityExternalDependencyServiceImpl;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityBreadcrumbServiceImpl;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityCacheComparisonCalculator;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityComparator;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityComparatorImpl;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityDepthCalculator;
import com.torneno.recordlevelsecurity.service.RecordRealTimeCustomFieldComparatorImpl;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigTypeResolver;
import com.torneno.suiteapi.type.TypeService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates the services of the record security component from the platform's beans.
 */
@Configuration
public class RecordLevelSecuritySpringConfig {

  @Bean
  public RecordSecurityToCdtConverter recordSecurityToCdtConverter(TypeService typeService) {
    return new RecordSecurityToCdtConverter(typeService);
  }

  @Bean
  public RecordSecurityConfigTypeResolver recordSecurityConfigTypeResolver(TypeService typeService) {
    return new RecordSecurityConfigTypeResolver(typeService);
  }

  @Bean
  public RecordSecurityCfgToDtoConverter recordSecurityCfgToDtoConverter(TypeService typeService) {
    return new RecordSecurityCfgToDtoConverterImpl(typeService);
  }

  @Bean
  public RecordLevelSecurityCfgToDtoConverter recordLevelSecurityCfgToDtoConverter(TypeService typeService) {
    return new RecordLevelSecurityCfgToDtoConverterImpl(typeService);
  }

  @Bean
  public RecordLevelSecurityComparator recordLevelSecurityComparator() {
    return new RecordLevelSecurityComparatorImpl();
  }

  @Bean
  public RecordLevelSecurityHasChangedCalculator recordLevelSecurityHasChangedCalculator(
      ReplicatedRecordTypeLookup replicatedRecordTypeLookup, RecordLevelSecurityComparator recordLevelSecurityComparator) {
    return new RecordLevelSecurityCacheComparisonCalculator(replicatedRecordTypeLookup, recordLevelSecurityComparator);
  }

  @Bean
  public RecordRealTimeCustomFieldComparator recordRealTimeCustomFieldComparator() {
    return new RecordRealTimeCustomFieldComparatorImpl();
  }

  @Bean
  public RecordLevelSecurityDepthCalculator recordLevelSecurityDepthCalculator(
      RecordSecurityConfigTypeResolver recordSecurityConfigTypeResolver) {
    return new RecordLevelSecurityDepthCalculator(recordSecurityConfigTypeResolver);
  }

  @Bean
  public DependencyTypeExtractor dependencyTypeExtractor(ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
      RelationshipServiceFactory relationshipServiceFactory, RecordSecurityConfigTypeResolver configTypeResolver,
      RecordSecurityToCdtConverter recordSecurityToCdtConverter) {
    return new DependencyTypeExtractorImpl(replicatedRecordTypeLookup, relationshipServiceFactory, configTypeResolver,
        recordSecurityToCdtConverter);
  }

  @Bean
  public DependencyIxExtractor dependencyIxExtractor(ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
      RelationshipServiceFactory relationshipServiceFactory, RecordSecurityConfigTypeResolver configTypeResolver,
      RecordSecurityToCdtConverter recordSecurityToCdtConverter) {
    return new DependencyIxExtractorImpl(replicatedRecordTypeLookup, relationshipServiceFactory, configTypeResolver,
        recordSecurityToCdtConverter);
  }

  @Bean
  public RecordSecurityExternalDependencyService recordSecurityExternalDependencyService(
      DependencyTypeExtractor dependencyTypeExtractor, RecordLevelSecurityConstantService constantService,
      RecordLevelSecurityGroupResolver groupResolver, ContextSpecificRunner contextSpecificRunner) {
    return new RecordSecurityExternalDependencyServiceImpl(dependencyTypeExtractor, constantService, groupResolver,
        contextSpecificRunner);
  }

  @Bean
  public RecordLevelSecurityBreadcrumbService recordLevelSecurityBreadcrumbService() {
    return new RecordLevelSecurityBreadcrumbServiceImpl();
  }
}
