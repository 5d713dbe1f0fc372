// Stand-in for the platform's record view of a record type.
package com.torneno.record.domain;

import com.torneno.record.ui.HasRecordUiSecurity;

public interface ReadOnlyDetailViewCfg extends HasRecordUiSecurity {
}
