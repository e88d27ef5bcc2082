/*
 * Declares the outbound side that an LSP handler sees: notifications, diagnostics and window
 * messages, requests whose reply is passed to a callback, a per-connection attribute store, and a
 * source of ids for outgoing requests.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.LogMessageParams;
import com.telbetix.jardis.core.lsp.model.PublishDiagnosticsParams;
import com.telbetix.jardis.core.lsp.model.ResponseMessage;
import com.telbetix.jardis.core.lsp.model.ShowMessageParams;

import java.io.IOException;
import java.util.function.Consumer;

public interface Context extends com.telbetix.jardis.core.Context {

    public void publishDiagnosticParams(PublishDiagnosticsParams params) throws IOException;

    public void sendWindowShowMessage(ShowMessageParams params) throws IOException;

    public void sendLogMessage(LogMessageParams params) throws IOException;

    /**
     * The consumer receives the reply whose id matches this request's id, and it is called at most
     * once.
     */
    public void sendRequestMessage(String method, Object params, Consumer<ResponseMessage> consume) throws IOException;

    public void sendNotificationMessage(String method, Object params) throws IOException;

    public Object putAttribute(String name, Object attribute);

    public Object getAttribute(String name);

    /**
     * Each call returns a new id, for example for a dynamic registration.
     */
    public String nextId();

}
