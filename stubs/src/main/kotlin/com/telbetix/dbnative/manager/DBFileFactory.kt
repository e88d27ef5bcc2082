// Stand-in for the native DB access library (com.telbetix.dbnative), which no registry serves:
// a small JDBC replacement written from its callers.
package com.telbetix.dbnative.manager

import com.telbetix.dbnative.DBNativeAccessConfig
import com.telbetix.dbnative.file.DBFile
import com.telbetix.dbnative.model.FileMetadata
import com.telbetix.dbnative.sql.SQLDBMManager
import java.sql.Connection

/**
 * Opens files on the connection configured for their name (or for "*"); [nameMapper] turns a file name into
 * the SQL table name. One JDBC connection per configuration, closed by [close].
 */
class DBFileFactory(private val config: DBNativeAccessConfig, private val nameMapper: (String) -> String) : AutoCloseable {
    private val connections = LinkedHashMap<String, Connection>()

    /** Opens [name] with [metadata], or with the metadata registered for it when [metadata] is null. */
    fun open(name: String, metadata: FileMetadata?): DBFile {
        val connectionConfig = config.connectionsConfig.firstOrNull { it.fileName == name }
            ?: config.connectionsConfig.firstOrNull { it.fileName == "*" }
            ?: throw IllegalArgumentException("No connection configured for file $name")
        val fileMetadata = metadata ?: SQLDBMManager.registeredMetadata(connectionConfig.url, name)
            ?: throw IllegalArgumentException("No metadata for file $name")
        val connection = connections.getOrPut(connectionConfig.url) { SQLDBMManager.open(connectionConfig) }
        return DBFile(name, fileMetadata, connection, nameMapper(name))
    }

    override fun close() {
        connections.values.forEach { it.close() }
        connections.clear()
    }
}
