// Stand-in for the platform's unchecked error with an error code and its parameters.
package com.torneno.suiteapi.common.exceptions;

import java.util.Arrays;

public class AppianRuntimeException extends RuntimeException {
  private final ErrorCode errorCode;

  public AppianRuntimeException(ErrorCode errorCode, Object... params) {
    super(errorCode + " " + Arrays.toString(params));
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
