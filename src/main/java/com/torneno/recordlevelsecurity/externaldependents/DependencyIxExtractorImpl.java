package com.torneno.recordlevelsecurity.externaldependents;

import com.torneno.common.securityconfig.RecordSecurityToCdtConverter;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.Dependency;
import com.torneno.record.recordlevelsecurity.DependencyLocation;
import com.torneno.record.recordlevelsecurity.DependencyType;
import com.torneno.record.recordlevelsecurity.externaldependents.DependencyIxExtractor;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.recordlevelsecurity.AbstractDependencyExtractor;
import com.torneno.recordlevelsecurity.exception.RecordSecurityRuntimeException;
import com.torneno.recordlevelsecurity.service.RecordSecurityConfigTypeResolver;
import com.torneno.type.cdt.GeneratedCdt;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Used to extract any external dependencies from a data filter JSON string. {@link Dependency}
 * objects are added to a map which contains dependencies grouped by location.
 */
public class DependencyIxExtractorImpl extends AbstractDependencyExtractor implements DependencyIxExtractor {

  /**
   * Returned from getLogger so the shared extractor logic logs under this class.
   */
  private static final Logger LOG = Logger.getLogger(DependencyIxExtractorImpl.class);

  private final RecordSecurityToCdtConverter jsonConverter;

  public DependencyIxExtractorImpl(ReplicatedRecordTypeLookup recordTypeDefinitionService,
                                   RelationshipServiceFactory relationshipServiceFactory,
                                   RecordSecurityConfigTypeResolver configTypeResolver,
                                   RecordSecurityToCdtConverter jsonConverter) {
    this.recordTypeDefinitionService = recordTypeDefinitionService;
    this.relationshipServiceFactory = relationshipServiceFactory;
    this.configTypeResolver = configTypeResolver;
    this.jsonConverter = jsonConverter;
  }

  /**
   * @param dataOrMembershipFilterJson   JSON that is converted into security {@link GeneratedCdt CDTs}
   * @param recordTypeUuid        UUID of the record type the filter is at
   * @param dependencyTypesToExtract Types of dependencies that will be included in the output {@link Map}
   * @param recordTypeResolver    {@link SupportsReplicatedRecordTypeResolver} for the Record Type we're resolving this for
   * @return {@link Map} of {@link DependencyLocation} to {@link Dependency} containing all
   * external dependencies referenced by the filters in the given JSON
   */
  public Map<DependencyLocation, Collection<Dependency>> extract(String dataOrMembershipFilterJson,
                                                                 String recordTypeUuid,
                                                                 List<DependencyType> dependencyTypesToExtract,
                                                                 SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    // A fresh mutable map is returned even for null or empty JSON, so callers can add to it.
    Map<DependencyLocation, Collection<Dependency>> dependencies = new HashMap<>();
    if (Strings.isNullOrEmpty(dataOrMembershipFilterJson)) {
      return dependencies;
    }
    List<GeneratedCdt> dataOrMembershipFilterCdts;
    try {
      // Any conversion failure, checked or runtime, is rethrown as a runtime error naming the
      // record type, so callers need not handle parse exceptions.
      dataOrMembershipFilterCdts = jsonConverter.convertJsonToSecurityCdts(dataOrMembershipFilterJson, recordTypeUuid);
    } catch (Exception e) {
      throw new RecordSecurityRuntimeException(String.format("The row level security for record type uuid %s contains invalid JSON", recordTypeUuid), e);
    }
    dataOrMembershipFilterCdts.forEach(cdt -> {
      // Extraction runs on every converted CDT; results are only filtered afterwards, so the cost
      // does not fall with fewer requested types.
      List<Dependency> externalDependencies = extractDependencies(cdt, recordTypeUuid, recordTypeResolver);
      externalDependencies.forEach(dependency -> {
        // Only dependencies whose location type is in the requested list are kept; an empty list
        // yields an empty map.
        if (dependencyTypesToExtract.contains(dependency.getLocation().getDependencyType())) {
          // Dependencies are grouped per location in a set, so the same dependency found in
          // several filters appears once, given its equals and hashCode.
          dependencies.computeIfAbsent(dependency.getLocation(), v -> Sets.newHashSet()).add(dependency);
        }
      });
    });

    return dependencies;
  }

  @Override
  protected Logger getLogger() {
    return LOG;
  }
}
