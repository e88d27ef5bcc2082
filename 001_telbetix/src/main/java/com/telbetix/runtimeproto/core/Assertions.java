package com.telbetix.runtimeproto.core;

/**
 * The four comparison kinds, with their meanings listed below the constants.
 */
public enum Assertions {
    EQ, NE, CN, NC;
//    EQ = equal
//    NE = not equal
//    CN = contains
//    NC = not contains
}
