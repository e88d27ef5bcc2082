// Stand-in for the RPG interpreter (com.telbetix.rpgparser), which no registry serves: copy members, the blocks
// they fill in an expanded source, and source references.
package com.telbetix.rpgparser.parsing.facade

import com.strumenta.kolasu.model.Position
import java.util.regex.Pattern

/** A /COPY, /INCLUDE or /API directive; group 1 is the copy name, "FILE,MEMBER" or a bare member. */
@JvmField
val PATTERN: Pattern = Pattern.compile("/(?:COPY|INCLUDE|API)\\s+((?:[\\w£$#@]+,)?[\\w£$#@]+)", Pattern.CASE_INSENSITIVE)

/** The source text of a copy member. */
class Copy(val source: String)

data class CopyId(val library: String?, val file: String?, val member: String) {
    override fun toString() = (library?.let { "$it/" } ?: "") + (file?.let { "$it," } ?: "") + member

    companion object {
        /** "FILE,MEMBER" or a bare member (file QRPGLESRC), as written after /COPY. */
        internal fun of(name: String): CopyId = name.uppercase().split(",").let {
            if (it.size == 2) CopyId(null, it[0], it[1]) else CopyId(null, "QRPGLESRC", it[0])
        }
    }
}

/** The lines [start]..[end] (absolute, 1-based) of the expanded source that came from a copy, inside [parent] if nested. */
class CopyBlock(val copyId: CopyId, val start: Int, var end: Int, val parent: CopyBlock?) {
    internal fun contains(line: Int) = line in start..end
    internal fun depth(): Int = (parent?.depth() ?: 0) + 1
    override fun toString() = "CopyBlock($copyId, $start..$end)"
}

class CopyBlocks(private val blocks: List<CopyBlock>) : Iterable<CopyBlock> {
    override fun iterator() = blocks.iterator()

    /** The innermost block holding [absoluteLine], or null when the line is the program's own. */
    internal fun blockOf(absoluteLine: Int): CopyBlock? = blocks.filter { it.contains(absoluteLine) }.maxByOrNull { it.depth() }

    /** The line number within its own source (program or copy) of [absoluteLine], with the block it belongs to. */
    fun relativeLine(absoluteLine: Int): Pair<Int, CopyBlock?> {
        val block = blockOf(absoluteLine)
        val start = block?.start ?: 1
        // Each copy nested before the line replaced its one directive line with its whole content.
        val shift = blocks.filter { it.parent === block && it.end < absoluteLine && it.start >= start }.sumOf { it.end - it.start }
        return Pair(absoluteLine - start + 1 - shift, block)
    }
}

enum class SourceReferenceType { Program, Copy }

/** A line of a program ([sourceId] is its name) or of a copy ([sourceId] is the CopyId string), relative to that source. */
data class SourceReference @JvmOverloads constructor(
    val sourceReferenceType: SourceReferenceType,
    val sourceId: String,
    val relativeLine: Int,
    val position: Position? = null
)
