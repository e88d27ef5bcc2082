package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

/**
 * A service of the tests that calls the program of object 2 with WHO from object 1, and answers
 * each parameter it returns as a message NAME=value.
 */
public class KS_TEST_PGM extends KokosService {

    @ServiceMethod("")
    public void call(Fun fun, ExecutionContext context) throws Exception {
        LinkedHashMap<String, Value> params = new LinkedHashMap<>();
        params.put("WHO", new StringValue(fun.getObj1().getK(), true));
        callProgram(fun.getObj2().getK(), params).forEach((name, value) -> writeMessage(TelbetixMessageBuilder.builder()
                .message(name + "=" + value.asString().getValue().trim()).gravity(TelbetixMessage.TelbetixMessageGravity.INFO).build()));
    }
}
