// Stand-in for the platform's record type definition: a uuid and name with the parts the component reads.
package com.torneno.standin;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class StandInRecordType implements SupportsReadOnlyReplicatedRecordType {
  private final String uuid;
  private final String name;
  private final List<ReadOnlyRecordLevelSecurity> securityCfgs = new ArrayList<>();

  public StandInRecordType(String uuid, String name) {
    this.uuid = uuid;
    this.name = name;
  }

  public StandInRecordType withSecurityCfg(ReadOnlyRecordLevelSecurity securityCfg) {
    securityCfgs.add(securityCfg);
    return this;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  @Override
  public ImmutableList<ReadOnlyRecordLevelSecurity> getRecordLevelSecurityCfgsReadOnly() {
    return ImmutableList.copyOf(securityCfgs);
  }
}
