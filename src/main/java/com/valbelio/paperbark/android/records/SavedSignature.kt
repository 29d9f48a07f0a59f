package com.valbelio.paperbark.android.records

import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.FieldType
import com.valbelio.paperbark.domain.FieldValue

/**
 * Stamps [signature] into every `signature` field of the record's
 * [template]. Returns the record unchanged when either is missing.
 */
fun stampSavedSignature(
    record: ClientRecord,
    template: ChartTemplate?,
    signature: String?,
): ClientRecord {
    if (signature == null || template == null) return record
    var stamped = record
    template.allFields.filter { it.type == FieldType.signature }.forEach { field ->
        stamped = stamped.with(field.id, FieldValue.Signature(signature))
    }
    return stamped
}
