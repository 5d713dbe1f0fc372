// Stand-in for the platform's factory of record type resolvers.
package com.torneno.record.domain.resolve;

public interface SupportsReplicatedRecordTypeResolverFactory {
  SupportsReplicatedRecordTypeResolver get();
}
