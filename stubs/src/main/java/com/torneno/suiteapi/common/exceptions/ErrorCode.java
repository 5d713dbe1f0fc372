// Stand-in for the platform's error codes.
package com.torneno.suiteapi.common.exceptions;

public enum ErrorCode {
  RECORD_CANNOT_RETRIEVE_DATA, RECORD_CANNOT_DISPLAY, RECORD_TYPE_RELATED_ACTION_NOT_FOUND, QUERY_VALIDATOR_INVALID_FIELD
}
