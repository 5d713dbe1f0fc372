// Stand-in for the data service's error: unchecked, with the service's error code.
package com.appian.data.client;

public class AdsException extends RuntimeException {
  private final String code;

  public AdsException(String code, String message) {
    super(message);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
