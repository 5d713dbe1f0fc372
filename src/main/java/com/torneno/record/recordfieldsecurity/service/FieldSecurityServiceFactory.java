package com.torneno.record.recordfieldsecurity.service;

/**
 * Hands out field security services.
 */
public interface FieldSecurityServiceFactory {
  /** A service that also hides a query-time custom field when a field it derives from is hidden. */
  FieldSecurityService getWithPrecedentQtcfValidation(boolean overrideRecordFieldSecurity);

  /**
   * Takes no override flag, so field security can't be switched off here.
   */
  FieldSecurityService getWithDataStewardPrivilegeChecker();
}
