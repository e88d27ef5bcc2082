package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.rpgparser.parsing.facade.SourceReference;

/**
 * Called before each statement the debuggee runs, with the source it belongs to and its line.
 */
@FunctionalInterface
public interface StatementConsumer {

	void accept(DebuggingSource debuggingSource, SourceReference sourceReference);
}
