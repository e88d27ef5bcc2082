/*
 * A copy source keeps its breakpoints in its own list. The statements it can stop on come from
 * outside, and DebuggingSourcesMgr shares one such list among every copy object with the same
 * name.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * A copy source: it can stop on the statements it is given.
 */
public abstract class DebuggingCopy extends AbstractDebuggingSource {

	private List<SourceReference> statements = new ArrayList<>();
	private final List<SourceReference> breakpoints = new ArrayList<>();

	public DebuggingCopy(Source source, String name, Supplier<Integer> uniqueReferenceIdSupplier) {
		super(source, name, uniqueReferenceIdSupplier);
	}

	public void setStatements(List<SourceReference> statements) {
		// The list reference is stored, not copied, so entries the caller adds later change what
		// canBreak accepts.
		this.statements = statements;
	}

	@Override
	public boolean canBreak(SourceReference sourceReference) {
		// A linear search that relies on SourceReference equality.
		return statements.contains(sourceReference);
	}

	@Override
	public List<SourceReference> getBreakpoints() {
		return breakpoints;
	}
}
