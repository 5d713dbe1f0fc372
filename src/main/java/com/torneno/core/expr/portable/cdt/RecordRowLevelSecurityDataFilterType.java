/*
 * Three data filter kinds; value() returns each constant's name unchanged, e.g. "DENY_ALL".
 */
package com.torneno.core.expr.portable.cdt;

public enum RecordRowLevelSecurityDataFilterType {
  ALLOW_ALL, ALLOW_WHEN, DENY_ALL;

  public String value() {
    return name();
  }
}
