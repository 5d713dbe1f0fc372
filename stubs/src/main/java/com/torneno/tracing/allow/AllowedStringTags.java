// Stand-in for the platform's names of string tags allowed on tracing spans.
package com.torneno.tracing.allow;

public enum AllowedStringTags {
  recordActionBindingType, recordActionStoredForm, recordTypeUuid, recordFieldQueryInfo, recordInstanceId
}
