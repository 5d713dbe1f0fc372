// Stand-in for a record type's stored row-level security config.
package com.torneno.standin;

import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;

public record StandInRecordLevelSecurity(Long getId, String getUuid, String getDataFilter, String getMembershipFilter,
    Boolean getIsActive, Integer getOrderIdx) implements ReadOnlyRecordLevelSecurity {
}
