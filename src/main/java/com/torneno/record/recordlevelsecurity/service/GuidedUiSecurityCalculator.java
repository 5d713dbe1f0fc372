package com.torneno.record.recordlevelsecurity.service;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.ui.HasRecordUiSecurity;

import java.util.Collection;
import java.util.Map;

/**
 * Tells, per record UI item, whether the logged-in user may see it, by guided UI security.
 */
public interface GuidedUiSecurityCalculator {
  /** UI item identifier to visibility, for one record. */
  Map<String, Boolean> calculate(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      Collection<? extends HasRecordUiSecurity> uiConfigs, PortableTypedValue recordId);

  /** UI item identifier joined with "_" and the record id, to visibility. */
  Map<String, Boolean> bulkCalculate(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      Collection<? extends HasRecordUiSecurity> uiConfigs, Collection<PortableTypedValue> recordIds);

  /**
   * True when this calculator handles the item's kind of UI security.
   */
  boolean isSecurityTypeSupported(HasRecordUiSecurity hasRecordUiSecurity);
}
