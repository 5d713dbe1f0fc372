package com.torneno.record.recordlevelsecurity;

import com.appian.data.client.AdsException;

/**
 * A failure of the data service while storing the constants that row-level security depends on.
 */
public class RlsExternalDependencyException extends Exception {
  /**
   * Keeps the data service's AdsException as the cause, so its details survive.
   */
  public RlsExternalDependencyException(String message, AdsException cause) {
    super(message, cause);
  }
}
