/*
 * Converts a list of read-only row-level security configs into designer DTOs; only the list form
 * is declared.
 */
package com.torneno.record.recordlevelsecurity;

import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.torneno.type.cdt.DesignerDtoRecordRowLevelSecurityCfg;

import java.util.List;

public interface RecordLevelSecurityCfgToDtoConverter {
  List<DesignerDtoRecordRowLevelSecurityCfg> convert(List<ReadOnlyRecordLevelSecurity> recordRowLevelSecurityCfgs);
}
