// Stand-in for the platform's record UI item (record view or record action) that can carry security.
package com.torneno.record.ui;

import com.torneno.core.expr.portable.cdt.RecordUiSecurityType;
import com.torneno.recordlevelsecurity.ReadOnlyRecordTypeBaseSecurity;

public interface HasRecordUiSecurity {
  String getUniqueIdentifier();

  ReadOnlyRecordTypeBaseSecurity getSecurityCfg();

  RecordUiSecurityType getRecordUiSecurityType();
}
