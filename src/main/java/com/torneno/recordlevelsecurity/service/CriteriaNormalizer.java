package com.torneno.recordlevelsecurity.service;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.LogicalOperator;

import java.util.List;

/**
 * Groups criteria by the relationship data they reference.
 */
public interface CriteriaNormalizer {
  /**
   * Takes criteria joined by one logical operator and returns them grouped.
   */
  List<Criteria> normalize(List<Criteria> criteria, LogicalOperator logicalExpressionOperator);
}
