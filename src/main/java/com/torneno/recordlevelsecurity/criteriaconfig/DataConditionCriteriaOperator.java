/*
 * Maps each data-condition operator text to the FilterOpLiteral builder that turns a target path
 * and a value into a Criteria. The texts "in" and "not in" each belong to two constants, one
 * case-sensitive and one case-insensitive. The text alone therefore cannot choose between them,
 * and DataConditionCriteriaOperatorFactory decides by field type. IS_NULL and NOT_NULL discard the
 * value.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.GenericQuery.GenericBuilder.FilterOpLiteral;
import com.torneno.record.recordlevelsecurity.config.AdsOperator;

import java.util.function.BiFunction;

public enum DataConditionCriteriaOperator implements AdsOperator<String, Criteria> {

  EQUALS("="
      , FilterOpLiteral::eq),
  NOT_EQUALS("<>"
      , FilterOpLiteral::notEquals),
  GREATER_THAN(">"
      , FilterOpLiteral::greaterThan),
  GREATER_THAN_EQUAL(">="
      , FilterOpLiteral::greaterThanOrEqual),
  LESS_THAN("<"
      , FilterOpLiteral::lessThan),
  LESS_THAN_EQUAL("<="
      , FilterOpLiteral::lessThanOrEqual),
  IN("in"
      , FilterOpLiteral::in),
  NOT_IN("not in"
      , FilterOpLiteral::notIn),
  CI_IN("in"
      , FilterOpLiteral::inIgnoringCase),
  CI_NOT_IN("not in"
      , FilterOpLiteral::notInIgnoringCase),
  IS_NULL("is null"
      , (target, value) -> FilterOpLiteral.isNull(target)),
  NOT_NULL("not null"
      , (target, value) -> FilterOpLiteral.notNull(target));

  private final String value;
  private final BiFunction<String, Object, Criteria> toFilter;

  DataConditionCriteriaOperator(String value, BiFunction<String, Object, Criteria> toFilter) {
    this.value = value;
    this.toFilter = toFilter;
  }

  public String getValue() {
    return this.value;
  }

  @Override
  public Criteria convert(String target, Object value) {
    return toFilter.apply(target, value);
  }
}
