// Stand-in for the platform's constants: the constant definitions it holds, by uuid, written to the
// data service's constants table through the component's constants store.
package com.torneno.standin;

import com.torneno.record.recordlevelsecurity.RlsConstant;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencyException;
import com.torneno.record.recordlevelsecurity.service.AdsConstantsService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityConstantService;
import com.torneno.recordlevelsecurity.SecurityConstantDependencyRuntimeException;
import com.torneno.recordlevelsecurity.externaldependents.RlsConstantImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInConstantService implements RecordLevelSecurityConstantService {
  private final AdsConstantsService adsConstantsService;
  private final Map<String, RlsConstant> constants = new ConcurrentHashMap<>();

  public StandInConstantService(AdsConstantsService adsConstantsService) {
    this.adsConstantsService = adsConstantsService;
  }

  public void define(String constantUuid, Long constantId, Object value, Long type) {
    constants.put(constantUuid, new RlsConstantImpl(constantUuid, constantId, value, type));
  }

  @Override
  public Map<String, RlsConstant> getUuidToRlsConstantMap(Collection<String> constantUuids) {
    Map<String, RlsConstant> found = new HashMap<>();
    if (constantUuids != null) {
      constantUuids.stream().filter(constants::containsKey).forEach(uuid -> found.put(uuid, constants.get(uuid)));
    }
    return found;
  }

  @Override
  public void writeConstantsToAdsLookupTable(Map<String, RlsConstant> constantsToWrite) {
    try {
      adsConstantsService.writeConstants(new ArrayList<>(constantsToWrite.values()));
    } catch (RlsExternalDependencyException e) {
      throw new SecurityConstantDependencyRuntimeException("Failed to write constants", e);
    }
  }
}
