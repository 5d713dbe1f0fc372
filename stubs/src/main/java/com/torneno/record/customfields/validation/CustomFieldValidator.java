// Stand-in for the platform's custom field expression checks.
package com.torneno.record.customfields.validation;

import java.util.Set;

public interface CustomFieldValidator {
  CustomFieldValidationResult validateExpression(String expression, String calculationType, String templateType,
      String fieldUuid, Set<String> allowedFieldUuids, Set<String> allowedRelationshipUuids,
      CustomFieldValidationCategory category, boolean allowRelatedFields, boolean forSecurity);
}
