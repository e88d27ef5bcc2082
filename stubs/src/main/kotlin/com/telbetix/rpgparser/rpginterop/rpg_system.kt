// Stand-in for the RPG interpreter (com.telbetix.rpgparser), which no registry serves: program finders and the
// directory layout of RPG sources (DIR/NAME.rpgle, copies at DIR/FILE/MEMBER.rpgle).
package com.telbetix.rpgparser.rpginterop

import com.telbetix.rpgparser.interpreter.RpgProgram
import com.telbetix.rpgparser.parsing.ast.Api
import com.telbetix.rpgparser.parsing.ast.ApiDescriptor
import com.telbetix.rpgparser.parsing.ast.ApiId
import com.telbetix.rpgparser.parsing.ast.SourceProgram
import com.telbetix.rpgparser.parsing.facade.Copy
import com.telbetix.rpgparser.parsing.facade.CopyId
import java.io.File

interface RpgProgramFinder {
    fun findRpgProgram(nameOrSource: String): RpgProgram?
    fun findCopy(copyId: CopyId): Copy?
    fun findApi(apiId: ApiId): Api? = null
    fun findApiDescriptor(apiId: ApiId): ApiDescriptor? = null
}

/** The file of a copy under [dir]: DIR/FILE/MEMBER.rpgle, or null when there is none. */
fun CopyId.toFile(dir: File): File? =
    listOf(member, member.lowercase()).map { File(File(dir, file ?: "QRPGLESRC"), "$it.rpgle") }.firstOrNull { it.isFile }

/** Finds programs as DIR/NAME.rpgle and copies as DIR/FILE/MEMBER.rpgle. */
open class DirRpgProgramFinder(val directory: File?) : RpgProgramFinder {
    override fun findRpgProgram(nameOrSource: String): RpgProgram? {
        val file = listOf(nameOrSource, nameOrSource.uppercase()).map { File(directory, "$it.rpgle") }.firstOrNull { it.isFile } ?: return null
        return RpgProgram.fromSource(file.readText(), nameOrSource, SourceProgram.RPGLE, listOf(this))
    }

    override fun findCopy(copyId: CopyId) = directory?.let { copyId.toFile(it) }?.let { Copy(it.readText()) }

    override fun toString() = "DirRpgProgramFinder($directory)"
}

/** The program finders of a system; those added last are searched first. */
class RpgSystem {
    val programFinders = mutableListOf<RpgProgramFinder>()

    fun addProgramFinders(finders: List<RpgProgramFinder>) {
        val others = programFinders.filter { f -> finders.none { it === f } }
        programFinders.clear()
        programFinders.addAll(finders + others)
    }

    fun getProgram(name: String): RpgProgram? = programFinders.firstNotNullOfOrNull { it.findRpgProgram(name) }

    fun findCopy(copyId: CopyId): Copy? = programFinders.firstNotNullOfOrNull { it.findCopy(copyId) }
}
