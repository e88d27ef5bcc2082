// Stand-in for the RPG interpreter (com.telbetix.rpgparser), which no registry serves: the entry point that runs
// a program by name, and the thread-bound execution context.
package com.telbetix.rpgparser.execution

import com.telbetix.rpgparser.interpreter.Interpreter
import com.telbetix.rpgparser.interpreter.ProgramParam
import com.telbetix.rpgparser.interpreter.StringValue
import com.telbetix.rpgparser.interpreter.SystemInterface
import com.telbetix.rpgparser.interpreter.Value
import com.telbetix.rpgparser.interpreter.text
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder

/** The program [name], looked up through [programFinders] (added to the system's) when it is called. */
@JvmOverloads
fun getProgram(name: String, systemInterface: SystemInterface = JavaSystemInterface(), programFinders: List<RpgProgramFinder> = emptyList()): CommandLineProgram {
    (systemInterface as? JavaSystemInterface)?.rpgSystem?.addProgramFinders(programFinders)
    return CommandLineProgram(name, systemInterface)
}

class CommandLineProgram(val name: String, val systemInterface: SystemInterface) {
    /** Runs the program with its entry parameters given in order. */
    fun singleCall(parms: List<String>, configuration: Configuration): CommandLineParms =
        call(configuration) { params -> LinkedHashMap(params.zip(parms).associate { (p, v) -> p.name to p.type.coerce(StringValue(v, true)) }) }

    /** Runs the program with its entry parameters given by name. */
    fun singleCall(parms: Map<String, Value>, configuration: Configuration): CommandLineParms =
        call(configuration) { params ->
            LinkedHashMap<String, Value>().apply {
                params.forEach { p -> (parms[p.name] ?: parms.entries.firstOrNull { it.key.equals(p.name, true) }?.value)?.let { put(p.name, p.type.coerce(it)) } }
            }
        }

    /** The memory slice storage is opened and committed (rolled back on error) around the whole run. */
    private fun call(configuration: Configuration, bind: (List<ProgramParam>) -> LinkedHashMap<String, Value>): CommandLineParms =
        MainExecutionContext.execute(configuration, systemInterface) { context ->
            if (context.executionProgramName == null) context.executionProgramName = name
            val previous = context.interpreter
            val storage = configuration.memorySliceStorage
            storage?.open()
            storage?.beginTrans()
            try {
                context.interpreter = Interpreter(configuration, systemInterface)
                val program = systemInterface.findProgram(name) ?: throw IllegalArgumentException("Program $name not found")
                val params = program.params()
                val result = program.execute(systemInterface, bind(params))
                storage?.commitTrans()
                CommandLineParms(result.map { it.text() }, LinkedHashMap(params.zip(result).associate { (p, v) -> p.name to v }))
            } catch (e: Throwable) {
                storage?.rollbackTrans()
                throw e
            } finally {
                context.interpreter = previous
                storage?.close()
            }
        }
}

/** The entry parameters after a run, in order and by name. */
data class CommandLineParms(val parmsList: List<String>, val namedParams: Map<String, Value>)

/** The execution bound to the current thread: programs load and run inside it. */
object MainExecutionContext {
    private val current = ThreadLocal<Context>()

    internal val context: Context? get() = current.get()

    fun isCreated() = current.get() != null

    /** Runs [mainExecutionContext] in the current context, or in a new one for this configuration when there is none. */
    fun <T> execute(configuration: Configuration, systemInterface: SystemInterface, mainExecutionContext: (Context) -> T): T {
        current.get()?.let { return mainExecutionContext(it) }
        val context = Context(configuration, systemInterface)
        current.set(context)
        try {
            return mainExecutionContext(context)
        } finally {
            current.remove()
        }
    }
}

class Context internal constructor(val configuration: Configuration, val systemInterface: SystemInterface) {
    var executionProgramName: String? = null
    internal var interpreter: Interpreter? = null
}
