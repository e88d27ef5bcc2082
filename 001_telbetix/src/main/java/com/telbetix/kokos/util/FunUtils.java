package com.telbetix.kokos.util;

import com.telbetix.kokos.model.Fun;

public class FunUtils {

    /**
     * The ping FUN is F(;PING;): it only checks that the handler answers.
     */
    public static boolean isPing(Fun fun) {
        return "PING".equals(fun.getService());
    }
}
