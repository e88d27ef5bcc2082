package com.telbetix.jardis.jariko.dap.handler;

/**
 * detached: a launch session or none; attached: waiting for a program; debugging: running one;
 * debugged: the program ended.
 */
public enum AttachedState {
	detached, attached, debugging, debugged
}
