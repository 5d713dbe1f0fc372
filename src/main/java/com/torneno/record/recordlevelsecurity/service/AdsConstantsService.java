/*
 * Writes, reads, updates and deletes row-level security constants; every write, update and delete
 * declares RlsExternalDependencyException on data-service failure.
 */
package com.torneno.record.recordlevelsecurity.service;

import com.torneno.record.recordlevelsecurity.RlsConstant;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencyException;

import java.util.Collection;
import java.util.List;

/**
 * Stores the constants of row-level security rules in the data service's constants table.
 */
public interface AdsConstantsService {
  void writeConstants(List<RlsConstant> constants) throws RlsExternalDependencyException;

  /**
   * Reads by uuid; declares no checked exception, unlike every other method here.
   */
  List<RlsConstant> getConstants(Collection<String> constantUuids);

  void updateConstantValues(List<RlsConstant> constantsToUpdate) throws RlsExternalDependencyException;

  /**
   * Three delete forms: by id, by uuid, or by whole constant.
   */
  void deleteConstantsById(Collection<Long> constantIds) throws RlsExternalDependencyException;

  void deleteConstantsByUuid(Collection<String> constantUuids) throws RlsExternalDependencyException;

  void deleteConstants(Collection<RlsConstant> constants) throws RlsExternalDependencyException;
}
