// Stand-in for the data service's reference to a column by name.
package com.appian.data.client.api.query;

public record ColumnRef(String getName) {
  public static ColumnRef of(String name) {
    return new ColumnRef(name);
  }

  @Override
  public String toString() {
    return getName;
  }
}
