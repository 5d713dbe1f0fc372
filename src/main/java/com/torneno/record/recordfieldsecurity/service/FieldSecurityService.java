/*
 * Declares two visibility checks for the logged-in user: one by record type uuid and query info,
 * one in bulk.
 */
package com.torneno.record.recordfieldsecurity.service;

import com.torneno.core.data.RecordField;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;

import java.util.List;

/**
 * Tells whether the logged-in user may see record fields.
 */
public interface FieldSecurityService {
  /**
   * Declares that it can throw when privileges are lacking or the object is not found.
   */
  boolean isFieldVisibleForLoggedInUser(String recordTypeUuid, String queryInfo)
      throws InsufficientPrivilegesException, ObjectNotFoundException;

  /**
   * Bulk form over an array of record fields, with no checked exceptions.
   */
  List<Boolean> areFieldsVisibleForLoggedInUser(RecordField[] recordFields);
}
