/*
 * A Jetty handler that runs a requested function for the executeFun and executeBatchFun routes.
 * The JSON body of each request is parsed into a payload, an execution context is built from it,
 * and a ServiceCaller dispatches the function. In normal mode the function's output is streamed
 * into the response before the response is completed. In batch mode the dispatch is submitted to a
 * virtual-thread executor, its output goes to an in-memory buffer that is not sent, and the
 * response is completed at once. An IOException while parsing yields a bad request, and later
 * failures yield an internal server error.
 */
package com.telbetix.kokos.sdk.rpgle.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.rpgle.caller.ServiceCaller;
import com.telbetix.kokos.sdk.rpgle.configuration.ConfigurationUtils;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteFunHandler extends Handler.Abstract {
  private static final Logger LOGGER = LoggerFactory.getLogger(ExecuteFunHandler.class);
  /**
   * Fixed by the constructor; true selects background dispatch.
   */
  protected boolean isBatch;
  /**
   * Each handler instance has its own executor, and every submitted batch task runs on a new
   * virtual thread.
   */
  private final ExecutorService batchRequestExecutor = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().factory());

  public ExecuteFunHandler() {
    this.isBatch = false;
  }

  public ExecuteFunHandler(boolean isBatch) {
    this.isBatch = isBatch;
  }

  @Override
  public boolean handle(Request request, Response response, Callback callback) {
    // Public entry point; subclasses can call the protected overload with another API version.
    return handle(request, response, callback, ApiVersion.V2);
  }

  /**
   * The core response format is chosen only when Accept is exactly "application/telbetix-json"; a
   * list of types or added parameters do not match.
   */
  protected boolean handle(
      Request request, Response response, Callback callback, ApiVersion version) {
    var acceptHeader = request.getHeaders().get(HttpHeader.ACCEPT);
    // Only the non-batch ServiceCaller receives this flag; batch dispatch ignores it.
    boolean coreResponse = false;
    if (acceptHeader != null) {
      coreResponse = acceptHeader.equals("application/telbetix-json");
    }

    // The span closes when this method returns, including on the early bad-request return, and in
    // batch mode before the background dispatch ends.
    try (TelbetixSpan executeFunSpan = new TelbetixSpan()) {
      executeFunSpan.startSpan("Execute Fun");

      ExecuteFunPayloadDTO executeFunPayload = null;
      try (TelbetixSpan parsePayloadSpan = new TelbetixSpan()) {
        parsePayloadSpan.startSpan("Parse Payload");
        executeFunPayload = BodyParser.getJsonBodyAsPOJO(request, ExecuteFunPayloadDTO.class);
      } catch (IOException e) {
        ApiErrorHandler.badRequest(response, callback, "bad request " + e.getMessage());
        return true;
      }

      // Tags the logging MDC with session, app, user and function, so log lines for this request
      // can be correlated.
      LoggerManager.setMDCArgument(
          executeFunPayload.getContext().getUser().getSessionId(),
          executeFunPayload.getContext().getUser().getApp(),
          executeFunPayload.getContext().getUser().getUsername(),
          executeFunPayload.getFun().toString());

      try {
        ExecutionContext context =
            ExecutionContextManager.createContext(executeFunPayload.getContext());
        // Development apps reload their configuration on every request, before dispatch.
        if (context.getApp().getDevelop()) {
          ConfigurationUtils.refreshReloadConfiguration(context);
        }
        // The status is set before any body bytes are written.
        response.setStatus(HttpStatus.OK_200);
        if (isBatch) {
          // Set a correlation id to keep track of the batch request
          ExecuteFunPayloadDTO finalExecuteFunPayload = executeFunPayload;
          // A missing or empty job id is replaced with a random UUID, while an id supplied by the
          // caller is kept, so the message below always has an id to report.
          if (context.getBatchContext().getBatchJobId() == null
              || context.getBatchContext().getBatchJobId().isEmpty()) {
            BatchContext batchContext = new BatchContext(UUID.randomUUID().toString(), null);

            context.setBatchContext(batchContext);
          }

          // submit returns at once; the task keeps using the same context after this request
          // completes.
          batchRequestExecutor.submit(
              () -> {
                try {
                  ServiceCaller caller =
                      new ServiceCaller(
                          context,
                          new BufferedOutputStream(new ByteArrayOutputStream()),
                          version);
                  caller.dispatch(new Fun(finalExecuteFunPayload.getFun()));
                } catch (Exception e) {
                  // The answer has already been sent: the failure can only be logged.
                  LOGGER.error(e.getMessage(), e);
                }
              });
        } else {
          // Output is buffered, and flush at 311 pushes the remaining bytes before the final write
          // ends the response.
          OutputStream responseStream = Response.asBufferedOutputStream(request, response);
          ServiceCaller caller =
              new ServiceCaller(
                  context,
                  responseStream,
                  version,
                  coreResponse);
          caller.dispatch(new Fun(executeFunPayload.getFun()));
          responseStream.flush();
        }
        // When the context counts as batch, the response ends with a fragment such as
        // ,"messages":[{...}] whose message reads "Batch job started with id: abc" for job id abc.
        // The fragment has no enclosing braces and follows whatever the caller wrote.
        if (BatchUtils.isBatch(context)) {
          TelbetixMessage message =
              TelbetixMessageBuilder.builder()
                  .message(
                      "Batch job started with id: " + context.getBatchContext().getBatchJobId())
                  .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                  .mode(TelbetixMessage.TelbetixMessageMode.TN)
                  .build();
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          out.write(TelbetixDataStructurePrinter.utf8Encode(",\"messages\":["));
          out.write(ObjectMapperWrapper.getWriter().writeValueAsBytes(message));
          out.write(TelbetixDataStructurePrinter.utf8Encode("]"));
          // last=true completes the response and calls back once the write is done.
          response.write(true, ByteBuffer.wrap(out.toByteArray()), callback);
        } else {
          // An empty last write ends the response and completes the callback.
          response.write(true, null, callback);
        }
      } catch (Exception e) {
        // Any failure after parsing, from context creation to the final write, becomes a 500
        // through the shared error handler.
        ApiErrorHandler.internalServerError(response, callback, e);
      }

      return true;
    }
  }
}
