// Stand-in for the native DB access library (com.telbetix.dbnative), which no registry serves:
// a small JDBC replacement written from its callers.
package com.telbetix.dbnative.file

/** A field name and its value. */
data class RecordField(val name: String, val value: String?)

/** The fields of a record by name, in record order. */
class Record : LinkedHashMap<String, String?>() {
    fun add(field: RecordField) {
        put(field.name, field.value)
    }
}

/** What a file operation gave: the record read or stored. Operations give null when nothing was found or done. */
class Result(val record: Record)
