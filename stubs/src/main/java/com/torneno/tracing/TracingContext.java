// Stand-in for the platform's tracing configurations.
package com.torneno.tracing;

public enum TracingContext {
  RECORD_QUERY("recordQuery");

  private final String configName;

  TracingContext(String configName) {
    this.configName = configName;
  }

  public String getConfigName() {
    return configName;
  }
}
