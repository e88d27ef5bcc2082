/*
 * Holds per-section converter arguments keyed by section id. LayoutConverter fills the map while
 * parsing and reads it when rendering XML, and the no-argument constructor starts with an empty
 * HashMap.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import java.util.HashMap;
import java.util.Map;

public class LayoutContext {
	
	private Map<String, LayoutSectionContext> sectionContextMap;

	public LayoutContext() {
		sectionContextMap = new HashMap<>();
	}

	public LayoutContext(Map<String, LayoutSectionContext> sectionContextMap) {
		super();
		this.sectionContextMap = sectionContextMap;
	}

	public Map<String, LayoutSectionContext> getSectionContextMap() {
		return sectionContextMap;
	}

	public void setSectionContextMap(Map<String, LayoutSectionContext> sectionContextMap) {
		this.sectionContextMap = sectionContextMap;
	}

}
