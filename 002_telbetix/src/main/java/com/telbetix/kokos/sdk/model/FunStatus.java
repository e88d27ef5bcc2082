/*
 * The state of a FUN run: running, failed or completed.
 */
package com.telbetix.kokos.sdk.model;

public enum FunStatus {
    RUNNING, FAILED, COMPLETED
}
