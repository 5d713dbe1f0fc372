// Stand-in for the platform's contract for comparing the query-time custom fields of two record type versions.
package com.torneno.record.service;

import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.google.common.collect.ImmutableList;

import java.util.List;

public interface RecordRealTimeCustomFieldComparator {
  boolean areRealTimeCustomFieldsEquivalent(ImmutableList<ReadOnlyRecordSourceField> newRecordFields,
      ImmutableList<ReadOnlyRecordSourceField> previousRecordFields);

  <T extends ReadOnlyRecordSourceField> List<T> getNonEquivalentRealTimeCustomFields(List<T> newRecordFields,
      List<T> previousRecordFields);
}
