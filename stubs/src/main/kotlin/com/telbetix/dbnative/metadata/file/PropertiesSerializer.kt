// Stand-in for the native DB access library (com.telbetix.dbnative), which no registry serves:
// a small JDBC replacement written from its callers.
package com.telbetix.dbnative.metadata.file

import com.telbetix.dbnative.model.Field
import com.telbetix.dbnative.model.FileMetadata
import java.io.File
import java.util.Properties

/**
 * Reads a file description from `<directory><file name>.properties`: `recordFormat`, and `fields` and `keys`
 * as comma lists in record and key order (the `field.` entries, one per field, are read by the runtime).
 */
object PropertiesSerializer {
    fun propertiesToMetadata(directory: String, fileName: String): FileMetadata {
        val properties = Properties()
        File(directory, "$fileName.properties").inputStream().use { properties.load(it) }
        fun list(key: String) = properties.getProperty(key, "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        return FileMetadata(fileName, properties.getProperty("recordFormat", fileName), list("fields").map { Field(it, "") }, list("keys"))
    }
}
