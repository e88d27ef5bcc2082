/*
 * Sends one work done progress sequence per instance through the given Context, and records its
 * token in the Completable of the worker thread that begins it. begin adds the token to a set kept
 * under a fixed key in that Completable's attributes, and end removes it. While the token is
 * recorded, getCompletableByWorkDoneToken can map it back to the job reporting under it. Failures
 * to send a notification are logged, not thrown.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.ProgressParams;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressBegin;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressCreateParams;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressEnd;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressReport;

import java.io.IOException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class to generate <strong>$/progress</strong> notifications to client on work done progress transactions.
 *
 * On creation a new token is generated and a <strong>window/workDoneProgress/create</strong> request is sent to the client.
 * The begin, report and end notifications are then sent with this token.
 * While a begun progress is not ended, its token is stored in the attributes of the current completable, if any.
 */
public class WorkDoneProgressFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkDoneProgressFactory.class);

    /**
     * Concatenating the Class object uses its toString, so the key starts with "class " and the
     * full class name. It only has to differ from the other keys in the attributes map.
     */
    private static final String COMPLETABLE_WORK_DONE_TOKEN = WorkDoneProgressFactory.class + ".COMPLETABLE_WORDONE_TOKEN";

    private final Context context;
    private final String workDoneToken;
    private final boolean cancellable;

    /**
     * Throws IOException when the create request cannot be sent. An error response makes the
     * handler throw a RuntimeException carrying the error text.
     */
    WorkDoneProgressFactory(Context context, boolean cancellable) throws IOException {
        this.context = context;
        this.workDoneToken = UUID.randomUUID().toString();
        this.cancellable = cancellable;
        WorkDoneProgressCreateParams<String> workDoneProgressCreateParams = new WorkDoneProgressCreateParams<>();
        workDoneProgressCreateParams.setToken(workDoneToken);
        context.sendRequestMessage(
                "window/workDoneProgress/create",
                workDoneProgressCreateParams,
                (responseMessage -> {
                    if (responseMessage.getError() != null) {
                        throw new RuntimeException(responseMessage.getError().toString());
                    }
                }));
    }

    /**
     * Scans all registered completables and returns the first whose token set holds the token, or
     * null. A completable with no set is tested against an empty one and never matches. A finished
     * or replaced job is no longer registered and so is not found.
     */
    public static LspServiceWorkers.Completable getCompletableByWorkDoneToken(String workDoneToken) {
        Optional<LspServiceWorkers.Completable> completableOptional = LspServiceWorkers.getCompletables(completable -> {
            Set<String> workDoneTokens = (Set<String>) completable.getAttributes().getOrDefault(COMPLETABLE_WORK_DONE_TOKEN, new HashSet<>());
            return workDoneTokens.contains(workDoneToken);
        }).findFirst();
        return completableOptional.orElse(null);
    }

    /**
     * The notification goes out before the token is recorded. The token is recorded only when this
     * runs inside a Completable's run; on any other thread getCompletable is null, and a lookup by
     * this token returns null.
     */
    public void begin(String title, String message) {
        WorkDoneProgressBegin begin = new WorkDoneProgressBegin();
        begin.setTitle(title);
        begin.setMessage(message);
        begin.setCancellable(cancellable);
        sendNotificationMessage(createProgressParams(begin));
        if (LspServiceWorkers.getCompletable() != null) {
            Set<String> workDoneTokens = (Set<String>) LspServiceWorkers
                    .getCompletable()
                    .getAttributes()
                    .computeIfAbsent(COMPLETABLE_WORK_DONE_TOKEN, (key) -> new HashSet<>());
            workDoneTokens.add(workDoneToken);
        }
    }

    /**
     * The percentage is sent unchanged; this code does not clamp it to a range.
     */
    public void report(int percentage, String message) {
        WorkDoneProgressReport report = new WorkDoneProgressReport();
        report.setMessage(message);
        report.setPercentage(percentage);
        sendNotificationMessage(createProgressParams(report));
    }

    /**
     * After end the token is gone from the set, so a lookup by it returns null. If begin never ran
     * on this thread's completable, computeIfAbsent leaves an empty set behind.
     */
    public void end(String message) {
        WorkDoneProgressEnd end = new WorkDoneProgressEnd();
        end.setMessage(message);
        sendNotificationMessage(createProgressParams(end));
        if (LspServiceWorkers.getCompletable() != null) {
            Set<String> workDoneTokens = (Set<String>) LspServiceWorkers
                    .getCompletable()
                    .getAttributes()
                    .computeIfAbsent(COMPLETABLE_WORK_DONE_TOKEN, (key) -> new HashSet<>());
            workDoneTokens.remove(workDoneToken);
        }
    }

    /**
     * IOException is logged and swallowed, so begin and end still update the token set when a send
     * fails.
     */
    private void sendNotificationMessage(ProgressParams progressParams) {
        try {
            context.sendNotificationMessage("$/progress", progressParams);
        } catch (IOException e) {
            LOGGER.error("Cannot send notification message: " + progressParams, e);
        }
    }

    /**
     * Every value is sent under this instance's single token.
     */
    private ProgressParams<String,Object> createProgressParams(Object value) {
        ProgressParams<String, Object> progressParams = new ProgressParams<>();
        progressParams.setToken(workDoneToken);
        progressParams.setValue(value);
        return progressParams;
    }

    /**
     * Public entry point to the package-private constructor, with the same effect.
     */
    public static WorkDoneProgressFactory createWorkDoneProgressFactoryByServer(Context context, boolean cancellable) throws IOException {
        return new WorkDoneProgressFactory(context, cancellable);
    }
}
