// Stand-in for the platform's help-text suffix that names a metric's full former name.
package com.torneno.monitoring.prometheus.common;

public final class OldMetricsHandlerUtil {
  private OldMetricsHandlerUtil() {
  }

  public static String provideRenameSuffix(String namespace, String subsystem, String name) {
    return String.format(" (formerly %s_%s_%s)", namespace, subsystem, name);
  }
}
