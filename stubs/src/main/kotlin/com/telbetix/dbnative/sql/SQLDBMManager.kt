// Stand-in for the native DB access library (com.telbetix.dbnative), which no registry serves:
// a small JDBC replacement written from its callers.
package com.telbetix.dbnative.sql

import com.telbetix.dbnative.ConnectionConfig
import com.telbetix.dbnative.model.FileMetadata
import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.ConcurrentHashMap

/** Administration of the database of one connection: its JDBC connection and the metadata of its files. */
class SQLDBMManager(private val connectionConfig: ConnectionConfig) : AutoCloseable {
    private var connection: Connection? = null

    fun getConnection(): Connection = connection ?: open(connectionConfig).also { connection = it }

    /** Registers the metadata of a file, so that opening the file needs none; an existing one is kept unless [overwrite]. */
    fun registerMetadata(metadata: FileMetadata, overwrite: Boolean) {
        val files = registry.getOrPut(connectionConfig.url) { ConcurrentHashMap() }
        if (overwrite) files[metadata.name] = metadata else files.putIfAbsent(metadata.name, metadata)
    }

    override fun close() {
        connection?.close()
        connection = null
    }

    companion object {
        private val registry = ConcurrentHashMap<String, MutableMap<String, FileMetadata>>()

        fun registeredMetadata(url: String, fileName: String): FileMetadata? = registry[url]?.get(fileName)

        fun open(config: ConnectionConfig): Connection = DriverManager.getConnection(config.url, config.user, config.password)
    }
}
