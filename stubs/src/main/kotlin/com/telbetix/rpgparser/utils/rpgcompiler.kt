// Stand-in for the RPG interpreter (com.telbetix.rpgparser), which no registry serves: the compiler that checks a
// source and writes it in BIN form.
package com.telbetix.rpgparser.utils

import com.telbetix.rpgparser.execution.Configuration
import com.telbetix.rpgparser.execution.MainExecutionContext
import com.telbetix.rpgparser.interpreter.loadCompilationUnit
import com.telbetix.rpgparser.interpreter.writeBin
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder
import java.io.InputStream
import java.io.OutputStream

enum class Format { BIN }

/**
 * Parses [src], its copies found through [programFinders]; reports every error to the configuration's onError and
 * then throws, else writes the program to [out] in [format], which RpgProgram.fromInputStream(.., BINARY) reads.
 */
fun compile(
    src: InputStream, out: OutputStream, format: Format = Format.BIN, muteSupport: Boolean = false,
    programFinders: List<RpgProgramFinder> = emptyList(), configuration: Configuration = Configuration()
) {
    val systemInterface = JavaSystemInterface(configuration).apply { rpgSystem.addProgramFinders(programFinders) }
    MainExecutionContext.execute(configuration, systemInterface) { context ->
        val cu = loadCompilationUnit(src.readBytes().toString(Charsets.UTF_8), context.executionProgramName ?: "", false, programFinders, configuration)
        when (format) {
            Format.BIN -> writeBin(cu, out)
        }
    }
}
