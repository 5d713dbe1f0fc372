// Stand-in for the platform's filter operators, each with the data service's operator text.
package com.torneno.common.query;

public enum FilterOperator {
  EQUALS("="), NOT_EQUALS("<>"), GREATER_THAN(">"), GREATER_THAN_OR_EQUAL(">="), LESS_THAN("<"),
  LESS_THAN_OR_EQUAL("<="), IN("in"), NOT_IN("not in"), IN_IGNORING_CASE("in ignoring case"),
  NOT_IN_IGNORING_CASE("not in ignoring case"), IS_NULL("is null"), NOT_NULL("not null");

  private final String symbol;

  FilterOperator(String symbol) {
    this.symbol = symbol;
  }

  public String getSymbol() {
    return symbol;
  }
}
