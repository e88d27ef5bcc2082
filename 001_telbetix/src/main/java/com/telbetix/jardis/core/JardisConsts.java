/*
 * Shared constants. LanguageId keys each session's pathByLanguageId mapping to a source folder
 * name.
 */
package com.telbetix.jardis.core;

public class JardisConsts {

	public enum LanguageId {
		RPG
	}
}
