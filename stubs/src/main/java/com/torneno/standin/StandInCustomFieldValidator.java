// Stand-in for the platform's custom field expression checks: an expression is invalid for the
// DISALLOWED category when it calls one of the functions named disallowed, written "name(".
package com.torneno.standin;

import com.torneno.record.customfields.validation.CustomFieldValidationCategory;
import com.torneno.record.customfields.validation.CustomFieldValidationResult;
import com.torneno.record.customfields.validation.CustomFieldValidator;

import java.util.Set;

public class StandInCustomFieldValidator implements CustomFieldValidator {
  private final Set<String> disallowedFunctions;

  public StandInCustomFieldValidator(Set<String> disallowedFunctions) {
    this.disallowedFunctions = disallowedFunctions;
  }

  @Override
  public CustomFieldValidationResult validateExpression(String expression, String calculationType, String templateType,
      String fieldUuid, Set<String> allowedFieldUuids, Set<String> allowedRelationshipUuids,
      CustomFieldValidationCategory category, boolean allowRelatedFields, boolean forSecurity) {
    boolean valid = category != CustomFieldValidationCategory.DISALLOWED || expression == null
        || disallowedFunctions.stream().noneMatch(function -> expression.contains(function + "("));
    return new CustomFieldValidationResult(valid);
  }
}
