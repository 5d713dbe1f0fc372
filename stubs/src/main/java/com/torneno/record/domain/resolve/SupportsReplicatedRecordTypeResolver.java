// Stand-in for the platform's resolver of record type definitions by uuid.
package com.torneno.record.domain.resolve;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

public interface SupportsReplicatedRecordTypeResolver {
  SupportsReadOnlyReplicatedRecordType getResolvedRecordTypeDefinition(String recordTypeUuid)
      throws InsufficientPrivilegesException, ObjectNotFoundException;
}
