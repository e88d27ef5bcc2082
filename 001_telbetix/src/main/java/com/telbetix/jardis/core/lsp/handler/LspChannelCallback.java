/*
 * Bridges a JSON-RPC text channel to an LspHandler. Each received payload is parsed and first
 * matched by id against requests this side sent. A match goes to the waiting consumer; anything
 * else is dispatched by method name to the handler, and the result or error is written back as a
 * response. onInit must run before any payload is handled or any message is sent, because it
 * stores the helper used for all sending. Outgoing requests take their ids from a counter, and
 * their reply consumers wait in a concurrent map until a payload with that id arrives.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.MalformedJsonException;
import com.telbetix.jardis.core.AuthenticationError;
import com.telbetix.jardis.core.ChannelCallback;
import com.telbetix.jardis.core.ChannelCallbackHelper;
import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.JardisUtils;
import com.telbetix.jardis.core.lsp.model.CancelParams;
import com.telbetix.jardis.core.lsp.model.CodeActionParams;
import com.telbetix.jardis.core.lsp.model.CompletionItem;
import com.telbetix.jardis.core.lsp.model.CompletionParams;
import com.telbetix.jardis.core.lsp.model.CreateFilesParams;
import com.telbetix.jardis.core.lsp.model.DeleteFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWatchedFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWorkspaceFoldersParams;
import com.telbetix.jardis.core.lsp.model.DidCloseTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidOpenTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidSaveTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.DocumentLinkParams;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandParams;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.InitializeResult;
import com.telbetix.jardis.core.lsp.model.InitializedParams;
import com.telbetix.jardis.core.lsp.model.LogMessageParams;
import com.telbetix.jardis.core.lsp.model.MessageType;
import com.telbetix.jardis.core.lsp.model.NotificationMessage;
import com.telbetix.jardis.core.lsp.model.PublishDiagnosticsParams;
import com.telbetix.jardis.core.lsp.model.RenameFilesParams;
import com.telbetix.jardis.core.lsp.model.RequestMessage;
import com.telbetix.jardis.core.lsp.model.ResponseError;
import com.telbetix.jardis.core.lsp.model.ResponseMessage;
import com.telbetix.jardis.core.lsp.model.ShowMessageParams;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressCancelParams;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LspChannelCallback implements ChannelCallback<LspHandler>, Context {

    private static final Logger LOGGER = LoggerFactory.getLogger(LspChannelCallback.class);

    /**
     * Store behind putAttribute and getAttribute. It is a ConcurrentHashMap, so handler code on
     * other threads can use it, and it throws NullPointerException for a null name or value.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    private LspHandler languageServerHandler;
    private ChannelCallbackHelper channelCallbackHelper;
    /**
     * Set through clientShutdowning. It stays null until then, which is why the shutdown case
     * checks it before calling it.
     */
    private Consumer<ChannelCallback> onClientShutdowning;

    /**
     * Holds, for each request sent by sendRequestMessage and not yet answered, its id and the
     * consumer for its reply. An entry is removed when its reply arrives.
     */
    private final Map<String, Consumer<ResponseMessage>> pendingRequestMessages = new ConcurrentHashMap<>();

    /**
     * Feeds nextId. It starts at 0 and is incremented before use, so the first id is Jardis-1.
     */
    private final AtomicInteger requestMessageIdProvider = new AtomicInteger();

    @Override
    public void onInit(ChannelCallbackHelper channelCallbackHelper, LspHandler languageServerHandler) {

        this.channelCallbackHelper = channelCallbackHelper;
        this.languageServerHandler = languageServerHandler;
        // Both fields are assigned before init runs, so the handler can already send messages
        // through this Context from inside init.
        this.languageServerHandler.init(this);
    }

    @Override
    public void cleanup() {
        languageServerHandler.cleanup();
    }

    @Override
    public void clientShutdowning(Consumer<ChannelCallback> consumer) {
        this.onClientShutdowning = consumer;
    }

    /**
     * Handles one complete JSON-RPC message. A payload that is not a JSON object makes
     * getAsJsonObject throw IllegalStateException, which leaves this method uncaught. Malformed
     * JSON is logged with the raw text and rethrown.
     */
    @Override
    public void handleReceivedPayload(String payload) throws IOException {
        LOGGER.debug("handle payload: {}", payload);

        try {

            JsonElement receivedPayload = JsonParser.parseString(payload);
            // getAsString gives the same text for a string id and a numeric id. That text is the
            // form compared with the pending-request keys.
            JsonElement idElement = receivedPayload.getAsJsonObject().get("id");
            String id = null;
            if (idElement != null) {
                id = idElement.getAsString();
            }
            Consumer<ResponseMessage> responseMessageConsumer;
            // remove both tests for the id and claims the consumer in one step, so a second
            // payload with the same id no longer matches and goes down the dispatch branch.
            if (id != null && (responseMessageConsumer = pendingRequestMessages.remove(id)) != null) {

                ResponseMessage responseMessage = new Gson().fromJson(payload, ResponseMessage.class);

                LOGGER.debug("Consuming response message {} ({})", id, responseMessage);
                responseMessageConsumer.accept(responseMessage);
                LOGGER.debug("Response message {} ({}) consumed sucessfully", id, responseMessage);
            } else {
                // A payload with no matching pending id is treated as a request or notification
                // from the client, so it must carry a method member.
                String calledMethod = receivedPayload.getAsJsonObject().get("method").getAsString();
                LOGGER.debug("Processing method {} ({})", id, calledMethod);

                // Turns the wire name into an enum constant name. For example,
                // textDocument/didOpen becomes textdocument_didopen and $/cancelRequest becomes
                // $_cancelrequest.
                String normalizedMethod = calledMethod.replace("/", "_").toLowerCase(Locale.ROOT);
                LspHandledMethod lspHandledMethod = null;
                try {
                    lspHandledMethod = LspHandledMethod.valueOf(normalizedMethod);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Method {} not found", calledMethod);
                    // -32601 is the JSON-RPC "method not found" code. A notification (no id) gets
                    // no reply.
                    if (idElement != null) {
                        sendResponseMessage(new HandlingRequestError(-32601, e), idElement);
                    }
                }

                if (lspHandledMethod != null) {
                    // params may be absent. In that case null is passed on, and each handler then
                    // receives a null parameter object.
                    JsonElement params = receivedPayload.getAsJsonObject().get("params");
                    Object result;
                    try {
                        result = invokeMethod(lspHandledMethod, params);
                    } catch (AuthenticationError e) {
                        sendResponseMessage(e, idElement);
                        throw new IOException(e);
                    } catch (Throwable e) {
                        result = e;
                    }

                    // A successful notification gets no reply, and a request always gets one. For
                    // a notification, only a Throwable that escaped invokeMethod leads to a
                    // response, since invokeMethod itself absorbs HandlingRequestError for
                    // notifications.
                    if (lspHandledMethod.isNotification() && !(result instanceof Throwable)) {
                        LOGGER.debug("Response not sent because notification");
                    } else {
                        sendResponseMessage(result, idElement);
                        if (result instanceof Throwable) {
                            LOGGER.error(((Throwable)result).getMessage(), (Throwable)result);
                        }
                        LOGGER.debug("Sent response {} {}", id, calledMethod);
                    }
                }

                LOGGER.debug("Method {} ({}) processed", id, calledMethod);
            }
        } catch (MalformedJsonException e) {
            LOGGER.error("Received payload: " + payload, e);
            throw e;
        }

    }

    @Override
    public void publishDiagnosticParams(PublishDiagnosticsParams params) throws IOException {
        sendNotificationMessage("textDocument/publishDiagnostics", params);
    }

    @Override
    public Object putAttribute(String name, Object attribute) {
        return attributes.put(name, attribute);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The atomic counter gives each call a distinct value even across threads. For example, the
     * first two calls return Jardis-1 and then Jardis-2.
     */
    @Override
    public String nextId() {
        return "Jardis-" + requestMessageIdProvider.incrementAndGet();
    }

    @Override
    public void sendWindowShowMessage(ShowMessageParams params) throws IOException {
        sendNotificationMessage("window/showMessage", params);
    }

    @Override
    public void sendLogMessage(LogMessageParams params) throws IOException {
        sendNotificationMessage("window/logMessage", params);
    }

    /**
     * Unlike a notification, this request is given an id, and its consumer is registered under
     * that id.
     */
    @Override
    public void sendRequestMessage(String method, Object params, Consumer<ResponseMessage> consume) throws IOException {
        RequestMessage<String, Object> requestMessage = new RequestMessage<>();
        requestMessage.setId(nextId());
        requestMessage.setMethod(method);
        requestMessage.setParams(params);
        // The consumer is stored before the payload is written, so a reply that arrives
        // immediately after sendPayload always finds it.
        pendingRequestMessages.put(requestMessage.getId(), consume);
        channelCallbackHelper.sendPayload(requestMessage);
    }

    /**
     * Delegates to the helper, so it needs onInit to have run.
     */
    @Override
    public JardisConfiguration getJardisConfiguration() {
        return channelCallbackHelper.getConfiguration();
    }

    /**
     * Decodes params with Gson into the type each method expects, calls the matching handler, and
     * returns the value for the response result. Methods that only act return null. A
     * HandlingRequestError from a notification is sent to the client as a window/logMessage
     * instead of being thrown, because a notification has no response to carry it. For a request,
     * the error is rethrown so the caller can send an error response.
     */
    private Object invokeMethod(LspHandledMethod lspHandledMethod, JsonElement params)
            throws HandlingRequestError, AuthenticationError {
        try {
            switch (lspHandledMethod) {
                // LifeCycle messages
                case initialize: {
                    InitializeParams initializeParams = new Gson().fromJson(params, InitializeParams.class);
                    InitializeResult initializeResult = languageServerHandler.onInitialize(initializeParams);
                    // The session is built only after onInitialize has returned, from the
                    // initializationOptions object and the request's workspace folders. If
                    // initializationOptions is missing or is not an object, this line throws and
                    // the initialize request ends in an error response.
                    JardisSession jardisSession = JardisUtils.createJardisSession(
                        params.getAsJsonObject().get("initializationOptions").getAsJsonObject(),
                        JardisSession.SessionType.lsp, initializeParams.getWorkspaceFolders());
                    // The session starts before the initialize result is returned, so the client
                    // receives the reply only after startJardisSession has finished.
                    languageServerHandler.startJardisSession(jardisSession);
                    return initializeResult;
                }
                case initialized:
                    languageServerHandler.onInitialized(new Gson().fromJson(params, InitializedParams.class));
                    return null;

                // TextDocument messages
                case textdocument_completion:
                    return languageServerHandler.getTextDocumentHandler()
                        .onCompletion(new Gson().fromJson(params, CompletionParams.class));
                case completionitem_resolve:
                    return languageServerHandler.getTextDocumentHandler()
                        .onCompletionResolve(new Gson().fromJson(params, CompletionItem.class));
                case textdocument_didopen:
                    languageServerHandler.getTextDocumentHandler()
                        .onTextDocumentDidOpen(new Gson().fromJson(params, DidOpenTextDocumentParams.class));
                    return null;
                case textdocument_didchange:
                    languageServerHandler.getTextDocumentHandler()
                        .onTextDocumentDidChange(new Gson().fromJson(params, DidChangeTextDocumentParams.class));
                    return null;
                case textdocument_didsave:
                    languageServerHandler.getTextDocumentHandler()
                        .onTextDocumentDidSave(new Gson().fromJson(params, DidSaveTextDocumentParams.class));
                    return null;
                case textdocument_didclose:
                    languageServerHandler.getTextDocumentHandler()
                        .onTextDocumentDidClose(new Gson().fromJson(params, DidCloseTextDocumentParams.class));
                    return null;

                case textdocument_codeaction:
                    return languageServerHandler.getTextDocumentHandler()
                        .onTextDocumentCodeAction(new Gson().fromJson(params, CodeActionParams.class));

                case textdocument_documentlink:
                    return languageServerHandler.getTextDocumentHandler()
                        .onTextDocumentDocumentLink(new Gson().fromJson(params, DocumentLinkParams.class));
                case documentlink_resolve:
                    return languageServerHandler.getTextDocumentHandler()
                        .onDocumentLinkResolve(new Gson().fromJson(params, DocumentLink.class));

                // workspace messages
                case workspace_didcreatefiles:
                    languageServerHandler.getWorkspaceHandler()
                        .onDidCreateFiles(new Gson().fromJson(params, CreateFilesParams.class));
                    return null;
                case workspace_diddeletefiles:
                    languageServerHandler.getWorkspaceHandler()
                        .onDidDeleteFiles(new Gson().fromJson(params, DeleteFilesParams.class));
                    return null;
                case workspace_didchangewatchedfiles:
                    languageServerHandler.getWorkspaceHandler()
                        .onDidChangeWatchedFiles(new Gson().fromJson(params, DidChangeWatchedFilesParams.class));
                    return null;
                case workspace_didchangeworkspacefolders:
                    languageServerHandler.getWorkspaceHandler()
                        .onDidChangeWorkspaceFolders(new Gson().fromJson(params, DidChangeWorkspaceFoldersParams.class));
                    return null;
                case workspace_didrenamefiles:
                    languageServerHandler.getWorkspaceHandler()
                        .onDidRenameFiles(new Gson().fromJson(params, RenameFilesParams.class));
                    return null;
                case workspace_executecommand:
                    return languageServerHandler.getWorkspaceHandler()
                        .onExecuteCommand(new Gson().fromJson(params, ExecuteCommandParams.class));
                case workspace_willcreatefiles:
                    return languageServerHandler.getWorkspaceHandler()
                        .onWillCreateFiles(new Gson().fromJson(params, CreateFilesParams.class));
                case workspace_willdeletefiles:
                    return languageServerHandler.getWorkspaceHandler()
                        .onWillDeleteFiles(new Gson().fromJson(params, DeleteFilesParams.class));
                case workspace_willrenamefiles:
                    return languageServerHandler.getWorkspaceHandler()
                        .onWillRenameFiles(new Gson().fromJson(params, RenameFilesParams.class));

                // window messages
                case window_workdoneprogress_cancel:
                    languageServerHandler.getWindowHandler()
                        .onWorkDoneProgressCancel(new Gson().fromJson(params, WorkDoneProgressCancelParams.class));
                    return null;

                // Other messages
                case $_cancelrequest:
                    languageServerHandler.onCancelRequest(new Gson().fromJson(params, CancelParams.class));
                    return null;
                case shutdown:
                    if (onClientShutdowning != null) {
                        // Only the registered consumer is told. The break leads to the final
                        // return null, so the shutdown response carries a null result.
                        onClientShutdowning.accept(this);
                    }
                    break;
                default:
                    // Reached only for a constant that has no case above. The error is caught just
                    // below, where it is logged for a notification and rethrown for a request.
                    throw new HandlingRequestError(-32601,
                                                   "Method: " + lspHandledMethod + " not yet supported");
            }
        } catch (HandlingRequestError e) {
            if (lspHandledMethod.isNotification()) {
                // Notification errors will be converted to log message in order to inform the client side
                LOGGER.error("Error verified on handling notification: {}", lspHandledMethod);
                LOGGER.error(e.getMessage(), e);
                LogMessageParams logMessageParams = new LogMessageParams();
                logMessageParams.setMessage(e.toString());
                logMessageParams.setType(MessageType.Error);
                // A failure to deliver the log message is only logged. Handling a notification
                // therefore never ends in an exception from this block.
                try {
                    sendLogMessage(logMessageParams);
                } catch (IOException e1) {
                    LOGGER.error("Error verified on sendLogMessage: {}", logMessageParams);
                    LOGGER.error(e1.getMessage(), e1);
                }

            } else {
                throw e;
            }
        }
        return null;
    }

    /**
     * Builds a JSON-RPC 2.0 response that echoes the request id as it arrived. A
     * HandlingRequestError supplies its own error code, for example -32601 for an unknown method.
     * Any other Throwable, including AuthenticationError, gets -32001. The exception's message
     * becomes the error message.
     */
    private void sendResponseMessage(Object result, Object id) throws IOException {
        ResponseMessage responseMessage = new ResponseMessage();
        responseMessage.setId(id);
        responseMessage.setJsonrpc("2.0");

        if (result instanceof Throwable) {
            ResponseError responseError = new ResponseError();
            responseMessage.setError(responseError);
            int responseErrorCode = -32001;
            if (result instanceof HandlingRequestError) {
                responseErrorCode = ((HandlingRequestError)result).getResponseErrorCode();
            }
            responseError.setCode(responseErrorCode);
            responseError.setMessage(((Throwable)result).getMessage());
            responseError.setData(result);
        } else {
            responseMessage.setResult(result);
        }
        channelCallbackHelper.sendPayload(responseMessage);
    }

    @Override
    public void sendNotificationMessage(String method, Object params) throws IOException {
        // No id is set and nothing is added to pendingRequestMessages, because no reply is
        // expected.
        NotificationMessage notificationMessage = new NotificationMessage();
        notificationMessage.setMethod(method);
        notificationMessage.setParams(params);
        channelCallbackHelper.sendPayload(notificationMessage);
    }
}
