/*
 * Builds a Scheda with ScpSchInterpreter and writes it as the answer. The default method lets the
 * interpreter read everything from the Fun and the context. INT.B64 instead reads base64-encoded
 * Scheda text from the text entry of the Fun's P parameter, decodes it, and passes it with the Fun
 * and the context to buildSchedaFromText. A missing or blank text entry yields an error message
 * and no Scheda.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.dsl.scpsch.ScpSchInterpreter;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Base64;
import java.util.Map;

public class KS_203_01 extends KokosService {

    @ServiceMethod("")
    public void execute(Fun fun, ExecutionContext context) throws Exception {
        TelbetixSch sch = new ScpSchInterpreter().buildScheda(fun, context);
        writeSch(sch);
    }

    @DocsServiceMethod(
            component = "EXD",
            function = "INT.B64",
            description = "Interprets a base64 encoded text as a Scheda and returns the resulting TelbetixSch.",
            p = @DocsServiceParam(
                    optional = false,
                    param = "text",
                    description = "base64 encoded sch content")
    )
    @ServiceMethod("INT.B64")
    public void genSch(Fun fun, ExecutionContext context) throws Exception {
        // The parameter comes from P, not INPUT, and the parsed map is used as returned, without a
        // case-insensitive wrapper.
        Map<String, String> pParams = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        var encoded = pParams.get("text");
        // isBlank also rejects values made only of whitespace, so these count as missing.
        if (encoded == null || encoded.isBlank()) {
            var error = new TelbetixMessage();
            error.setGravity(TelbetixMessage.TelbetixMessageGravity.ERROR);
            error.setMode(TelbetixMessage.TelbetixMessageMode.PN);
            error.setMessage("GEN.SCH requires P(text(<base64-encoded-sch-content>))");
            writeMessage(error);
            return;
        }
        // The decoded bytes become a String in the platform default charset. Malformed base64
        // throws IllegalArgumentException, and nothing is written.
        var schText = new String(Base64.getDecoder().decode(encoded));
        TelbetixSch sch = new ScpSchInterpreter().buildSchedaFromText(schText, fun, context);
        writeSch(sch);
    }
}
