/*
 * Pairs a uuid with its location in final fields, with equals and hashCode over both, so it works
 * as a set member or map key.
 */
package com.torneno.recordlevelsecurity;

import com.torneno.record.recordlevelsecurity.Dependency;
import com.torneno.record.recordlevelsecurity.DependencyLocation;

import java.util.Objects;

/**
 * A dependency of a row-level security rule; equal to another with the same uuid and location.
 */
public class DependencyImpl implements Dependency {
  private final String uuid;
  private final DependencyLocation location;

  public DependencyImpl(String uuid, DependencyLocation location) {
    this.uuid = uuid;
    this.location = location;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public DependencyLocation getLocation() {
    return location;
  }

  @Override
  public boolean equals(Object o) {
    // Null uuids or locations compare equal to each other; instanceof lets a subclass instance
    // equal this one.
    return o instanceof DependencyImpl other && Objects.equals(uuid, other.uuid) && Objects.equals(location, other.location);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields as equals, so equal dependencies share a hash.
    return Objects.hash(uuid, location);
  }

  @Override
  public String toString() {
    // Location first, then a colon and the uuid, e.g. location text "L" with uuid "abc" gives
    // "L:abc".
    return location + ":" + uuid;
  }
}
