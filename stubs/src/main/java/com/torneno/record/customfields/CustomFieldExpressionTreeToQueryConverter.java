// Stand-in for the platform's conversion of a custom field's expression into a query selection.
package com.torneno.record.customfields;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.selection.QuerySelectionNode;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

public interface CustomFieldExpressionTreeToQueryConverter {
  QuerySelectionNode buildQuerySelectionNode(SupportsReadOnlyReplicatedRecordType recordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver, ReadOnlyRecordSourceField customField,
      boolean overrideRecordFieldSecurity);
}
