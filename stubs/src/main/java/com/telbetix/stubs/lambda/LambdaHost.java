// Stand-in for the AWS Lambda host, which can't run here: it does the host's part for a RequestStreamHandler.
package com.telbetix.stubs.lambda;

import com.amazonaws.services.lambda.runtime.ClientContext;
import com.amazonaws.services.lambda.runtime.CognitoIdentity;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Args: the handler class, then one or more request JSON files. Each request is handed to the handler with a
 * context; its response, or the error the handler threw (as Lambda reports it), is printed on one line.
 */
public class LambdaHost {

    public static void main(String[] args) throws Exception {
        RequestStreamHandler handler = (RequestStreamHandler) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        for (int i = 1; i < args.length; i++) {
            System.out.println(invoke(handler, Files.newInputStream(Paths.get(args[i])), args[0]));
        }
    }

    static String invoke(RequestStreamHandler handler, InputStream request, String functionName) {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        try (request) {
            handler.handleRequest(request, response, new HostContext(functionName));
            return response.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            // The error lacks the stackTrace field that Lambda adds.
            error.addProperty("errorMessage", String.valueOf(e.getMessage()));
            error.addProperty("errorType", e.getClass().getName());
            return error.toString();
        }
    }

    private record HostContext(String functionName, String requestId, long deadline) implements Context {
        HostContext(String functionName) {
            // The deadline is a fixed 15 minutes, not the function's configured timeout.
            this(functionName, UUID.randomUUID().toString(), System.currentTimeMillis() + 900_000);
        }

        public String getAwsRequestId() { return requestId; }
        public String getLogGroupName() { return "/aws/lambda/" + functionName; }
        public String getLogStreamName() { return requestId; }
        public String getFunctionName() { return functionName; }
        public String getFunctionVersion() { return "$LATEST"; }
        /**
         * No ARN is given, where Lambda supplies the function's ARN.
         */
        public String getInvokedFunctionArn() { return null; }
        public CognitoIdentity getIdentity() { return null; }
        public ClientContext getClientContext() { return null; }
        public int getRemainingTimeInMillis() { return (int) Math.max(0, deadline - System.currentTimeMillis()); }
        /**
         * This is the heap limit of this JVM, not the memory configured for the function.
         */
        public int getMemoryLimitInMB() { return (int) (Runtime.getRuntime().maxMemory() >> 20); }

        public LambdaLogger getLogger() {
            return new LambdaLogger() {
                public void log(String message) { System.err.println(message); }
                public void log(byte[] message) { System.err.println(new String(message, StandardCharsets.UTF_8)); }
            };
        }
    }
}
