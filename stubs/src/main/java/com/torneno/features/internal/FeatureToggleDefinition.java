// Stand-in for the platform's definition of a feature toggle: its key and its default.
package com.torneno.features.internal;

public record FeatureToggleDefinition(String key, boolean enabledByDefault) {
}
