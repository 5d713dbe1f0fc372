/*
 * Converts security configs into designer DTOs in three forms: a list, one row-level config, or
 * one base config.
 */
package com.torneno.record.recordlevelsecurity;

import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.torneno.recordlevelsecurity.ReadOnlyRecordTypeBaseSecurity;
import com.torneno.type.cdt.DesignerDtoRecordRowLevelSecurityCfg;

import java.util.List;

public interface RecordSecurityCfgToDtoConverter {
  List<DesignerDtoRecordRowLevelSecurityCfg> convert(List<ReadOnlyRecordLevelSecurity> recordRowLevelSecurityCfgs);

  /**
   * A ReadOnlyRecordLevelSecurity argument matches both single overloads; Java picks this more
   * specific one.
   */
  DesignerDtoRecordRowLevelSecurityCfg convert(ReadOnlyRecordLevelSecurity recordLevelSecurityCfg);

  /**
   * Takes any base config, such as a record UI security config.
   */
  DesignerDtoRecordRowLevelSecurityCfg convert(ReadOnlyRecordTypeBaseSecurity recordUiSecurityCfg);
}
