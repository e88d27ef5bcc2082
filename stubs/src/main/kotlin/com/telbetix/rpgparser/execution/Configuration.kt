// Stand-in for the RPG interpreter (com.telbetix.rpgparser), which no registry serves: a plain fixed-form RPG
// subset written from its callers (configuration, callbacks and error events).
package com.telbetix.rpgparser.execution

import com.telbetix.dbnative.DBNativeAccessConfig
import com.telbetix.dspfparser.linesclassifier.DSPFRecord
import com.telbetix.rpgparser.interpreter.FileMetadata
import com.telbetix.rpgparser.interpreter.IMemorySliceStorage
import com.telbetix.rpgparser.interpreter.ISymbolTable
import com.telbetix.rpgparser.interpreter.InterpreterCore
import com.telbetix.rpgparser.interpreter.OnExfmtResponse
import com.telbetix.rpgparser.interpreter.RuntimeInterpreterSnapshot
import com.telbetix.rpgparser.interpreter.SystemInterface
import com.telbetix.rpgparser.interpreter.Value
import com.telbetix.rpgparser.parsing.facade.CopyId
import com.telbetix.rpgparser.parsing.facade.SourceReference
import java.io.File

/** Everything a run or a compile reads: memory slices, callbacks, reload (native DB) settings and options. */
class Configuration(
    val memorySliceStorage: IMemorySliceStorage? = null,
    var jarikoCallback: JarikoCallback = JarikoCallback(),
    var reloadConfig: ReloadConfig? = null,
    var dspfConfig: DspfConfig? = null,
    val defaultActivationGroupName: String = "*DFTACTGRP",
    var options: Options = Options()
)

/** [debuggingInformation] keeps the copy blocks in the compilation unit; [compiledProgramsDir] is searched for NAME.bin first. */
data class Options(
    var muteSupport: Boolean = false,
    var compiledProgramsDir: File? = null,
    var muteVerbose: Boolean = false,
    var toAstConfiguration: ToAstConfiguration = ToAstConfiguration(),
    var callProgramHandler: CallProgramHandler? = null,
    var dumpSourceOnExecutionError: Boolean? = false,
    var debuggingInformation: Boolean = false
)

class ToAstConfiguration

class DspfConfig

/** Consulted on every CALL before the program finders; a null result means "not handled". */
class CallProgramHandler(val handleCall: (programName: String, systemInterface: SystemInterface, params: LinkedHashMap<String, Value>) -> List<Value>?)

class ReloadConfig(val nativeAccessConfig: DBNativeAccessConfig, val metadataProducer: (dbFile: String) -> FileMetadata)

/** The hooks the interpreter calls while it compiles and runs programs. */
class JarikoCallback {
    var onInterpreterCreation: (InterpreterCore) -> Unit = {}
    var onEnterPgm: (programName: String, symbolTable: ISymbolTable) -> Unit = { _, _ -> }
    var onExitPgm: (programName: String, symbolTable: ISymbolTable, error: Throwable?) -> Unit = { _, _, _ -> }
    var onEnterCopy: (CopyId) -> Unit = {}
    var onExitCopy: (CopyId) -> Unit = {}
    var onEnterStatement: (absoluteLine: Int, sourceReference: SourceReference) -> Unit = { _, _ -> }
    var onError: (ErrorEvent) -> Unit = {}
    var beforeCopyInclusion: (copyId: CopyId, source: String?) -> String? = { _, source -> source }
    var logInfo: (channel: String, message: String) -> Unit = { _, _ -> }
    var startJarikoTrace: (JarikoTrace) -> Unit = {}
    var finishJarikoTrace: () -> Unit = {}
    var onExfmt: (DSPFRecord, RuntimeInterpreterSnapshot) -> OnExfmtResponse? = { _, _ -> null }
}

enum class ErrorEventSource { Parser, Interpreter }

/** An error of a source: [sourceReference] holds the program or copy, the line relative to it and the position. */
data class ErrorEvent(
    val error: Throwable,
    val errorEventSource: ErrorEventSource,
    val absoluteLine: Int?,
    val sourceReference: SourceReference?,
    val fragment: String = ""
)

enum class JarikoTraceKind { Parsing, RpgProgram }

data class JarikoTrace(val kind: JarikoTraceKind, val description: String = "")
