/*
 * Implements field security by reporting every field visible, without reading any input beyond the
 * array length.
 */
package com.torneno.record.recordfieldsecurity.service;

import com.torneno.core.data.RecordField;

import java.util.Collections;
import java.util.List;

/**
 * Field security that hides nothing.
 */
public class NoopFieldSecurityService implements FieldSecurityService {
  @Override
  public boolean isFieldVisibleForLoggedInUser(String recordTypeUuid, String queryInfo) {
    // Ignores both arguments, so even null uuid and query info give true.
    return true;
  }

  @Override
  public List<Boolean> areFieldsVisibleForLoggedInUser(RecordField[] recordFields) {
    // Immutable list of trues as long as the array, e.g. three fields give [true, true, true]; a
    // null array throws NullPointerException.
    return Collections.nCopies(recordFields.length, true);
  }
}
