/*
 * Keeps the collaborators that every rule shares and passes them into a new builder on each make
 * call. Those collaborators are the membership-type config factory, the criteria config factory,
 * the filter service, the criteria normalizer and the function that joins criteria under a logical
 * operator. The builder also receives one rule's data criteria, record type, external dependencies
 * and record type resolver. Nothing is cached, so each call yields a separate builder, and the
 * factory's fields never change after construction.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.LogicalOperator;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.recordlevelsecurity.MembershipTypeRecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RecordSecurityConfigFactory;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;

import java.util.List;
import java.util.function.BiFunction;

/**
 * Makes the membership builder of one rule from the rule's data criteria and the shared collaborators.
 */
public class RecordSecurityMembershipBuilderFactory {
  private final MembershipTypeRecordSecurityConfigFactory membershipTypeRecordSecurityConfigFactory;
  private final RecordSecurityConfigFactory criteriaConfigFactory;
  private final AdsFilterService adsFilterService;
  private final CriteriaNormalizer criteriaNormalizer;
  /**
   * Maps an operator and a list of criteria to a single criteria, and is handed to each builder
   * unchanged.
   */
  private final BiFunction<LogicalOperator, List<Criteria>, Criteria> logicalOperationFunction;

  public RecordSecurityMembershipBuilderFactory(
      MembershipTypeRecordSecurityConfigFactory membershipTypeRecordSecurityConfigFactory,
      RecordSecurityConfigFactory criteriaConfigFactory,
      AdsFilterService adsFilterService,
      CriteriaNormalizer criteriaNormalizer,
      BiFunction<LogicalOperator, List<Criteria>, Criteria> logicalOperationFunction) {
    this.membershipTypeRecordSecurityConfigFactory = membershipTypeRecordSecurityConfigFactory;
    this.criteriaConfigFactory = criteriaConfigFactory;
    this.adsFilterService = adsFilterService;
    this.criteriaNormalizer = criteriaNormalizer;
    this.logicalOperationFunction = logicalOperationFunction;
  }

  /**
   * Passes the per-rule arguments first, in the order received, followed by the stored
   * collaborators in field order.
   */
  public RecordSecurityMembershipBuilder make(Criteria dataFilterCriteria,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition, RlsExternalDependencies dependencies,
      SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    return new RecordSecurityMembershipBuilderImpl(dataFilterCriteria, recordTypeDefinition, dependencies,
        recordTypeResolver, membershipTypeRecordSecurityConfigFactory, criteriaConfigFactory, adsFilterService,
        criteriaNormalizer, logicalOperationFunction);
  }
}
