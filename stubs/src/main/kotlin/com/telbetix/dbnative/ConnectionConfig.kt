// Stand-in for the native DB access library (com.telbetix.dbnative), which no registry serves:
// a small JDBC replacement written from its callers.
package com.telbetix.dbnative

/** Where the files named [fileName] ("*" for any file) live: a JDBC url, its credentials and driver. */
data class ConnectionConfig(
    val fileName: String,
    val url: String,
    val user: String?,
    val password: String?,
    val driver: String?,
    val impl: String?,
    val properties: Map<String, String>?
)
