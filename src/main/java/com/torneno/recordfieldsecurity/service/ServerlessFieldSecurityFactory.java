/*
 * Supplies field security services that do nothing: each of the four getters builds and returns a
 * new NoopFieldSecurityService, so every call gets a fresh instance. The override flag that two of
 * the getters take has no effect on the result.
 */
package com.torneno.recordfieldsecurity.service;

import com.torneno.record.recordfieldsecurity.service.FieldSecurityService;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.recordfieldsecurity.service.NoopFieldSecurityService;

public class ServerlessFieldSecurityFactory implements FieldSecurityServiceFactory {
  public FieldSecurityService get() {
    return new NoopFieldSecurityService();
  }

  public FieldSecurityService get(boolean overrideRecordFieldSecurity) {
    return new NoopFieldSecurityService();
  }

  @Override
  public FieldSecurityService getWithPrecedentQtcfValidation(boolean overrideRecordFieldSecurity) {
    return new NoopFieldSecurityService();
  }

  @Override
  public FieldSecurityService getWithDataStewardPrivilegeChecker() {
    return new NoopFieldSecurityService();
  }
}
