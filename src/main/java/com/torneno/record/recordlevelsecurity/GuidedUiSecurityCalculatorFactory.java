package com.torneno.record.recordlevelsecurity;

import com.torneno.record.recordlevelsecurity.service.GuidedUiSecurityCalculator;
import com.torneno.record.ui.HasRecordUiSecurity;

import java.util.List;

/**
 * Picks the guided UI security calculator for a kind of record UI item; null when none supports it.
 */
public interface GuidedUiSecurityCalculatorFactory {
  /**
   * Callers must handle null, since an item of an unsupported security type gets no calculator.
   */
  GuidedUiSecurityCalculator getCalculator(HasRecordUiSecurity hasRecordUiSecurity);

  <T extends HasRecordUiSecurity> GuidedUiSecurityCalculator getCalculator(List<T> hasRecordUiSecurityCollection);
}
