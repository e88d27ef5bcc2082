package com.telbetix.kokos.sdk.fun;

/**
 * FUN templates the SDK fills in with String.format.
 */
public enum FunCatalogue {
    /**
     * Authorization service, user, service asked for, whole FUN; answers a feedback whose first
     * message is OK when the user may run it.
     */
    SERVICE_AUTHORIZATION_FUN("F(FBK;%s;AUT.SRV) 1(;;%s) 2(;;%s) INPUT(FUN(%s))"),
    /**
     * Program and its parameters as Name(value) pairs.
     */
    EXECUTE_PROGRAM_FUN("F(EXB;%s;) INPUT(%s)"),
    /**
     * A FUN to run after a delay in seconds.
     */
    EXECUTE_PROGRAM_AFTER_DELAY_FUN("F(FBK;*DELAY;EXE) INPUT(FUN(%s) Delay(%d))");

    private final String fun;

    FunCatalogue(String fun) {
        this.fun = fun;
    }

    public String getFun() {
        return fun;
    }
}
