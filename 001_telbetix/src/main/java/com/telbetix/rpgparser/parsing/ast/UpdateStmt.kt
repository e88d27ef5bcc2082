/*
 * Serializable syntax-tree node for an UPDATE statement, whose only own behaviour is sending the
 * record to the file's update operation.
 */
package com.telbetix.rpgparser.parsing.ast

import com.telbetix.dbnative.file.DBFile
import com.telbetix.dbnative.file.Record
import com.telbetix.dbnative.file.Result
import com.strumenta.kolasu.model.Position
import kotlinx.serialization.Serializable

@Serializable
data class UpdateStmt(
    override val name: String,
    override val position: Position?)
    : AbstractStoreStmt(name, position, "UPDATE") {
    /**
     * Hands the record straight to dbFile.update and returns its Result unchanged, with no checks
     * here.
     */
    override fun store(dbFile: DBFile, record: Record): Result = dbFile.update(record)
}
