// Stand-in for the native DB access library (com.telbetix.dbnative), which no registry serves:
// a small JDBC replacement written from its callers.
package com.telbetix.dbnative.model

/** A field of a file: its name and a descriptive text. */
data class Field(val name: String, val text: String)

/** A file: its name, record format, fields in record order and the key fields in key order. */
data class FileMetadata(val name: String, val recordFormat: String, val fields: List<Field>, val accessFields: List<String>)
