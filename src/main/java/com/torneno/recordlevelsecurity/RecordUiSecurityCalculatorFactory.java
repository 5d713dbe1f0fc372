/*
 * Picks a UI security calculator by asking each injected calculator, in list order, whether it
 * supports the given security holder. The first one that does is returned, and null means none
 * matched. The list overload decides from its first element alone.
 */
package com.torneno.recordlevelsecurity;

import com.torneno.record.recordlevelsecurity.GuidedUiSecurityCalculatorFactory;
import com.torneno.record.recordlevelsecurity.service.GuidedUiSecurityCalculator;
import com.torneno.record.ui.HasRecordUiSecurity;

import java.util.List;

/**
 * Holds a list of calculators and returns the first one that supports the given record UI security.
 */
public class RecordUiSecurityCalculatorFactory implements GuidedUiSecurityCalculatorFactory {

    List<GuidedUiSecurityCalculator> calculators;

    public RecordUiSecurityCalculatorFactory(List<GuidedUiSecurityCalculator> calculators) {
        this.calculators = calculators;
    }

    @Override
    public GuidedUiSecurityCalculator getCalculator(HasRecordUiSecurity hasRecordUiSecurity) {
        return calculators.stream()
                .filter(calculator -> calculator.isSecurityTypeSupported(hasRecordUiSecurity))
                .findFirst().orElse(null);
    }

    @Override
    public <T extends HasRecordUiSecurity> GuidedUiSecurityCalculator getCalculator(List<T> hasRecordUiSecurityCollection) {
        // An empty list returns null without asking any calculator, and later elements never
        // affect the choice.
        if (!hasRecordUiSecurityCollection.isEmpty()) {
            return getCalculator(hasRecordUiSecurityCollection.get(0));
        }
        return null;
    }
}
