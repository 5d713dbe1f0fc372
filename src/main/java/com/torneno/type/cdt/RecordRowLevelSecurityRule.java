/*
 * The top-level row-level security rule, either read from a typed value or built empty through the
 * type-service constructor and then filled by setters. The uuid and active flag are plain
 * properties. The data filter and membership filter are read back as nested CDTs, built from their
 * datatype names and constructors. Their setters pass the given CDT objects to setProperty under
 * the same keys. isIsActive casts the property to Boolean, so check it for null before unboxing.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataFilterConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityRuleConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

public class RecordRowLevelSecurityRule extends GeneratedCdt {
  public RecordRowLevelSecurityRule(TypedValue typedValue, TypeService typeService) {
    super(typedValue, typeService);
  }

  public RecordRowLevelSecurityRule(TypeService typeService) {
    super(typeService, RecordRowLevelSecurityRuleConstants.QNAME);
  }

  public String getUuid() {
    return (String) getProperty("uuid");
  }

  public void setUuid(String uuid) {
    setProperty("uuid", uuid);
  }

  public Boolean isIsActive() {
    return (Boolean) getProperty("isActive");
  }

  public void setIsActive(Boolean isActive) {
    setProperty("isActive", isActive);
  }

  public RecordRowLevelSecurityDataFilter getDataFilter() {
    return getCdt("dataFilter", RecordRowLevelSecurityDataFilterConstants.QNAME, RecordRowLevelSecurityDataFilter::new);
  }

  public void setDataFilter(RecordRowLevelSecurityDataFilter dataFilter) {
    setProperty("dataFilter", dataFilter);
  }

  public RecordRowLevelSecurityMembershipFilter getMembershipFilter() {
    return getCdt("membershipFilter", RecordRowLevelSecurityMembershipFilterConstants.QNAME,
        RecordRowLevelSecurityMembershipFilter::new);
  }

  public void setMembershipFilter(RecordRowLevelSecurityMembershipFilter membershipFilter) {
    setProperty("membershipFilter", membershipFilter);
  }
}
