// Stand-in for the data service's values of the querying user, read when a query runs.
package com.appian.data.client.api.query;

public enum Context {
  USER, USERNAME, GROUPS;

  public static Context user() {
    return USER;
  }

  public static Context username() {
    return USERNAME;
  }

  public static Context groups() {
    return GROUPS;
  }
}
