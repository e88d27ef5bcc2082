/*
 * Supplies strings one at a time. The implementations shown return null once exhausted.
 */
package com.telbetix.runtimeproto.core;

public interface Iterator {
    public String next();
}
