package com.torneno.recordlevelsecurity.service;

import com.torneno.recordlevelsecurity.exception.RecordSecurityConfigurationException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.GeneratedCdt;

/**
 * Turns a typed value of a row-level security config into the CDT of its datatype.
 */
public class RecordSecurityConfigTypeResolver {
  private final TypeService typeService;

  public RecordSecurityConfigTypeResolver(TypeService typeService) {
    this.typeService = typeService;
  }

  /**
   * A missing config, such as that of a membership filter that applies to all users, gives null.
   */
  public GeneratedCdt convertTypedValueToCdt(TypedValue config) {
    if (config == null) {
      return null;
    }
    // Candidates are tried in enum declaration order, and the first whose type id equals the
    // config's instance type builds the CDT. Each candidate's type is looked up again on every
    // call.
    for (RowLevelSecurityCdtClass cdtClass : RowLevelSecurityCdtClass.values()) {
      if (typeService.getTypeByQualifiedName(cdtClass.getQualifiedName()).getId().equals(config.getInstanceType())) {
        return cdtClass.newCdt(config, typeService);
      }
    }
    // An unknown type throws, while a null config gives null.
    throw new RecordSecurityConfigurationException(
        String.format("Type %s is not a row level security config type", config.getInstanceType()));
  }
}
