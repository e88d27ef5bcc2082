// Stand-in for the RPG interpreter (com.telbetix.rpgparser), which no registry serves: loading (source or BIN),
// the error report of a load, and the interpreter that runs a program's statements.
package com.telbetix.rpgparser.interpreter

import com.strumenta.kolasu.model.Point
import com.strumenta.kolasu.model.Position
import com.telbetix.rpgparser.execution.Configuration
import com.telbetix.rpgparser.execution.ErrorEvent
import com.telbetix.rpgparser.execution.ErrorEventSource
import com.telbetix.rpgparser.execution.JarikoTrace
import com.telbetix.rpgparser.execution.JarikoTraceKind
import com.telbetix.rpgparser.execution.MainExecutionContext
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface
import com.telbetix.rpgparser.parsing.ast.*
import com.telbetix.rpgparser.parsing.facade.CopyBlock
import com.telbetix.rpgparser.parsing.facade.CopyBlocks
import com.telbetix.rpgparser.parsing.facade.CopyId
import com.telbetix.rpgparser.parsing.facade.SourceReference
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType
import com.telbetix.rpgparser.parsing.parsetreetoast.ExpandedSource
import com.telbetix.rpgparser.parsing.parsetreetoast.RpgParser
import com.telbetix.rpgparser.parsing.parsetreetoast.expandCopies
import com.telbetix.rpgparser.parsing.parsetreetoast.sourceLines
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.math.MathContext

/** An RPG program: its entry parameters are its params. */
class RpgProgram(val cu: CompilationUnit, val name: String) : Program {
    override fun params() = cu.entryParams.map { ProgramParam(it.name, it.type) }

    override fun execute(systemInterface: SystemInterface, params: LinkedHashMap<String, Value>): List<Value> =
        MainExecutionContext.execute(Configuration(), systemInterface) { context ->
            (context.interpreter ?: Interpreter(context.configuration, systemInterface).also { context.interpreter = it }).run(this, params)
        }

    companion object {
        /** Reads an RPG source, whose copies are found through the finders of the current execution, or a compiled (BIN) program. */
        @JvmStatic
        @JvmOverloads
        fun fromInputStream(inputStream: InputStream, name: String, sourceProgram: SourceProgram = SourceProgram.RPGLE): RpgProgram =
            fromSource(inputStream.readBytes().toString(Charsets.UTF_8), name, sourceProgram, emptyList())

        internal fun fromSource(source: String, name: String, sourceProgram: SourceProgram, finders: List<RpgProgramFinder>): RpgProgram {
            val context = MainExecutionContext.context
            val systemFinders = (context?.systemInterface as? JavaSystemInterface)?.rpgSystem?.programFinders ?: emptyList()
            val configuration = context?.configuration ?: Configuration()
            return RpgProgram(loadCompilationUnit(source, name, sourceProgram == SourceProgram.BINARY, (finders + systemFinders).distinct(), configuration), name)
        }
    }
}

private const val BIN_HEADER = "RPGBIN 1"

/** Parses a program; every error goes to the onError callback with its source reference, then the load fails. */
internal fun loadCompilationUnit(source: String, name: String, binary: Boolean, finders: List<RpgProgramFinder>, configuration: Configuration): CompilationUnit {
    val callback = configuration.jarikoCallback
    callback.startJarikoTrace(JarikoTrace(JarikoTraceKind.Parsing, name))
    try {
        val expanded = if (binary) readBin(source) else expandCopies(source, finders, callback)
        val copyBlocks = CopyBlocks(expanded.blocks)
        val parsed = RpgParser(expanded.lines).parse()
        val errors = (expanded.errors + parsed.errors).sortedWith(compareBy({ it.line }, { it.startColumn }))
        errors.forEach { e ->
            val (relative, block) = copyBlocks.relativeLine(e.line)
            val reference = SourceReference(
                if (block == null) SourceReferenceType.Program else SourceReferenceType.Copy, block?.copyId?.toString() ?: name,
                relative, Position(Point(relative, e.startColumn), Point(relative, e.endColumn))
            )
            callback.onError(ErrorEvent(IllegalStateException(e.message), ErrorEventSource.Parser, e.line, reference, e.fragment))
        }
        check(errors.isEmpty()) { "Program $name has ${errors.size} error(s), the first: ${errors.first().message}" }
        return CompilationUnit(
            parsed.definitions, MainBody(parsed.main), parsed.subroutines, parsed.entryParams,
            expanded.lines.joinToString("\n"), copyBlocks, configuration.options.debuggingInformation
        )
    } finally {
        callback.finishJarikoTrace()
    }
}

/** BIN: a header, the copy blocks (start, end, parent index, copy id) and the expanded source. */
internal fun writeBin(cu: CompilationUnit, out: OutputStream) {
    val blocks = cu.allCopyBlocks.toList()
    val text = StringBuilder("$BIN_HEADER\n${blocks.size}\n")
    blocks.forEach { text.append("${it.start} ${it.end} ${blocks.indexOf(it.parent)} ${it.copyId}\n") }
    out.write(text.append(cu.source).toString().toByteArray(Charsets.UTF_8))
}

private fun readBin(text: String): ExpandedSource {
    val lines = text.sourceLines()
    require(lines.first() == BIN_HEADER) { "Not a compiled program" }
    val count = lines[1].toInt()
    val blocks = mutableListOf<CopyBlock>()
    lines.subList(2, 2 + count).forEach { line ->
        val (start, end, parent, id) = line.split(" ", limit = 4)
        blocks.add(CopyBlock(CopyId.of(id), start.toInt(), end.toInt(), blocks.getOrNull(parent.toInt())))
    }
    return ExpandedSource(lines.drop(2 + count), blocks, emptyList())
}

internal class RpgRuntimeError(message: String, cause: Throwable) : RuntimeException(message, cause)

/** Runs programs; one per run, with a frame per active program. */
internal class Interpreter(private val configuration: Configuration, private val systemInterface: SystemInterface) : InterpreterCore {
    private class Frame(val program: RpgProgram, val symbols: SymbolTable) {
        val indicators = HashMap<String, Boolean>()
        var copies = listOf<CopyBlock>()
    }

    private class ReturnSignal : RuntimeException(null, null, false, false)

    private val frames = ArrayDeque<Frame>()
    private val callback get() = configuration.jarikoCallback

    init {
        callback.onInterpreterCreation(this)
    }

    override fun assign(target: AbstractDataDefinition, value: Value): Value {
        val frame = frames.lastOrNull { it.symbols.owns(target) } ?: throw IllegalArgumentException("${target.name} belongs to no running program")
        frame.symbols[target] = value
        return frame.symbols[target]
    }

    /** Loads the program's memory slice unless it ended with LR, binds [params] by name, runs, stores the slice. */
    fun run(program: RpgProgram, params: Map<String, Value>): List<Value> {
        val cu = program.cu
        val symbols = SymbolTable(cu.dataDefinitions)
        val frame = Frame(program, symbols)
        cu.dataDefinitions.forEach { d ->
            symbols[d] = d.initializationValue?.let { eval(frame, it) } ?: d.type.blank()
            d.fields.forEach { f -> symbols[f] = f.initializationValue?.let { eval(frame, it) } ?: f.type.blank() }
        }
        val sliceId = MemorySliceId(configuration.defaultActivationGroupName, program.name)
        val storage = configuration.memorySliceStorage
        storage?.load(sliceId)?.takeIf { it[LR] != BooleanValue(true) }?.forEach { (name, value) ->
            (symbols.dataDefinitionByName(name) as? DataDefinition)?.let { symbols[it] = value }
        }
        params.forEach { (name, value) -> cu.entryParams.firstOrNull { it.name.equals(name, true) }?.let { symbols[it] = value } }
        val started = System.currentTimeMillis()
        frames.addLast(frame)
        callback.startJarikoTrace(JarikoTrace(JarikoTraceKind.RpgProgram, program.name))
        callback.onEnterPgm(program.name, symbols)
        var error: Throwable? = null
        try {
            execute(frame, cu.main.stmts)
        } catch (_: ReturnSignal) {
        } catch (e: Throwable) {
            error = e
            throw e
        } finally {
            enterCopies(frame, emptyList())
            callback.onExitPgm(program.name, symbols, error)
            frames.removeLast()
            callback.finishJarikoTrace()
        }
        storage?.store(sliceId, symbols.values.mapKeys { it.key.name } + (LR to BooleanValue(frame.indicators["LR"] == true)))
        callback.logInfo("PERF", "${program.name} executed in ${System.currentTimeMillis() - started} ms")
        return cu.entryParams.map { symbols[it] }
    }

    /** Fires onExitCopy for the copies left (innermost first) and onEnterCopy for those entered (outermost first). */
    private fun enterCopies(frame: Frame, chain: List<CopyBlock>) {
        val common = frame.copies.zip(chain).takeWhile { (a, b) -> a === b }.size
        frame.copies.drop(common).reversed().forEach { callback.onExitCopy(it.copyId) }
        chain.drop(common).forEach { callback.onEnterCopy(it.copyId) }
        frame.copies = chain
    }

    private fun execute(frame: Frame, statements: List<Statement>) = statements.forEach { execute(frame, it) }

    private fun execute(frame: Frame, s: Statement) {
        val position = s.position!!
        val line = position.start.line
        val cu = frame.program.cu
        val (relative, block) = cu.allCopyBlocks.relativeLine(line)
        enterCopies(frame, generateSequence(block) { it.parent }.toList().reversed())
        val reference = SourceReference(
            if (block == null) SourceReferenceType.Program else SourceReferenceType.Copy, block?.copyId?.toString() ?: frame.program.name,
            relative, Position(Point(relative, position.start.column), Point(relative, position.end.column))
        )
        callback.onEnterStatement(line, reference)
        try {
            when (s) {
                is EvalStmt -> assign(frame, s.target, eval(frame, s.expression))
                is IfStmt -> execute(frame, if (condition(frame, s.condition)) s.thenBody else s.elseBody)
                is DowStmt -> while (condition(frame, s.condition)) execute(frame, s.body)
                is ExsrStmt -> execute(frame, cu.subroutines.first { it.name == s.subroutineName }.stmts)
                is CallStmt -> call(frame, s)
                is DisplayStmt -> systemInterface.display((s.message ?: s.response)?.let { eval(frame, it).text().trimEnd() } ?: "")
                is SetOnStmt -> s.indicators.forEach { frame.indicators[it] = true }
                is ReturnStmt -> throw ReturnSignal()
            }
        } catch (e: ReturnSignal) {
            throw e
        } catch (e: RpgRuntimeError) {
            throw e
        } catch (e: Exception) {
            val sourceLine = cu.source.sourceLines()[line - 1]
            val dump = if (configuration.options.dumpSourceOnExecutionError == true) " (source: ${sourceLine.trim()})" else ""
            val error = RpgRuntimeError("Error in ${frame.program.name} at line $line: ${e.message ?: e}$dump", e)
            callback.onError(ErrorEvent(error, ErrorEventSource.Interpreter, line, reference, sourceLine.trim()))
            throw error
        }
    }

    /** CALL: the CallProgramHandler first, then the programs the system finds; params go by name, come back by position. */
    private fun call(frame: Frame, s: CallStmt) {
        val name = eval(frame, s.program).text().trim()
        s.params.forEach { p -> p.factor2?.let { assign(frame, p.target, eval(frame, it)) } }
        val args = LinkedHashMap<String, Value>()
        s.params.forEach { args[it.target.name] = eval(frame, it.target) }
        val results = configuration.options.callProgramHandler?.handleCall?.invoke(name, systemInterface, args) ?: run {
            val program = systemInterface.findProgram(name) ?: throw IllegalStateException("Program $name not found")
            val named = LinkedHashMap<String, Value>()
            program.params().zip(args.values).forEach { (param, value) -> named[param.name] = param.type.coerce(value) }
            program.execute(systemInterface, named)
        }
        results.zip(s.params).forEach { (value, p) -> assign(frame, p.target, value) }
    }

    private fun assign(frame: Frame, target: Expression, value: Value) {
        if (target is IndicatorExpr) frame.indicators[target.indicator] = BooleanType.coerce(value).value
        else frame.symbols[(target as DataRefExpr).definition!!] = value
    }

    private fun condition(frame: Frame, e: Expression) = (eval(frame, e) as? BooleanValue)?.value ?: throw IllegalStateException("A condition is expected")

    private fun number(frame: Frame, e: Expression) = (eval(frame, e) as? NumberValue)?.bigDecimal ?: throw IllegalStateException("A number is expected")

    private fun number(n: BigDecimal): Value = if (n.signum() == 0 || n.stripTrailingZeros().scale() <= 0) IntValue(n.toLong()) else DecimalValue(n)

    private fun eval(frame: Frame, e: Expression): Value = when (e) {
        is NumberLiteral -> number(e.value)
        is StringLiteral -> StringValue(e.value, true)
        is BooleanLiteral -> BooleanValue(e.value)
        is FigurativeConstant -> if (e.blanks) StringValue("", true) else ZerosValue
        is DataRefExpr -> frame.symbols[e.definition!!]
        is IndicatorExpr -> BooleanValue(frame.indicators[e.indicator] == true)
        is TrimExpr -> StringValue(eval(frame, e.operand).text().trim(), true)
        is NotExpr -> BooleanValue(!condition(frame, e.operand))
        is MinusExpr -> number(number(frame, e.operand).negate())
        is BinaryExpr -> when (e.operator) {
            "AND" -> BooleanValue(condition(frame, e.left) && condition(frame, e.right))
            "OR" -> BooleanValue(condition(frame, e.left) || condition(frame, e.right))
            "-" -> number(number(frame, e.left) - number(frame, e.right))
            "*" -> number(number(frame, e.left) * number(frame, e.right))
            "/" -> number(number(frame, e.left).divide(number(frame, e.right), MathContext.DECIMAL64))
            "+" -> {
                val l = eval(frame, e.left)
                val r = eval(frame, e.right)
                if (l is NumberValue && r is NumberValue) number(l.bigDecimal + r.bigDecimal)
                else if (l !is NumberValue && r !is NumberValue) StringValue(l.text() + r.text(), true)
                else throw IllegalStateException("Cannot add ${l.render()} and ${r.render()}")
            }
            else -> {
                val c = compare(eval(frame, e.left), eval(frame, e.right))
                BooleanValue(when (e.operator) { "=" -> c == 0; "<>" -> c != 0; "<" -> c < 0; ">" -> c > 0; "<=" -> c <= 0; else -> c >= 0 })
            }
        }
    }

    /** Numbers by value, characters blank-padded to the same length. */
    private fun compare(l: Value, r: Value): Int = when {
        l is NumberValue && r is NumberValue -> l.bigDecimal.compareTo(r.bigDecimal)
        l is BooleanValue && r is BooleanValue -> l.value.compareTo(r.value)
        else -> {
            val length = maxOf(l.text().length, r.text().length)
            l.text().padEnd(length).compareTo(r.text().padEnd(length))
        }
    }

    private companion object {
        const val LR = "*INLR"
    }
}
