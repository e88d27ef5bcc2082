/*
 * Serves the authorization check used by the tests. AUT.SRV reads the user from the code of object
 * 1 and the function from the code of object 2. It answers a single INFO message: OK, or a refusal
 * when the user is INTRUDER.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

/**
 * Authorization service of the tests: the user INTRUDER may run nothing.
 */
public class KS_TEST_AUT extends KokosService {

    @ServiceMethod("AUT.SRV")
    public void authorize(Fun fun, ExecutionContext context) {
        String user = fun.getObj1().getK();
        // A refusal is sent with gravity INFO as well; only the text tells it apart from OK.
        writeMessage(TelbetixMessageBuilder.builder()
                .message(user.equals("INTRUDER") ? "User " + user + " may not run " + fun.getObj2().getK() : "OK")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO).build());
    }
}
