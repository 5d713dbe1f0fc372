/*
 * Holds a constant's uuid, id, value and type exactly as given to the constructor, and the getters
 * return them without checks or changes. The lookup is separate from the held value: it addresses
 * the constants table by the constant's uuid.
 */
package com.torneno.recordlevelsecurity.externaldependents;

import com.appian.data.client.api.query.Lookup;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.recordlevelsecurity.RlsConstant;

/**
 * A constant as stored in the constants table; its lookup reads the value column of its row.
 */
public class RlsConstantImpl implements RlsConstant {
  private final String constantUuid;
  private final Long constantId;
  private final Object value;
  private final Long type;

  public RlsConstantImpl(String constantUuid, Long constantId, Object value, Long type) {
    this.constantUuid = constantUuid;
    this.constantId = constantId;
    this.value = value;
    this.type = type;
  }

  @Override
  public String getConstantUuid() {
    return constantUuid;
  }

  @Override
  public Long getConstantId() {
    return constantId;
  }

  @Override
  public Long getType() {
    return type;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public Object getLookup() {
    // A new lookup is built on each call, and only constantUuid feeds it, so the value and type
    // fields play no part.
    return Lookup.of(AdsSyncTableRefs.getConstantsTableRef(), "constant_uuid", constantUuid, "value");
  }
}
