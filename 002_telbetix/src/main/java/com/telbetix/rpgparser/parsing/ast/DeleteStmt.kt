/*
 * A serializable statement node whose store step deletes the passed record from the file, logged
 * under the name DELETE.
 */
package com.telbetix.rpgparser.parsing.ast

import com.telbetix.dbnative.file.DBFile
import com.telbetix.dbnative.file.Record
import com.telbetix.dbnative.file.Result
import com.strumenta.kolasu.model.Position
import kotlinx.serialization.Serializable

@Serializable
data class DeleteStmt(
    override val name: String,
    override val position: Position?
) : AbstractStoreStmt(name, position) {
    /**
     * Passes back the Result of DBFile.delete as it is.
     */
    override fun store(dbFile: DBFile, record: Record): Result = dbFile.delete(record)
    override fun getLoggableEntityName() = "DELETE"
}
