// Stand-in for the native DB access library (com.telbetix.dbnative), which no registry serves:
// a small JDBC replacement written from its callers.
package com.telbetix.dbnative.file

import com.telbetix.dbnative.model.FileMetadata
import java.sql.Connection
import java.sql.SQLException
import org.slf4j.LoggerFactory

/**
 * A keyed file over the JDBC table [table]: records in the order of the key fields of [fileMetadata]
 * (then of the other fields), read through a cursor as the native file access does. Values are strings.
 * Operations give null when no record is found, the end of the file is reached or the statement fails.
 */
class DBFile(
    val name: String,
    val fileMetadata: FileMetadata,
    private val connection: Connection,
    private val table: String
) {
    private val fieldNames = fileMetadata.fields.map { it.name }
    private val keys = fileMetadata.accessFields
    private val order = keys + (fieldNames - keys.toSet())

    /** The cursor: columns and values it stands by, the comparison to read forward and to read back. */
    private data class Cursor(val columns: List<String>, val values: List<String?>, val next: String, val previous: String)

    private var cursor: Cursor? = null
    private val log = LoggerFactory.getLogger(DBFile::class.java)

    fun chain(keyValues: List<String>): Result? = first(keyCondition(keyValues), keyValues, true)?.also { onRecord(it) }

    fun setll(keyValues: List<String>): Boolean = position(keyValues, ">=", "<")

    fun setgt(keyValues: List<String>): Boolean = position(keyValues, ">", "<=")

    fun read(): Result? = step(true, null)

    fun readPrevious(): Result? = step(false, null)

    fun readEqual(keyValues: List<String>): Result? = step(true, keyValues)

    fun readPreviousEqual(keyValues: List<String>): Result? = step(false, keyValues)

    fun write(record: Record): Result? {
        val columns = record.keys.toList()
        val sql = "INSERT INTO $table (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }})"
        return if (execute(sql, columns.map { record[it] }) > 0) Result(record) else null
    }

    /** Updates the record last read, or else the one with the keys of [record]. */
    fun update(record: Record): Result? {
        val where = cursor?.takeIf { it.columns == order }?.let { current -> keys.map { current.values[order.indexOf(it)] } }
            ?: keys.map { record[it] }
        val columns = record.keys.toList()
        val sql = "UPDATE $table SET ${columns.joinToString { "$it = ?" }} WHERE ${keyCondition(where)}"
        return if (execute(sql, columns.map { record[it] } + where) > 0) Result(record) else null
    }

    fun delete(record: Record): Result? {
        val where = keys.map { record[it] }
        return if (execute("DELETE FROM $table WHERE ${keyCondition(where)}", where) > 0) Result(record) else null
    }

    fun close() {
        cursor = null
    }

    private fun keyCondition(values: List<String?>) = keys.take(values.size).joinToString(" AND ") { "$it = ?" }

    /** The condition "the columns, compared in order, [op] the values" (op: <, <=, > or >=), and its parameters. */
    private fun compare(columns: List<String>, values: List<String?>, op: String): Pair<String, List<String?>> {
        val condition = columns.indices.joinToString(" OR ") { i ->
            (columns.take(i).map { "$it = ?" } + "${columns[i]} ${if (i == columns.lastIndex) op else op.take(1)} ?").joinToString(" AND ", "(", ")")
        }
        return condition to columns.indices.flatMap { values.take(it + 1) }
    }

    private fun position(keyValues: List<String>, next: String, previous: String): Boolean {
        val columns = keys.take(keyValues.size)
        cursor = Cursor(columns, keyValues, next, previous)
        val (condition, values) = compare(columns, keyValues, next)
        return first(condition, values, true) != null
    }

    private fun step(forward: Boolean, keyValues: List<String>?): Result? {
        val current = cursor
        val result = if (current == null) {
            if (forward) first("1 = 1", emptyList(), true) else null
        } else {
            val (condition, values) = compare(current.columns, current.values, if (forward) current.next else current.previous)
            first(condition, values, forward)
        }
        if (result == null || keyValues != null && keys.take(keyValues.size).map { result.record[it] }.zip(keyValues).any { (a, b) -> !same(a, b) }) {
            return null
        }
        return result.also { onRecord(it) }
    }

    private fun onRecord(result: Result) {
        cursor = Cursor(order, order.map { result.record[it] }, ">", "<")
    }

    private fun same(actual: String?, expected: String): Boolean {
        if (actual?.trimEnd() == expected.trimEnd()) return true
        val a = actual?.trim()?.toBigDecimalOrNull() ?: return false
        return expected.trim().toBigDecimalOrNull()?.compareTo(a) == 0
    }

    private fun first(condition: String, values: List<String?>, ascending: Boolean): Result? {
        val direction = if (ascending) "ASC" else "DESC"
        val sql = "SELECT ${fieldNames.joinToString()} FROM $table WHERE $condition ORDER BY ${order.joinToString { "$it $direction" }} FETCH FIRST 1 ROWS ONLY"
        return try {
            connection.prepareStatement(sql).use { statement ->
                values.forEachIndexed { i, value -> statement.setString(i + 1, value) }
                statement.executeQuery().use { rows ->
                    if (!rows.next()) null
                    else Result(Record().apply { fieldNames.forEach { add(RecordField(it, rows.getString(it))) } })
                }
            }
        } catch (e: SQLException) {
            log.warn("{}: {}", sql, e.message)
            null
        }
    }

    private fun execute(sql: String, values: List<String?>): Int = try {
        connection.prepareStatement(sql).use { statement ->
            values.forEachIndexed { i, value -> statement.setString(i + 1, value) }
            statement.executeUpdate()
        }
    } catch (e: SQLException) {
        log.warn("{}: {}", sql, e.message)
        0
    }
}
