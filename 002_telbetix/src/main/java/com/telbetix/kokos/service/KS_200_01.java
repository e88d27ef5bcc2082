/*
 * Writes client-reported errors and base64-encoded messages to the server log. The default method
 * turns five known INPUT keys into labelled lines, one per key, and logs them as a single error
 * entry. PRT decodes MESSAGE from base64 and logs it at the level named by LVL. That level is
 * resolved by reflection on the logger's class, falling back to debug.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "KS_200_01", description = "Error Logging")
public class KS_200_01 extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_200_01.class.getName());
    /**
     * Maps each key to its label. Map.of defines no iteration order, so logInput sorts the keys,
     * giving ENV, ERRMSG, ERRTYP, MODE, WJSINF.
     */
    private final Map<String, String> inputKeys = Map.of(
            "ENV", "Environment",
            "ERRTYP", "Error Type",
            "ERRMSG", "Error Message",
            "WJSINF", "WJS Info",
            "MODE", "Mode"
    );

    @ServiceMethod("")
    @DocsServiceMethod(component = "FBK", function = "", input = @DocsServiceParam(param = "KEY(VALUE)", optional = false), description = "")
    public void logInput(Fun fun, ExecutionContext context) {
        String feedbackMsg = "";
        try {
            TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));

            // Example: with only ENV and ERRMSG present, the lines read Environment, Error
            // Message, Error Type, Mode, WJS Info in that order, and the last three show "-".
            feedbackMsg = inputKeys.keySet().stream()
                    .sorted()
                    .map((key) -> inputKeys.get(key) + ": " + args.getOrDefault(key, "-"))
                    .collect(Collectors.joining("\n"));

        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        // This also runs after a parse failure; the message is then the empty string set above.
        LOGGER.error(feedbackMsg);
    }

    @ServiceMethod("PRT")
    @DocsServiceMethod(component = "FBK", function = "PRT", input = {
            @DocsServiceParam(param = "MESSAGE", optional = false),
            @DocsServiceParam(param = "LVL", optional = true)
    }, description = "")
    public void printLogBase64(Fun fun, ExecutionContext context) {
        TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));

        // LVL defaults to debug. Its case does not matter, because it is lowered before the
        // lookup.
        String lvl = Optional.ofNullable(args.get("lvl")).orElse("debug");
        String messageBase64 = args.get("message");
        if(Optional.ofNullable(messageBase64).isEmpty()) {
            LOGGER.error("Message is empty in INPUT");
            return;
        }

        // The decoded bytes are read in the platform default charset. Invalid base64 throws
        // IllegalArgumentException here, outside the try, so it leaves the method.
        String message = new String(Base64.getDecoder().decode(messageBase64));
        try {
            // Looks up a public method taking one String, named like the level, on the runtime
            // logger class. An unknown name gives NoSuchMethodException and the message is logged
            // at debug; any other reflection failure logs that error instead of the message.
            Method printMethod = LOGGER.getClass().getMethod(lvl.toLowerCase(), String.class);
            printMethod.invoke(LOGGER, message);
        } catch (NoSuchMethodException methodException) {
            LOGGER.debug(message);
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
