/*
 * Binding whose identifiers are the records' own identifier values, one read from each record map.
 * For each map, getIdentifierKey chooses the key that holds the identifier, the map's value under
 * that key is read, and the value is converted with the supplied function. The key is the record
 * id source field of the resolved replicated record type when a resolver is given and resolution
 * succeeds; otherwise it is the map's own identifier key. toDictionary writes only the base
 * entries.
 */
package com.torneno.actionsecurity;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class FvIdentifiersActionSecurityBinding extends RecordActionSecurityBinding {
  private static final Logger LOG = Logger.getLogger(FvIdentifiersActionSecurityBinding.class);

  private final Function<Value, PortableTypedValue> valueToTypedValueFunction;

  public FvIdentifiersActionSecurityBinding(LiteralObjectReference actionReference,
      Function<Value, PortableTypedValue> valueToTypedValueFunction) {
    super(RecordActionSecurityBindingValueType.FV_IDENTIFIERS, actionReference);
    this.valueToTypedValueFunction = valueToTypedValueFunction;
  }

  public Dictionary toDictionary() {
    return getBaseDictionaryBuilder().build();
  }

  public Set<PortableTypedValue> getIdentifiers(List<RecordMap> recordMaps, AppianScriptContext scriptContext, EvalPath evalPath,
      SupportsReplicatedRecordTypeResolver
      replicatedRecordTypeResolver) {
    // Results are gathered into a set, so records with equal identifiers yield one entry, and an
    // empty list yields an empty set; the script context and eval path are not used.
    return recordMaps.stream()
        .map(map -> valueToTypedValueFunction.apply(map.getValue(getIdentifierKey(map, replicatedRecordTypeResolver))))
        .collect(Collectors.toSet());
  }

  /**
   * Resolution runs once per record map, so maps of different record types can each get their own
   * key.
   */
  private String getIdentifierKey(RecordMap recordMap, SupportsReplicatedRecordTypeResolver replicatedRecordTypeResolver) {

    // With a null resolver, resolution is skipped and the map's own key is used.
    if (replicatedRecordTypeResolver != null) {
      try {
        SupportsReadOnlyReplicatedRecordType recordType = replicatedRecordTypeResolver.getResolvedRecordTypeDefinition(
            recordMap.getRecordTypeUuid());
        return recordType.getRecordIdSourceField().getUuid();
      } catch (InsufficientPrivilegesException | ObjectNotFoundException | IllegalArgumentException e) {
        LOG.debug("Unable to get identifier key from the resolved record type for fv!identifier", e);
      }
    }
    return recordMap.getIdentifierKey();
  }

}
