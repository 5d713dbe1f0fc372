// Stand-in for the platform's record type lookup, resolver and resolver factory: the record types put
// into it, by uuid.
package com.torneno.standin;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInRecordTypeLookup implements ReplicatedRecordTypeLookup, SupportsReplicatedRecordTypeResolver,
    SupportsReplicatedRecordTypeResolverFactory {
  private final Map<String, SupportsReadOnlyReplicatedRecordType> recordTypes = new ConcurrentHashMap<>();

  public void put(SupportsReadOnlyReplicatedRecordType recordType) {
    recordTypes.put(recordType.getUuid(), recordType);
  }

  @Override
  public SupportsReadOnlyReplicatedRecordType getByUuid_readOnly(String uuid) throws ObjectNotFoundException {
    SupportsReadOnlyReplicatedRecordType recordType = recordTypes.get(uuid);
    if (recordType == null) {
      throw new ObjectNotFoundException("No record type with uuid " + uuid);
    }
    return recordType;
  }

  @Override
  public SupportsReadOnlyReplicatedRecordType getResolvedRecordTypeDefinition(String recordTypeUuid)
      throws ObjectNotFoundException {
    return getByUuid_readOnly(recordTypeUuid);
  }

  @Override
  public SupportsReplicatedRecordTypeResolver get() {
    return this;
  }
}
