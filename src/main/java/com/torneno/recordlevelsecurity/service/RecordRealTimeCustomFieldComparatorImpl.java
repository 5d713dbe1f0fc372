/*
 * Compares the real-time custom fields in two record field lists, field by field, by custom field
 * expression. The equivalence check runs the one-way difference method in both directions and
 * treats the lists as equivalent only when both differences are empty.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.record.service.RecordRealTimeCustomFieldComparator;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

public class RecordRealTimeCustomFieldComparatorImpl implements RecordRealTimeCustomFieldComparator {

  @Override
  public boolean areRealTimeCustomFieldsEquivalent(ImmutableList<ReadOnlyRecordSourceField> newRecordFields,
                                            ImmutableList<ReadOnlyRecordSourceField> previousRecordFields) {
    // Same reference, including both null, counts as equivalent.
    if (newRecordFields == previousRecordFields) {
      return true;
    }

    if (newRecordFields == null || previousRecordFields == null) {
      return false;
    }

    // If the number of fields are different we can early return
    if (newRecordFields.size() != previousRecordFields.size()) {
      // The size covers every field, not just real-time custom ones. A change in the count of
      // ordinary fields therefore also makes the lists non-equivalent.
      return false;
    }

    // Identify and filter all fields that have custom fields between the two lists
    return getNonEquivalentRealTimeCustomFields(newRecordFields, previousRecordFields).isEmpty()
        && getNonEquivalentRealTimeCustomFields(previousRecordFields, newRecordFields).isEmpty();
  }

  @Override
  public <T extends ReadOnlyRecordSourceField> List<T> getNonEquivalentRealTimeCustomFields (List<T> newRecordFields,
                                                                                                   List<T> previousRecordFields) {
    // Returns the previous real-time custom fields whose expression matches no new one. For
    // example, new [A: x] against previous [C: x, D: y] gives [D].
    List<T> newRealTimeCustomFields = newRecordFields.stream()
      .filter(ReadOnlyRecordSourceField::getIsQueryTimeCustomField)
      .collect(Collectors.toList());

    // Without previous fields, every new real time custom field counts as non-equivalent.
    if (previousRecordFields == null || previousRecordFields.isEmpty()) {
      // Without previous fields, every new real-time custom field counts as non-equivalent.
      return newRealTimeCustomFields;
    }

    // Fields are matched only by hasSameCustomFieldExpr, called on the old field with each new
    // field in turn. Fields that are not real-time custom fields are ignored on both sides.
    return previousRecordFields.stream()
      .filter(ReadOnlyRecordSourceField::getIsQueryTimeCustomField)
      .filter(oldRecordTypeRtcf -> newRealTimeCustomFields.stream().noneMatch(oldRecordTypeRtcf::hasSameCustomFieldExpr))
      .collect(Collectors.toList());
  }

}
