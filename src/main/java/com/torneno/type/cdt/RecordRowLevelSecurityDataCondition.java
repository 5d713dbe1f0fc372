/*
 * Read-only view of one data condition. The operator and target are read as plain strings and the
 * relationship path as a list of strings. The value is read as a nested condition-value CDT, built
 * from that datatype's name and constructor.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataConditionValueConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class RecordRowLevelSecurityDataCondition extends GeneratedCdt {
  public RecordRowLevelSecurityDataCondition(TypedValue typedValue, TypeService typeService) {
    super(typedValue, typeService);
  }

  public String getOperator() {
    return (String) getProperty("operator");
  }

  public RecordRowLevelSecurityDataConditionValue getValue() {
    return getCdt("value", RecordRowLevelSecurityDataConditionValueConstants.QNAME, RecordRowLevelSecurityDataConditionValue::new);
  }

  public List<String> getRelationshipPath() {
    return getList("relationshipPath");
  }

  public String getTarget() {
    return (String) getProperty("target");
  }
}
