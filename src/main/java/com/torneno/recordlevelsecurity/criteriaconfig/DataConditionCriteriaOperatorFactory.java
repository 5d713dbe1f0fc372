/*
 * Chooses a DataConditionCriteriaOperator from operator text, compared ignoring case, and the
 * target field type id. "in" and "not in" give the case-insensitive variant for a string type and
 * the plain one otherwise. Any other text is matched against the remaining constants' texts, which
 * are unique. Unknown or null text yields null, because equalsIgnoreCase(null) is false.
 */
package com.torneno.recordlevelsecurity.criteriaconfig;

import com.torneno.core.expr.portable.Type;

import java.util.Arrays;

public class DataConditionCriteriaOperatorFactory {
  public DataConditionCriteriaOperator get(String operatorString, Long targetType) {
    DataConditionCriteriaOperator operator;
    if (DataConditionCriteriaOperator.IN.getValue().equalsIgnoreCase(operatorString) && isStringType(targetType)) {
      operator = DataConditionCriteriaOperator.CI_IN;
    } else if (DataConditionCriteriaOperator.IN.getValue().equalsIgnoreCase(operatorString)) {
      operator = DataConditionCriteriaOperator.IN;
    } else if (DataConditionCriteriaOperator.NOT_IN.getValue().equalsIgnoreCase(operatorString) && isStringType(targetType)) {
      operator = DataConditionCriteriaOperator.CI_NOT_IN;
    } else if (DataConditionCriteriaOperator.NOT_IN.getValue().equalsIgnoreCase(operatorString)) {
      operator = DataConditionCriteriaOperator.NOT_IN;
    } else {
      operator = Arrays.stream(DataConditionCriteriaOperator.values()).filter(currOperator -> currOperator.getValue().equalsIgnoreCase(operatorString)).findAny().orElse(null);
    }
    return operator;
  }

  private boolean isStringType(Long type) {
    return Type.STRING.getTypeId().equals(type);
  }
}
