// Stand-in for the expression engine's data of a record field reference: the record type the field is
// on, the field's uuid, the query info from the referencing record type, and whether it resolved.
package com.torneno.core.data;

public record RecordFieldData(String getTargetRecordTypeUuid, String getUuid, String getQueryInfo, boolean isValid) {
}
