// Stand-in for the platform's categories of custom field expression checks.
package com.torneno.record.customfields.validation;

public enum CustomFieldValidationCategory {
  DISALLOWED
}
