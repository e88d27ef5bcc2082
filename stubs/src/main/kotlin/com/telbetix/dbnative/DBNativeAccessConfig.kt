// Stand-in for the native DB access library (com.telbetix.dbnative), which no registry serves:
// a small JDBC replacement written from its callers.
package com.telbetix.dbnative

import org.slf4j.Logger

/** The connections the native file access may open, and the logger it reports to. */
data class DBNativeAccessConfig @JvmOverloads constructor(
    val connectionsConfig: List<ConnectionConfig>,
    val logger: Logger? = null
)
