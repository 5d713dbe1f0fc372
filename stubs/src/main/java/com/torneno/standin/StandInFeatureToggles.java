// Stand-in for the platform's feature toggles: a toggle's value as set, its definition's default otherwise.
package com.torneno.standin;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInFeatureToggles implements FeatureToggleClient {
  private final List<FeatureToggleDefinition> definitions;
  private final Map<String, Boolean> values = new ConcurrentHashMap<>();

  public StandInFeatureToggles(List<FeatureToggleDefinition> definitions) {
    this.definitions = definitions;
  }

  public void set(String key, boolean enabled) {
    values.put(key, enabled);
  }

  @Override
  public boolean isFeatureEnabled(String key) {
    return values.getOrDefault(key, definitions.stream().anyMatch(d -> d.key().equals(key) && d.enabledByDefault()));
  }
}
