// Stand-in for the RPG interpreter (com.telbetix.rpgparser), which no registry serves: the AST of the fixed-form
// subset it runs.
package com.telbetix.rpgparser.parsing.ast

import com.strumenta.kolasu.model.Position
import com.telbetix.rpgparser.interpreter.AbstractDataDefinition
import com.telbetix.rpgparser.interpreter.DataDefinition
import com.telbetix.rpgparser.parsing.facade.CopyBlocks
import java.math.BigDecimal

enum class SourceProgram { RPGLE, BINARY }

/** [copyBlocks] is kept only when the options ask for debugging information; [source] is the expanded source. */
class CompilationUnit(
    val dataDefinitions: List<DataDefinition>,
    val main: MainBody,
    val subroutines: List<Subroutine>,
    val entryParams: List<DataDefinition>,
    val source: String,
    internal val allCopyBlocks: CopyBlocks,
    debuggingInformation: Boolean
) {
    val copyBlocks: CopyBlocks? = if (debuggingInformation) allCopyBlocks else null
}

class MainBody(val stmts: List<Statement>)

class Subroutine(val name: String, val stmts: List<Statement>, val position: Position?)

/** [position] is in the expanded source (absolute lines). */
abstract class Statement(val position: Position?)

interface CompositeStatement {
    val body: List<Statement>
}

class EvalStmt(val target: Expression, val expression: Expression, position: Position?) : Statement(position)

class IfStmt(val condition: Expression, val thenBody: List<Statement>, val elseBody: List<Statement>, position: Position?) :
    Statement(position), CompositeStatement {
    override val body get() = thenBody + elseBody
}

class DowStmt(val condition: Expression, override val body: List<Statement>, position: Position?) : Statement(position), CompositeStatement

class ExsrStmt(val subroutineName: String, position: Position?) : Statement(position)

class PlistParam(val target: DataRefExpr, val factor2: Expression?)

class CallStmt(val program: Expression, val params: List<PlistParam>, position: Position?) : Statement(position)

class DisplayStmt(val message: Expression?, val response: DataRefExpr?, position: Position?) : Statement(position)

class SetOnStmt(val indicators: List<String>, position: Position?) : Statement(position)

class ReturnStmt(position: Position?) : Statement(position)

/** Expression positions are relative to the expanded source line they are on. */
sealed class Expression(val position: Position?)

class NumberLiteral(val value: BigDecimal, position: Position?) : Expression(position)

class StringLiteral(val value: String, position: Position?) : Expression(position)

class BooleanLiteral(val value: Boolean, position: Position?) : Expression(position)

/** *BLANKS (blanks = true) or *ZEROS. */
class FigurativeConstant(val blanks: Boolean, position: Position?) : Expression(position)

class DataRefExpr(val name: String, position: Position?) : Expression(position) {
    var definition: AbstractDataDefinition? = null
}

/** *INLR, *IN01..*IN99. */
class IndicatorExpr(val indicator: String, position: Position?) : Expression(position)

class BinaryExpr(val operator: String, val left: Expression, val right: Expression, position: Position?) : Expression(position)

class NotExpr(val operand: Expression, position: Position?) : Expression(position)

class MinusExpr(val operand: Expression, position: Position?) : Expression(position)

class TrimExpr(val operand: Expression, position: Position?) : Expression(position)

class Api

class ApiDescriptor

data class ApiId(val file: String?, val member: String)
