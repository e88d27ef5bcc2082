package com.telbetix.jardis.jariko.test;

/**
 * Marks the package whose Java programs RPG sources may CALL under the default interpreter
 * context.
 */
public class DOPED {
}
