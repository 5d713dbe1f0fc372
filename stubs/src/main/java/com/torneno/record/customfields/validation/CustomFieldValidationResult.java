// Stand-in for the platform's result of a custom field expression check.
package com.torneno.record.customfields.validation;

public record CustomFieldValidationResult(boolean isValid) {
}
