// Stand-in for the platform's ids of its primitive types.
package com.torneno.type;

public final class AppianTypeLong {
  public static final Long INTEGER = 1L;
  public static final Long DOUBLE = 2L;
  public static final Long BOOLEAN = 3L;
  public static final Long STRING = 4L;
  public static final Long DATE = 5L;
  public static final Long TIMESTAMP = 6L;
  public static final Long USERNAME = 7L;
  public static final Long GROUP = 8L;
  public static final Long RECORD_FIELD = 9L;
  public static final Long PARSE_TREE = 10L;

  private AppianTypeLong() {
  }
}
