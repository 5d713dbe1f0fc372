// Stand-in for the platform's feature toggles.
package com.torneno.features;

public interface FeatureToggleClient {
  boolean isFeatureEnabled(String key);
}
