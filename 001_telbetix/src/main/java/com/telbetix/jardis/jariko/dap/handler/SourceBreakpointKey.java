/*
 * A hash key that pairs a source reference type with a name, so the same type and name select the
 * same breakpoints.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.util.Objects;

/**
 * The breakpoints of a program or of a copy, by type and name.
 */
public class SourceBreakpointKey {

	private final SourceReferenceType sourceReferenceType;
	private final String name;

	public SourceBreakpointKey(SourceReferenceType sourceReferenceType, String name) {
		this.sourceReferenceType = sourceReferenceType;
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		// The enum types are compared by identity and the names by Objects.equals, so two keys
		// with null names and the same type are equal.
		return o instanceof SourceBreakpointKey key && sourceReferenceType == key.sourceReferenceType && Objects.equals(name, key.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceReferenceType, name);
	}
}
