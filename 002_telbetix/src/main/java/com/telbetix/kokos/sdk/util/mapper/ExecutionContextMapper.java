/*
 * Turns either a DTO or raw HTTP headers into an ExecutionContext. The header path collects
 * headers from a Jetty request, reads them into a user and a batch id, packs them into a DTO and
 * then resolves it like any DTO against the apps of the micro executor's configuration. An app
 * name the configuration doesn't know makes the call throw an Exception.
 */
package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.server.Request;

/**
 * Builds the context of a request. Its app is a copy of the configured one, so that what a request
 * sets on it (data sources) stays with that request; its batch context is never null.
 */
public class ExecutionContextMapper {

    public static ExecutionContext fromDTO(ExecutionContextDTO dto) throws Exception {
        App configured = MicroExecutorBaseConfiguration.getInstance().getApps().get(dto.getUser().getApp());
        if (configured == null) {
            throw new Exception("App " + dto.getUser().getApp() + " is not configured in this micro executor");
        }
        App app = new App();
        app.setDescription(configured.getDescription());
        app.setDevelop(configured.getDevelop());
        app.setRegistry(configured.getRegistry());
        app.setLibraries(configured.getLibraries());
        // Only the data sources map is copied, so data sources a request adds stay out of the
        // configured app; the other fields take whatever the configured app's getters return.
        app.setDataSources(new HashMap<>(configured.getDataSources()));
        app.setDefaultRelationalDatasource(configured.getDefaultRelationalDatasource());
        app.setOtherConfigs(configured.getOtherConfigs());
        app.setRpgle(configured.getRpgle());
        ExecutionContext context = new ExecutionContext();
        context.setUser(dto.getUser());
        context.setApp(app);
        // A missing batch context becomes a new empty one.
        context.setBatchContext(dto.getBatchContext() != null ? dto.getBatchContext() : new BatchContext());
        return context;
    }

    /**
     * From the headers sessionId, app, username and batchJobId (names in any case).
     */
    public static ExecutionContext fromHeaders(Map<String, String> headers) throws Exception {
        // A case-insensitive TreeMap lets "SESSIONID" or "sessionid" match; when two names differ
        // only in case, the one putAll meets later in the source map's iteration order wins.
        Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        values.putAll(headers);
        KokosUser user = new KokosUser();
        user.setSessionId(values.get("sessionId"));
        user.setApp(values.get("app"));
        user.setUsername(values.get("username"));
        ExecutionContextDTO dto = new ExecutionContextDTO();
        dto.setUser(user);
        // Always sets a BatchContext, so the default in fromDTO never applies on this path; a
        // missing batchJobId header passes null as its first value.
        dto.setBatchContext(new BatchContext(values.get("batchJobId"), null));
        return fromDTO(dto);
    }

    public static Map<String, String> extractHeadersFromRequest(Request request) {
        Map<String, String> headers = new HashMap<>();
        // A repeated header name keeps only its last value, and names keep the case the request
        // used.
        for (HttpField field : request.getHeaders()) {
            headers.put(field.getName(), field.getValue());
        }
        return headers;
    }
}
