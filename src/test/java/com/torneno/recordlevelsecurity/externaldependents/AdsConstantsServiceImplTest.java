package com.torneno.recordlevelsecurity.externaldependents;

import static com.torneno.standin.TestPlatform.bean;
import static org.junit.Assert.assertEquals;

import com.torneno.record.recordlevelsecurity.RlsConstant;
import com.torneno.record.recordlevelsecurity.service.AdsConstantsService;

import java.util.HashSet;
import java.util.List;
import org.junit.Test;

public class AdsConstantsServiceImplTest {
  private final AdsConstantsService service = bean(AdsConstantsService.class);

  private static RlsConstant constant(String uuid, long id, Object value) {
    return new RlsConstantImpl(uuid, id, value, 3L);
  }

  private List<RlsConstant> read(String... uuids) {
    return service.getConstants(List.of(uuids));
  }

  @Test
  public void writesReadsUpdatesAndDeletesConstants() throws Exception {
    service.writeConstants(List.of(constant("k1", 11, "open"), constant("k2", 12, List.of("a", "b")),
        constant("k3", 13, 7L), constant("k4", 14, true)));
    assertEquals(List.of(constant("k2", 12, List.of("a", "b"))), read("k2"));
    assertEquals(new HashSet<>(List.of(constant("k1", 11, "open"), constant("k3", 13, 7L))), new HashSet<>(read("k1", "k3", "none")));

    service.updateConstantValues(List.of(constant("k1", 11, "closed")));
    assertEquals(List.of(constant("k1", 11, "closed")), read("k1"));

    service.deleteConstantsById(List.of(12L));
    service.deleteConstantsByUuid(List.of("k3"));
    service.deleteConstants(List.of(constant("k4", 14, true), new RlsConstantImpl(null, 99L, null, null)));
    service.deleteConstants(List.of());
    assertEquals(List.of(constant("k1", 11, "closed")), read("k1", "k2", "k3", "k4"));
    assertEquals(List.of(), read());
  }
}
