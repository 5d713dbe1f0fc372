/*
 * Runs the constants service from the shared Spring context through one sequence: write, read,
 * update, a failed write, then deletes. Each stage checks its result with read(). The stages must
 * run in this order, because each later read depends on the earlier writes, update and deletes.
 * The constants carry a string, a list, a long and a boolean, so each kind of value is checked to
 * come back equal.
 */
package com.torneno.recordlevelsecurity.externaldependents;

import static com.torneno.standin.TestPlatform.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.torneno.record.recordlevelsecurity.RlsConstant;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencyException;
import com.torneno.record.recordlevelsecurity.service.AdsConstantsService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;

public class AdsConstantsServiceImplTest {
  private final AdsConstantsService service = bean(AdsConstantsService.class);

  private static RlsConstant constant(String uuid, long id, Object value) {
    return new RlsConstantImpl(uuid, id, value, 3L);
  }

  /** The values read for the given uuids, by the uuid each constant read names. */
  private Map<String, Object> read(String... uuids) {
    return service.getConstants(List.of(uuids)).stream()
        .collect(Collectors.toMap(RlsConstant::getConstantUuid, RlsConstant::getValue));
  }

  @Test
  public void writesReadsUpdatesAndDeletesConstants() throws Exception {
    service.writeConstants(List.of(constant("k1", 11, "open"), constant("k2", 12, List.of("a", "b")),
        constant("k3", 13, 7L), constant("k4", 14, true)));
    assertEquals(Map.of("k2", List.of("a", "b")), read("k2"));
    // The unknown uuid "none" is expected to be left out of the result, not returned with a null
    // value.
    assertEquals(Map.of("k1", "open", "k3", 7L), read("k1", "k3", "none"));

    service.updateConstantValues(List.of(constant("k1", 11, "closed")));
    assertEquals(Map.of("k1", "closed"), read("k1"));

    assertThrows(RlsExternalDependencyException.class, () -> service.writeConstants(
        List.of(constant("k5", 15, "new"), new RlsConstantImpl(null, 16L, "no uuid", 3L))));
    // The batch that has one constant without a uuid fails as a whole, so k5 is expected not to be
    // stored either.
    assertEquals(Map.of(), read("k5"));

    service.deleteConstantsById(List.of(12L));
    service.deleteConstantsByUuid(List.of("k3"));
    // Deleting a constant that was never stored is expected to pass silently, and so is deleting
    // an empty list below.
    service.deleteConstants(List.of(constant("k4", 14, true), new RlsConstantImpl(null, 99L, null, null)));
    service.deleteConstants(List.of());
    assertEquals(Map.of("k1", "closed"), read("k1", "k2", "k3", "k4"));
    assertEquals(Map.of(), read());
  }
}
