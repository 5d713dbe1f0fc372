// Stand-in for the platform's read-only record type definition.
package com.torneno.record.domain;

import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public interface SupportsReadOnlyReplicatedRecordType {
  String getUuid();

  String getName();

  boolean getIsReplicaEnabled();

  List<ReadOnlyRecordSourceField> getRecordFieldsReadOnly();

  ImmutableList<ReadOnlyRecordLevelSecurity> getRecordLevelSecurityCfgsReadOnly();

  Optional<ReadOnlyRecordSourceField> getReadOnlyRecordFieldByUuid(String fieldUuid);

  ReadOnlyRecordSourceField getRecordIdSourceField();

  List<ReadOnlyDetailViewCfg> getDetailViewCfgsReadOnly();

  List<ReadOnlyRecordAction> getRelatedActionCfgsReadOnly();
}
