// Stand-in for the display-file parser (com.telbetix.dspfparser), which no registry serves: the code names
// DSPFRecord only as the record type of the interpreter's EXFMT callback.
package com.telbetix.dspfparser.linesclassifier

/** A record format of a display file, as handed to the EXFMT callback. */
class DSPFRecord(val name: String)
