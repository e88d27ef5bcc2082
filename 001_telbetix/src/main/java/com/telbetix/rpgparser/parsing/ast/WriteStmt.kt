package com.telbetix.rpgparser.parsing.ast

import com.telbetix.dbnative.file.DBFile
import com.telbetix.dbnative.file.Record
import com.telbetix.dbnative.file.Result
import com.strumenta.kolasu.model.Position
import kotlinx.serialization.Serializable

/**
 * Only name and position are constructor properties, so they alone decide data-class equality and
 * serialization.
 */
@Serializable
data class WriteStmt(override val name: String, override val position: Position?) : AbstractStoreStmt(name, position, "WRITE") {

    /**
     * Writes the record to the file.
     *
     * @param dbFile DBFile instance
     * @param record Record to write
     * @return Result instance that represent the result of the write operation.
     */
    override fun store(dbFile: DBFile, record: Record): Result {
        // The DBFile result is returned unchanged; failures are left to the file and the caller.
        return dbFile.write(record)
    }
}
