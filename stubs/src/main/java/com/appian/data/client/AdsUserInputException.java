// Stand-in for the data service's error for a request it rejects as bad input.
package com.appian.data.client;

public class AdsUserInputException extends AdsException {
  public AdsUserInputException(String code, String message) {
    super(code, message);
  }
}
