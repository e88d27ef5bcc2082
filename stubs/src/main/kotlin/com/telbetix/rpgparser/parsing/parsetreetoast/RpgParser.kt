// Stand-in for the RPG interpreter (com.telbetix.rpgparser), which no registry serves: copy expansion and the
// parser of the fixed-form subset (D specs, C specs with EVAL, IF, DOW, subroutines, PLIST/PARM, CALL, DSPLY,
// SETON, RETURN), with the checks that report unknown opcodes, undeclared names and bad expressions.
package com.telbetix.rpgparser.parsing.parsetreetoast

import com.strumenta.kolasu.model.Point
import com.strumenta.kolasu.model.Position
import com.telbetix.rpgparser.execution.JarikoCallback
import com.telbetix.rpgparser.interpreter.BooleanType
import com.telbetix.rpgparser.interpreter.DataDefinition
import com.telbetix.rpgparser.interpreter.DataStructureType
import com.telbetix.rpgparser.interpreter.FieldDefinition
import com.telbetix.rpgparser.interpreter.FieldType
import com.telbetix.rpgparser.interpreter.NumberType
import com.telbetix.rpgparser.interpreter.StringType
import com.telbetix.rpgparser.interpreter.Type
import com.telbetix.rpgparser.parsing.ast.*
import com.telbetix.rpgparser.parsing.facade.CopyBlock
import com.telbetix.rpgparser.parsing.facade.CopyId
import com.telbetix.rpgparser.parsing.facade.PATTERN
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder

/** An error at [line] (absolute) from [startColumn] to [endColumn] (0-based). */
internal class SourceError(val message: String, val line: Int, val startColumn: Int, val endColumn: Int, val fragment: String)

internal class ExpandedSource(val lines: List<String>, val blocks: List<CopyBlock>, val errors: List<SourceError>)

internal fun String.sourceLines(): List<String> = replace("\r", "").removeSuffix("\n").split("\n")

/** Replaces each /COPY or /INCLUDE line with the copy's lines, found through [finders] and [callback]'s beforeCopyInclusion. */
internal fun expandCopies(source: String, finders: List<RpgProgramFinder>, callback: JarikoCallback): ExpandedSource {
    val out = mutableListOf<String>()
    val blocks = mutableListOf<CopyBlock>()
    val errors = mutableListOf<SourceError>()
    fun expand(text: String, parent: CopyBlock?, depth: Int) {
        for (line in text.sourceLines()) {
            val matcher = PATTERN.matcher(line)
            if (line.length > 6 && line[6] == '/' && matcher.find()) {
                val copyId = CopyId.of(matcher.group(1))
                val copy = callback.beforeCopyInclusion(copyId, finders.firstNotNullOfOrNull { it.findCopy(copyId) }?.source)
                if (copy == null || depth > 20) {
                    out.add(line)
                    errors.add(SourceError("Copy $copyId not found", out.size, matcher.start(1), matcher.end(1), matcher.group(1)))
                    continue
                }
                val block = CopyBlock(copyId, out.size + 1, out.size, parent)
                blocks.add(block)
                expand(copy, block, depth + 1)
                block.end = out.size
            } else {
                out.add(line)
            }
        }
    }
    expand(source, null, 0)
    return ExpandedSource(out, blocks, errors)
}

internal class ParsedProgram(
    val definitions: List<DataDefinition>, val main: List<Statement>, val subroutines: List<Subroutine>,
    val entryParams: List<DataDefinition>, val errors: List<SourceError>
)

private class ExprError(message: String, val start: Int, val end: Int) : Exception(message)

private class Token(val kind: Char, val text: String, val start: Int, val end: Int)

/** Token kinds: N number, S string, I name, * special (*ON, *INLR...), % built-in, O operator, E end. */
private fun tokenize(text: String, base: Int): List<Token> {
    val out = mutableListOf<Token>()
    var i = 0
    fun isName(c: Char) = c.isLetterOrDigit() || c in "_£$#@"
    while (i < text.length) {
        val c = text[i]
        val start = i
        when {
            c.isWhitespace() -> { i++; continue }
            c == '\'' -> {
                val sb = StringBuilder()
                i++
                while (true) {
                    if (i >= text.length) throw ExprError("Unterminated string literal", base + start, base + i)
                    if (text[i] == '\'') {
                        if (i + 1 < text.length && text[i + 1] == '\'') { sb.append('\''); i += 2 } else break
                    } else sb.append(text[i++])
                }
                i++
                out.add(Token('S', sb.toString(), base + start, base + i))
                continue
            }
            c.isDigit() || (c == '.' && i + 1 < text.length && text[i + 1].isDigit()) -> {
                while (i < text.length && (text[i].isDigit() || text[i] == '.')) i++
                out.add(Token('N', text.substring(start, i), base + start, base + i))
                continue
            }
            (c == '*' || c == '%') && i + 1 < text.length && text[i + 1].isLetter() && (c == '%' || out.isEmpty() || (out.last().kind == 'O' && out.last().text != ")")) -> {
                i++
                while (i < text.length && isName(text[i])) i++
                out.add(Token(c, text.substring(start, i).uppercase(), base + start, base + i))
                continue
            }
            isName(c) -> {
                while (i < text.length && isName(text[i])) i++
                out.add(Token('I', text.substring(start, i).uppercase(), base + start, base + i))
                continue
            }
            text.startsWith("<>", i) || text.startsWith("<=", i) || text.startsWith(">=", i) -> i += 2
            c in "+-*/=<>():" -> i++
            else -> throw ExprError("Unexpected character '$c'", base + i, base + i + 1)
        }
        out.add(Token('O', text.substring(start, i), base + start, base + i))
    }
    out.add(Token('E', "", base + text.trimEnd().length, base + text.trimEnd().length))
    return out
}

/** Recursive descent over OR, AND, NOT, comparisons, + -, * /, unary minus and primaries. */
private class ExprParser(text: String, base: Int, private val line: Int) {
    private val tokens = tokenize(text, base)
    private var pos = 0
    private fun peek() = tokens[pos]
    private fun next() = tokens[pos++]
    private fun at(kind: Char, vararg texts: String) = peek().kind == kind && (texts.isEmpty() || peek().text in texts)
    private fun position(start: Int, end: Int) = Position(Point(line, start), Point(line, end))
    private fun span(from: Token) = position(from.start, tokens[maxOf(pos - 1, 0)].end)

    fun expect(kind: Char, text: String) {
        if (!at(kind, text)) throw ExprError(if (peek().kind == 'E') "Expected '$text'" else "Unexpected '${peek().text}', expected '$text'", peek().start, peek().end)
        next()
    }

    fun end() {
        if (peek().kind != 'E') throw ExprError("Unexpected '${peek().text}'", peek().start, peek().end)
    }

    fun expression(): Expression = binary(0)

    private val levels = listOf(setOf("OR"), setOf("AND"), setOf("=", "<>", "<", ">", "<=", ">="), setOf("+", "-"), setOf("*", "/"))

    private fun binary(level: Int): Expression {
        if (level == levels.size) return unary()
        val first = peek()
        var left = binary(level + 1)
        while ((peek().kind == 'O' || peek().kind == 'I') && peek().text in levels[level]) {
            val op = next().text
            left = BinaryExpr(op, left, binary(level + 1), span(first))
            if (level == 2) break
        }
        return left
    }

    private fun unary(): Expression {
        val first = peek()
        return when {
            at('O', "-") -> { next(); MinusExpr(unary(), span(first)) }
            at('I', "NOT") -> { next(); NotExpr(unary(), span(first)) }
            else -> primary()
        }
    }

    fun primary(): Expression {
        val t = next()
        val p = position(t.start, t.end)
        return when (t.kind) {
            'N' -> NumberLiteral(t.text.toBigDecimalOrNull() ?: throw ExprError("Bad number ${t.text}", t.start, t.end), p)
            'S' -> StringLiteral(t.text, p)
            'I' -> if (at('O', "(")) throw ExprError("Arrays and procedures are not supported: ${t.text}", t.start, t.end) else DataRefExpr(t.text, p)
            '*' -> when (t.text) {
                "*ON" -> BooleanLiteral(true, p)
                "*OFF" -> BooleanLiteral(false, p)
                "*BLANK", "*BLANKS" -> FigurativeConstant(true, p)
                "*ZERO", "*ZEROS" -> FigurativeConstant(false, p)
                else -> if (Regex("\\*IN(LR|\\d\\d)").matches(t.text)) IndicatorExpr(t.text.substring(3), p)
                else throw ExprError("Unknown special value ${t.text}", t.start, t.end)
            }
            '%' -> {
                if (t.text != "%TRIM") throw ExprError("Built-in function ${t.text} is not supported", t.start, t.end)
                expect('O', "(")
                val operand = expression()
                expect('O', ")")
                TrimExpr(operand, span(t))
            }
            'O' -> if (t.text == "(") expression().also { expect('O', ")") }
            else throw ExprError("Unexpected '${t.text}'", t.start, t.end)
            else -> throw ExprError("Expression expected", t.start, t.end)
        }
    }
}

private fun String.col(from: Int, to: Int) = if (length <= from) "" else substring(from, minOf(to, length))

/** Parses the expanded lines of a fixed-form program; every error is collected, none stops the parse. */
internal class RpgParser(private val lines: List<String>) {
    private val errors = mutableListOf<SourceError>()
    private val definitions = mutableListOf<DataDefinition>()
    private val main = mutableListOf<Statement>()
    private val subroutines = mutableListOf<Subroutine>()
    private val entryNames = mutableListOf<DataRefExpr>()
    private val checks = mutableListOf<() -> Unit>()
    private val blocks = ArrayDeque<Block>()
    private var ds: DsBuilder? = null
    private var parms: MutableList<PlistParam>? = null
    private var entryPlist = false

    private class DsBuilder(val name: String, val length: Int?) {
        val fields = mutableListOf<FieldDefinition>()
        var offset = 0
    }

    private class Block(val opcode: String, val condition: Expression?, val position: Position, val name: String = "") {
        val stmts = mutableListOf<Statement>()
        var elseStmts: MutableList<Statement>? = null
    }

    private fun error(message: String, line: Int, start: Int, end: Int) =
        errors.add(SourceError(message, line, start, end, lines[line - 1].col(start, end).trim().ifEmpty { lines[line - 1].trim() }))

    private fun error(message: String, position: Position?) =
        position?.let { error(message, it.start.line, it.start.column, it.end.column) }

    private fun expr(text: String, base: Int, line: Int, parse: (ExprParser) -> Expression = { it.expression() }): Expression? = try {
        val parser = ExprParser(text, base, line)
        parse(parser).also { parser.end() }
    } catch (e: ExprError) {
        error("Bad expression: ${e.message}", line, e.start, maxOf(e.end, e.start + 1))
        null
    }

    fun parse(): ParsedProgram {
        lines.forEachIndexed { index, line ->
            val n = index + 1
            if (line.length < 7 || line.isBlank() || line[6] == '*' || line[6] == '/') return@forEachIndexed
            when (line[5].uppercaseChar()) {
                'H' -> {}
                'D' -> dSpec(line, n)
                'C' -> { closeDs(); cSpec(line, n) }
                else -> error("Unsupported specification '${line[5]}'", n, 5, 6)
            }
        }
        closeDs()
        blocks.forEach { error("${it.opcode} is not closed", it.position) }
        val entryParams = entryNames.mapNotNull { ref ->
            (definitions.firstOrNull { it.name == ref.name } ?: null.also { error("Entry parameter ${ref.name} is not defined", ref.position) })
        }
        checks.forEach { it() }
        return ParsedProgram(definitions, main, subroutines, entryParams, errors.sortedWith(compareBy({ it.line }, { it.startColumn })))
    }

    private fun define(definition: DataDefinition, line: Int) {
        if (definitions.any { it.name == definition.name } || definitions.any { d -> d.fields.any { it.name == definition.name } }) {
            error("${definition.name} is already defined", line, 6, 21)
        } else definitions.add(definition)
    }

    private fun closeDs() {
        val builder = ds ?: return
        ds = null
        val length = builder.length ?: builder.fields.maxOfOrNull { it.endOffset } ?: 0
        definitions.add(DataDefinition(builder.name, DataStructureType(builder.fields.map { FieldType(it.name, it.type) }, length), builder.fields))
    }

    private fun fieldType(length: Int, decimals: String, dataType: String, line: Int): Type? = when {
        dataType == "A" || (dataType.isEmpty() && decimals.isEmpty()) -> StringType(length, false)
        dataType in setOf("", "S", "P") -> decimals.ifEmpty { "0" }.toIntOrNull()?.let {
            NumberType(length - it, it, if (dataType == "P") RpgType.PACKED else RpgType.ZONED)
        } ?: null.also { error("Bad decimal positions '$decimals'", line, 40, 42) }
        else -> null.also { error("Unsupported data type '$dataType'", line, 39, 40) }
    }

    private fun dSpec(line: String, n: Int) {
        val name = line.col(6, 23).trim().split(Regex("\\s+")).first().uppercase()
        val defType = line.col(23, 25).trim().uppercase()
        val from = line.col(25, 32).trim()
        val to = line.col(32, 39).trim()
        val dataType = line.col(39, 40).trim().uppercase()
        val decimals = line.col(40, 42).trim()
        var inz: Expression? = null
        val keywordsStart = 43 + (line.col(43, 80).length - line.col(43, 80).trimStart().length)
        Regex("(\\w+)(?:\\(([^)]*)\\))?").findAll(line.col(43, 80)).forEach { m ->
            if (m.groupValues[1].uppercase() == "INZ") {
                if (m.groups[2] != null) inz = expr(m.groupValues[2], 43 + m.groups[2]!!.range.first, n, { it.primary() })
            } else error("Keyword ${m.groupValues[1]} is not supported", n, keywordsStart + m.range.first, keywordsStart + m.range.last + 1)
        }
        fun length(text: String, start: Int): Int? = text.toIntOrNull()?.takeIf { it > 0 } ?: null.also { error("Bad length '$text'", n, start, 39) }
        when (defType) {
            "DS" -> { closeDs(); ds = DsBuilder(name, to.takeIf { it.isNotEmpty() }?.let { length(it, 32) }) }
            "S" -> {
                closeDs()
                val type = length(to, 32)?.let { fieldType(it, decimals, dataType, n) } ?: return
                define(DataDefinition(name, type, initializationValue = inz), n)
            }
            "" -> {
                val builder = ds ?: return error("Subfield $name outside a data structure", n, 6, 23).let {}
                val start = if (from.isNotEmpty()) (from.toIntOrNull() ?: return error("Bad from position '$from'", n, 25, 32).let {}) - 1 else builder.offset
                val end = (if (from.isNotEmpty()) to.toIntOrNull() else to.toIntOrNull()?.let { start + it }) ?: return error("Bad length '$to'", n, 32, 39).let {}
                val type = fieldType(end - start, decimals, dataType, n) ?: return
                if (builder.fields.any { it.name == name }) return error("$name is already defined", n, 6, 21).let {}
                builder.fields.add(FieldDefinition(name, type, start, end, inz))
                builder.offset = maxOf(builder.offset, end)
            }
            else -> error("Definition type $defType is not supported", n, 23, 25)
        }
    }

    private fun target() = blocks.lastOrNull()?.let { it.elseStmts ?: it.stmts } ?: main

    private fun cSpec(line: String, n: Int) {
        val factor1 = line.col(11, 25).trim()
        val opField = line.col(25, 35)
        val opcode = opField.trim().substringBefore('(').uppercase()
        val opStart = 25 + (opField.length - opField.trimStart().length)
        val factor2 = line.col(35, 49)
        val result = line.col(49, 63).trim().uppercase()
        val extended = line.col(35, 80)
        val position = Position(Point(n, 0), Point(n, line.trimEnd().length))
        val owner = parms
        val entry = entryPlist
        parms = null
        fun close(vararg openers: String, build: (Block) -> Statement?) {
            val block = blocks.lastOrNull()
            if (block == null || block.opcode !in openers) return error("$opcode without ${openers.joinToString("/")}", n, opStart, opStart + opcode.length).let {}
            blocks.removeLast()
            build(block)?.let { target().add(it) }
        }
        fun condition() = expr(extended, 35, n) ?: BooleanLiteral(false, position)
        fun ref(name: String, start: Int) = DataRefExpr(name, Position(Point(n, start), Point(n, start + name.length)))
        when (opcode) {
            "EVAL" -> {
                var targetExpr: Expression? = null
                val value = expr(extended, 35, n) { p -> p.primary().also { targetExpr = it; p.expect('O', "=") }.let { p.expression() } }
                val t = targetExpr
                if (value != null && t != null) {
                    if (t !is DataRefExpr && t !is IndicatorExpr) error("Bad EVAL target", t.position)
                    else EvalStmt(t, value, position).also { target().add(it); checks.add { assignable(t, value) } }
                }
            }
            "IF", "DOW" -> condition().let { c -> blocks.addLast(Block(opcode, c, position)); checks.add { boolean(c) } }
            "ELSE" -> blocks.lastOrNull()?.takeIf { it.opcode == "IF" && it.elseStmts == null }?.let { it.elseStmts = mutableListOf() }
                ?: error("ELSE without IF", n, opStart, opStart + 4)
            "ENDIF" -> close("IF") { IfStmt(it.condition!!, it.stmts, it.elseStmts ?: emptyList(), it.position) }
            "ENDDO" -> close("DOW") { DowStmt(it.condition!!, it.stmts, it.position) }
            "END" -> close("IF", "DOW") {
                if (it.opcode == "IF") IfStmt(it.condition!!, it.stmts, it.elseStmts ?: emptyList(), it.position) else DowStmt(it.condition!!, it.stmts, it.position)
            }
            "BEGSR" -> if (blocks.isNotEmpty()) error("BEGSR inside ${blocks.last().opcode}", n, opStart, opStart + 5)
            else blocks.addLast(Block("BEGSR", null, position, factor1.uppercase()))
            "ENDSR" -> close("BEGSR") { subroutines.add(Subroutine(it.name, it.stmts, it.position)); null }
            "EXSR" -> {
                val name = factor2.trim().uppercase()
                target().add(ExsrStmt(name, position))
                checks.add { if (subroutines.none { it.name == name }) error("Subroutine $name is not defined", n, 35, 35 + factor2.trimEnd().length) }
            }
            "PLIST" -> if (factor1.uppercase() == "*ENTRY") { parms = mutableListOf(); entryPlist = true } else error("Only the *ENTRY PLIST is supported", n, 11, 25)
            "PARM" -> {
                if (owner == null) return error("PARM without CALL or PLIST", n, opStart, opStart + 4).let {}
                parms = owner
                val length = line.col(63, 68).trim()
                if (length.isNotEmpty() && result.isNotEmpty() && definitions.none { it.name == result }) {
                    val type = length.toIntOrNull()?.let { fieldType(it, line.col(68, 70).trim(), "", n) } ?: return error("Bad length '$length'", n, 63, 68).let {}
                    define(DataDefinition(result, type), n)
                }
                // A PARM written with its field in factor 2 only (as the editor's formatter lays it out) names that field.
                val name = result.ifEmpty { factor2.trim().uppercase() }
                if (name.isEmpty()) return error("PARM without a result field", n, opStart, opStart + 4).let {}
                val param = if (result.isEmpty()) PlistParam(ref(name, 35 + factor2.indexOf(factor2.trim())), null)
                else PlistParam(ref(result, 49), factor2.takeIf { it.isNotBlank() }?.let { expr(it, 35, n) })
                owner.add(param)
                if (entry) entryNames.add(param.target)
                else checks.add { resolve(param.target); param.factor2?.let { assignable(param.target, it) } }
            }
            "CALL" -> {
                val program = expr(factor2, 35, n) ?: return
                val params = mutableListOf<PlistParam>()
                target().add(CallStmt(program, params, position))
                parms = params
                entryPlist = false
                checks.add { typeOf(program) }
            }
            "DSPLY" -> {
                val message = factor1.takeIf { it.isNotEmpty() }?.let { expr(line.col(11, 25), 11, n) }
                val response = result.takeIf { it.isNotEmpty() }?.let { ref(it, 49) }
                target().add(DisplayStmt(message, response, position))
                checks.add { message?.let { typeOf(it) }; response?.let { resolve(it) } }
            }
            "SETON" -> {
                // Indicators go in columns 71-76; the editor's formatter puts them in factor 2.
                val indicators = listOf(70, 72, 74).map { line.col(it, it + 2).trim().uppercase() }.filter { it.isNotEmpty() }
                    .ifEmpty { factor2.trim().uppercase().split(Regex("\\s+")).filter { it.isNotEmpty() } }
                indicators.firstOrNull { !Regex("LR|\\d\\d").matches(it) }?.let { error("Bad indicator $it", n, 70, 76) }
                if (indicators.isEmpty()) error("SETON without indicators", n, opStart, opStart + 5)
                target().add(SetOnStmt(indicators, position))
            }
            "RETURN" -> target().add(ReturnStmt(position))
            "" -> error("Missing opcode", n, 25, 35)
            else -> error("Unknown opcode $opcode", n, opStart, opStart + opField.trim().length)
        }
    }

    private enum class K { NUM, STR, BOOL, ANY }

    private fun kind(type: Type) = when (type) {
        is NumberType -> K.NUM
        is BooleanType -> K.BOOL
        else -> K.STR
    }

    private fun resolve(ref: DataRefExpr): K {
        val definition = definitions.firstOrNull { it.name == ref.name } ?: definitions.flatMap { it.fields }.firstOrNull { it.name == ref.name }
        if (definition == null) {
            error("${ref.name} is not defined", ref.position)
            return K.ANY
        }
        ref.definition = definition
        return kind(definition.type)
    }

    private fun typeOf(e: Expression): K = when (e) {
        is NumberLiteral -> K.NUM
        is StringLiteral -> K.STR
        is BooleanLiteral, is IndicatorExpr -> K.BOOL
        is FigurativeConstant -> if (e.blanks) K.STR else K.ANY
        is DataRefExpr -> resolve(e)
        is TrimExpr -> expect(e.operand, K.STR, "%TRIM needs a character value").let { K.STR }
        is NotExpr -> expect(e.operand, K.BOOL, "NOT needs a condition").let { K.BOOL }
        is MinusExpr -> expect(e.operand, K.NUM, "Minus needs a number").let { K.NUM }
        is BinaryExpr -> {
            val l = typeOf(e.left)
            val r = typeOf(e.right)
            val same = if (l == K.ANY) r else if (r == K.ANY || l == r) l else null
            when (e.operator) {
                "AND", "OR" -> { if (l !in setOf(K.BOOL, K.ANY) || r !in setOf(K.BOOL, K.ANY)) error("${e.operator} needs conditions", e.position); K.BOOL }
                "+" -> same?.takeIf { it != K.BOOL } ?: K.ANY.also { error("Cannot apply + to $l and $r", e.position) }
                "-", "*", "/" -> { if (same !in setOf(K.NUM, K.ANY)) error("Cannot apply ${e.operator} to $l and $r", e.position); K.NUM }
                else -> { if (same == null) error("Cannot compare $l with $r", e.position); K.BOOL }
            }
        }
    }

    private fun expect(e: Expression, kind: K, message: String) {
        val actual = typeOf(e)
        if (actual != kind && actual != K.ANY) error(message, e.position)
    }

    private fun boolean(e: Expression) = expect(e, K.BOOL, "A condition is expected")

    private fun assignable(target: Expression, value: Expression) {
        val t = typeOf(target)
        val v = typeOf(value)
        if (t != K.ANY && v != K.ANY && t != v) error("Cannot assign a $v value to a $t field", value.position)
    }
}
