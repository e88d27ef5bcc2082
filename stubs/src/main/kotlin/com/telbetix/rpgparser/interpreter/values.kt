// Stand-in for the RPG interpreter (com.telbetix.rpgparser), which no registry serves: values, types, data
// definitions, the symbol table and the interfaces programs and hosts implement.
package com.telbetix.rpgparser.interpreter

import com.google.gson.Gson
import com.telbetix.rpgparser.parsing.ast.Expression
import com.telbetix.rpgparser.parsing.facade.Copy
import com.telbetix.rpgparser.parsing.facade.CopyId
import com.telbetix.rpgparser.parsing.parsetreetoast.RpgType
import java.io.InputStream
import java.io.InputStreamReader
import java.math.BigDecimal
import java.math.RoundingMode

abstract class Value {
    abstract fun asString(): StringValue
    open fun render(): String = asString().value
    override fun toString() = "${javaClass.simpleName}(${render()})"
}

class StringValue(var value: String, val varying: Boolean) : Value() {
    override fun asString() = this
    override fun equals(other: Any?) = other is StringValue && other.value == value
    override fun hashCode() = value.hashCode()
}

class UnlimitedStringValue(val value: String) : Value() {
    override fun asString() = StringValue(value, true)
    override fun equals(other: Any?) = other is UnlimitedStringValue && other.value == value
    override fun hashCode() = value.hashCode()
}

abstract class NumberValue : Value() {
    abstract val bigDecimal: BigDecimal
    override fun asString() = StringValue(render(), true)
    override fun render(): String = bigDecimal.toPlainString()
    override fun equals(other: Any?) = other is NumberValue && other.bigDecimal.compareTo(bigDecimal) == 0
    override fun hashCode() = bigDecimal.stripTrailingZeros().hashCode()
}

class IntValue(val value: Long) : NumberValue() {
    override val bigDecimal: BigDecimal get() = BigDecimal.valueOf(value)
}

class DecimalValue(val value: BigDecimal) : NumberValue() {
    override val bigDecimal get() = value
}

/** *ZEROS: zero as a number, all zeros as characters. */
internal object ZerosValue : NumberValue() {
    override val bigDecimal: BigDecimal = BigDecimal.ZERO
}

class BooleanValue(val value: Boolean) : Value() {
    override fun asString() = StringValue(if (value) "1" else "0", false)
    override fun equals(other: Any?) = other is BooleanValue && other.value == value
    override fun hashCode() = value.hashCode()
}

/** A data structure: a character buffer that its subfields read and write at their offsets. */
class DataStructValue(var value: String) : Value() {
    override fun asString() = StringValue(value, false)
    fun get(field: FieldDefinition): Value = field.type.decode(value.substring(field.startOffset, field.endOffset))
    fun set(field: FieldDefinition, newValue: Value) = setSubstring(field.startOffset, field.endOffset, StringValue(field.type.encode(newValue), false))
    fun setSubstring(startOffset: Int, endOffset: Int, substringValue: StringValue) {
        value = value.substring(0, startOffset) + substringValue.value.padEnd(endOffset - startOffset).take(endOffset - startOffset) + value.substring(endOffset)
    }
    override fun equals(other: Any?) = other is DataStructValue && other.value == value
    override fun hashCode() = value.hashCode()

    companion object {
        @JvmStatic
        fun blank(length: Int) = DataStructValue(" ".repeat(length))
    }
}

internal fun Value.text(): String = when (this) {
    is DataStructValue -> value
    is UnlimitedStringValue -> value
    is StringValue -> value
    else -> render()
}

abstract class Type {
    /** Bytes the type takes in a data structure. */
    abstract val size: Int
    abstract fun blank(): Value
    /** Converts [value] to this type, as an assignment does. */
    abstract fun coerce(value: Value): Value
    internal open fun encode(value: Value): String = coerce(value).text().padEnd(size).take(size)
    internal open fun decode(text: String): Value = coerce(StringValue(text, false))
}

data class StringType(val length: Int, val varying: Boolean) : Type() {
    override val size get() = length
    override fun blank() = StringValue(if (varying) "" else " ".repeat(length), varying)
    override fun coerce(value: Value): StringValue {
        val text = if (value === ZerosValue) "0".repeat(length) else value.text()
        return StringValue(if (varying) text.take(length) else text.padEnd(length).take(length), varying)
    }
}

data class NumberType(val entireDigits: Int, val decimalDigits: Int, val rpgType: RpgType) : Type() {
    override val size get() = entireDigits + decimalDigits
    override fun blank(): Value = number(BigDecimal.ZERO)
    override fun coerce(value: Value): Value {
        val number = when (value) {
            is NumberValue -> value.bigDecimal
            is BooleanValue -> if (value.value) BigDecimal.ONE else BigDecimal.ZERO
            else -> value.text().trim().let { text ->
                if (text.isEmpty()) BigDecimal.ZERO else text.toBigDecimalOrNull() ?: throw IllegalArgumentException("'$text' is not a number")
            }
        }
        val scaled = number.setScale(decimalDigits, RoundingMode.DOWN)
        require(scaled.precision() - scaled.scale() <= entireDigits || scaled.signum() == 0) { "$number does not fit in $size digits with $decimalDigits decimals" }
        return number(scaled)
    }
    private fun number(n: BigDecimal): Value = if (decimalDigits == 0) IntValue(n.toLong()) else DecimalValue(n.setScale(decimalDigits))

    // Zoned: one digit per byte, a negative number has its last digit written as }JKLMNOPQR.
    override fun encode(value: Value): String {
        val n = (coerce(value) as NumberValue).bigDecimal
        val digits = n.unscaledValue().abs().toString().padStart(size, '0')
        return if (n.signum() < 0) digits.dropLast(1) + NEGATIVE[digits.last() - '0'] else digits
    }
    override fun decode(text: String): Value {
        if (text.isBlank()) return blank()
        val last = NEGATIVE.indexOf(text.last())
        val digits = if (last >= 0) text.dropLast(1) + last else text
        val n = BigDecimal(digits.trim().toBigInteger(), decimalDigits)
        return coerce(DecimalValue(if (last >= 0) n.negate() else n))
    }

    private companion object {
        const val NEGATIVE = "}JKLMNOPQR"
    }
}

data class FieldType(val name: String, val type: Type)

data class DataStructureType(val fields: List<FieldType>, val elementSize: Int) : Type() {
    override val size get() = elementSize
    override fun blank() = DataStructValue.blank(elementSize)
    override fun coerce(value: Value) = DataStructValue(if (value === ZerosValue) "0".repeat(size) else value.text().padEnd(size).take(size))
}

/** An indicator (*INLR, *IN01..*IN99). */
object BooleanType : Type() {
    override val size = 1
    override fun blank() = BooleanValue(false)
    override fun coerce(value: Value) = when (value) {
        is BooleanValue -> value
        is NumberValue -> BooleanValue(value.bigDecimal.signum() != 0)
        else -> BooleanValue(value.text().trim().uppercase() in setOf("1", "*ON"))
    }
}

data class ProgramParam(val name: String, val type: Type)

/** A callable program: parameters come in by the names of [params] and go back in their order. */
interface Program {
    fun params(): List<ProgramParam>
    fun execute(systemInterface: SystemInterface, params: LinkedHashMap<String, Value>): List<Value>
}

/** The host a program runs in: display, program and copy lookup. */
interface SystemInterface {
    fun display(value: String)
    fun findProgram(name: String): Program?
    fun findCopy(copyId: CopyId): Copy?
}

abstract class AbstractDataDefinition(val name: String, val type: Type) {
    override fun toString() = "${javaClass.simpleName}($name, $type)"
}

/** A standalone field or a data structure with its [fields]. */
class DataDefinition @JvmOverloads constructor(name: String, type: Type, val fields: List<FieldDefinition> = emptyList(), val initializationValue: Expression? = null) :
    AbstractDataDefinition(name, type) {
    init {
        fields.forEach { it.container = this }
    }
}

/** A subfield, at [startOffset] (inclusive) to [endOffset] (exclusive) of its data structure. */
class FieldDefinition @JvmOverloads constructor(name: String, type: Type, val startOffset: Int, val endOffset: Int, val initializationValue: Expression? = null) :
    AbstractDataDefinition(name, type) {
    lateinit var container: DataDefinition
}

interface ISymbolTable {
    /** The top-level data (fields and data structures) with their current values. */
    val values: Map<AbstractDataDefinition, Value>
    fun dataDefinitionByName(dataName: String): AbstractDataDefinition?
    operator fun get(data: AbstractDataDefinition): Value
    operator fun set(data: AbstractDataDefinition, value: Value)
}

class SymbolTable(private val definitions: List<DataDefinition>) : ISymbolTable {
    private val data = LinkedHashMap<AbstractDataDefinition, Value>()
    override val values: Map<AbstractDataDefinition, Value> get() = data

    override fun dataDefinitionByName(dataName: String): AbstractDataDefinition? =
        definitions.firstOrNull { it.name.equals(dataName, true) } ?: definitions.flatMap { it.fields }.firstOrNull { it.name.equals(dataName, true) }

    internal fun owns(data: AbstractDataDefinition) = definitions.any { it === data || it.fields.any { f -> f === data } }

    override fun get(data: AbstractDataDefinition): Value =
        if (data is FieldDefinition) (this.data.getValue(data.container) as DataStructValue).get(data) else this.data.getValue(data)

    override fun set(data: AbstractDataDefinition, value: Value) {
        if (data is FieldDefinition) (this.data.getValue(data.container) as DataStructValue).set(data, value) else this.data[data] = data.type.coerce(value)
    }
}

/** The running interpreter, as the debugger sees it. */
interface InterpreterCore {
    /** Assigns [value], converted to the type of [target], in the program that owns [target]; returns the stored value. */
    fun assign(target: AbstractDataDefinition, value: Value): Value
}

data class MemorySliceId(val activationGroup: String, val programName: String)

/** Keeps the variables of programs that return without LR between calls. */
interface IMemorySliceStorage : AutoCloseable {
    fun open()
    fun load(memorySliceId: MemorySliceId): Map<String, Value>
    fun beginTrans()
    fun store(memorySliceId: MemorySliceId, values: Map<String, Value>)
    fun commitTrans()
    fun rollbackTrans()
    override fun close()
}

/** The metadata of a native DB file, read from JSON: {"name", "tableName", "recordFormat", "fields": [{"fieldName", "type"}], "accessFields"}. */
data class FileMetadata(val name: String, val tableName: String?, val recordFormat: String?, val fields: List<DbField>, val accessFields: List<String>) {
    data class DbField(val fieldName: String, val type: String?)

    companion object {
        @JvmStatic
        fun createInstance(inputStream: InputStream): FileMetadata = Gson().fromJson(InputStreamReader(inputStream, Charsets.UTF_8), FileMetadata::class.java)
    }
}

class OnExfmtResponse

class RuntimeInterpreterSnapshot
