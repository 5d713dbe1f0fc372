// Stand-in for the platform's lookup of record type definitions by uuid.
package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

public interface ReplicatedRecordTypeLookup {
  SupportsReadOnlyReplicatedRecordType getByUuid_readOnly(String uuid)
      throws InsufficientPrivilegesException, ObjectNotFoundException;
}
