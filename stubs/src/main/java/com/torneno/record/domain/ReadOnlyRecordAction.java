// Stand-in for the platform's record action of a record type.
package com.torneno.record.domain;

import com.torneno.record.ui.HasRecordUiSecurity;

public interface ReadOnlyRecordAction extends HasRecordUiSecurity {
}
