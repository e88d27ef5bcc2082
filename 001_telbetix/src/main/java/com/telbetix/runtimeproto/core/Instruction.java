/*
 * Lists the instruction names a program may contain, covering file and record access, variables,
 * assertions, table building, calls and returns.
 */
package com.telbetix.runtimeproto.core;

public enum Instruction {
    CALL, GET, READFILE, WRITEFILE, WAIT, SUBMIT, OPEN, CLOSE, VAR, ADD, KEY, CHAIN, SETLL, SETGT,
    READ, READP, READE, READPE, RECFMT, RECFLD, WRITE, DELETE, UPDATE,
    ASSERTNE, ASSERTEQ, ASSERTCN, ASSERTNC,
    ASSERTVAREQ, ASSERTVARNE, ASSERTVARCN, ASSERTVARNC,TIME,
    RETURN,
    ENTRY,
    CREATETABLE,
    COL,
    ROW
}
