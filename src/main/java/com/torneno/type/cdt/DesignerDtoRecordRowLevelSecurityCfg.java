/*
 * Writable view over the designer form of a row-level security config. The type-service
 * constructor starts an empty value of the designer datatype, and each setter stores one property
 * under its key. The data and membership filters are held here as strings, unlike the rule CDT,
 * which holds them as nested CDTs.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.DesignerDtoRecordRowLevelSecurityCfgConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

public class DesignerDtoRecordRowLevelSecurityCfg extends GeneratedCdt {
  public DesignerDtoRecordRowLevelSecurityCfg(TypedValue typedValue, TypeService typeService) {
    super(typedValue, typeService);
  }

  public DesignerDtoRecordRowLevelSecurityCfg(TypeService typeService) {
    super(typeService, DesignerDtoRecordRowLevelSecurityCfgConstants.QNAME);
  }

  public void setId(Long id) {
    setProperty("id", id);
  }

  public void setUuid(String uuid) {
    setProperty("uuid", uuid);
  }

  public void setDataFilter(String dataFilter) {
    setProperty("dataFilter", dataFilter);
  }

  public void setMembershipFilter(String membershipFilter) {
    setProperty("membershipFilter", membershipFilter);
  }

  public void setIsActive(Boolean isActive) {
    setProperty("isActive", isActive);
  }

  public void setOrderIdx(Integer orderIdx) {
    setProperty("orderIdx", orderIdx);
  }
}
