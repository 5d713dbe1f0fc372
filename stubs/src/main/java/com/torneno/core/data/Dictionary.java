// Stand-in for the expression engine's dictionary: values by key, equal by content.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dictionary {
  private final Map<String, Value> values;

  private Dictionary(Map<String, Value> values) {
    this.values = values;
  }

  public static Builder builder() {
    return new Builder();
  }

  public boolean containsKey(String key) {
    return values.containsKey(key);
  }

  public Value get(String key) {
    return values.get(key);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Dictionary other && values.equals(other.values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return values.toString();
  }

  public static class Builder {
    private final Map<String, Value> values = new LinkedHashMap<>();

    public Builder put(String key, Value value) {
      values.put(key, value);
      return this;
    }

    public Dictionary build() {
      return new Dictionary(new LinkedHashMap<>(values));
    }
  }
}
