// Stand-in for the RPG interpreter (com.telbetix.rpgparser), which no registry serves: the host system of a run,
// finding RPG programs through the program finders and Java programs in the interop packages.
package com.telbetix.rpgparser.jvminterop

import com.telbetix.rpgparser.execution.Configuration
import com.telbetix.rpgparser.execution.MainExecutionContext
import com.telbetix.rpgparser.interpreter.Program
import com.telbetix.rpgparser.interpreter.RpgProgram
import com.telbetix.rpgparser.interpreter.SystemInterface
import com.telbetix.rpgparser.parsing.ast.SourceProgram
import com.telbetix.rpgparser.parsing.facade.CopyId
import com.telbetix.rpgparser.rpginterop.RpgSystem
import java.io.PrintStream
import java.util.Properties

open class JavaSystemInterface @JvmOverloads constructor(private val configuration: Configuration? = null) : SystemInterface {
    /** What DSPLY calls. */
    var onDisplay: (message: String, printStream: PrintStream) -> Unit = { message, printStream -> printStream.println(message) }
    var loggingConfiguration: Properties? = null
    val rpgSystem = RpgSystem()
    private val javaInteropPackages = mutableListOf<String>()

    /** A program with no RPG source is looked for as a [Program] class with a no-argument constructor in these packages. */
    fun addJavaInteropPackage(packageName: String) {
        javaInteropPackages.add(packageName)
    }

    override fun display(value: String) = onDisplay(value, System.out)

    /** The options' compiled programs dir (NAME.bin) first, then the program finders, then the Java interop packages. */
    override fun findProgram(name: String): Program? = MainExecutionContext.execute(configuration ?: Configuration(), this) { context ->
        context.configuration.options.compiledProgramsDir?.resolve("$name.bin")?.takeIf { it.isFile }
            ?.inputStream()?.use { RpgProgram.fromInputStream(it, name, SourceProgram.BINARY) }
            ?: rpgSystem.getProgram(name)
            ?: javaInteropPackages.firstNotNullOfOrNull { javaProgram("$it.$name") }
    }

    private fun javaProgram(className: String): Program? = try {
        Class.forName(className).getDeclaredConstructor().newInstance() as? Program
    } catch (_: ClassNotFoundException) {
        null
    }

    override fun findCopy(copyId: CopyId) = rpgSystem.findCopy(copyId)
}
