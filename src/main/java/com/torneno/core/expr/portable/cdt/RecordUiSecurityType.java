/*
 * Record UI security types; GUIDED is the only one defined.
 */
package com.torneno.core.expr.portable.cdt;

public enum RecordUiSecurityType {
  GUIDED
}
