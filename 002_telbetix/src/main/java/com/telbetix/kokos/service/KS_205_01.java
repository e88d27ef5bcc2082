/*
 * Lists, restarts, inspects and edits Kubernetes Deployments and microlisteners through the Argo
 * CD REST API, writing results as table columns and rows or as messages. Every request except the
 * login first calls getAuthToken, which opens a new session with the configured credentials, so
 * each HTTP call logs in again. Microlisteners live as a list under kokos.events.microlisteners
 * inside an application's Helm values YAML. ADD.ML and DEL.ML fetch the application, rewrite that
 * list, serialize the values back into spec.source.helm.values and PUT the whole application. The
 * buttons written by GET.DEP and GET.ML call ROL.RES and DEL.ML back with the objects those
 * methods read.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KS_205_01 extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_205_01.class);
    /**
     * Server base URL, read once when the class loads; the default applies only when ARGOCD_SERVER
     * is unset, and every API path is appended directly to it.
     */
    private static final String ARGOCD_SERVER = System.getenv("ARGOCD_SERVER") == null
            ? "http://argocd-server.example/argocd"
            : System.getenv("ARGOCD_SERVER");
    private static final String ARGOCD_USERNAME = System.getenv("ARGOCD_USERNAME") == null
            ? "admin"
            : System.getenv("ARGOCD_USERNAME");
    /**
     * There is no default, so when the variable is unset the login body carries a JSON null
     * password.
     */
    private static final String ARGOCD_PASSWORD = System.getenv("ARGOCD_PASSWORD");
    private static final String GRAFANA_URL = System.getenv("GRAFANA_URL") == null
            ? "http://localhost/grafana"
            : System.getenv("GRAFANA_URL");

    /**
     * The first %s takes the Grafana base URL and the second the URL-encoded panes JSON built from
     * PANES_TEMPLATE.
     */
    private static final String LOG_URL_TEMPLATE = "%s/explore?schemaVersion=1&panes=%s&orgId=1";
    /**
     * The two %s take the deployment name and the namespace, so name api and namespace prod give
     * the Loki selector {deployment="api", namespace="prod"} over the last hour, read backwards.
     */
    private static final String PANES_TEMPLATE =
            "{\"fsn\":{\"datasource\":\"loki\",\"queries\":[{\"refId\":\"A\",\"expr\":\"{deployment=\\\"%s\\\", namespace=\\\"%s\\\"} |= ``\",\"queryType\":\"range\",\"datasource\":{\"type\":\"loki\",\"uid\":\"loki\"},\"editorMode\":\"builder\",\"direction\":\"backward\"}],\"range\":{\"from\":\"now-1h\",\"to\":\"now\"}}}";

    private static final String MAIL_LISTENER_IMAGE = "registry.example/kokos-mail-listener";
    private static final String KEPWARE_LISTENER_IMAGE = "registry.example/kokos-kepware-listener";

    /**
     * mapper handles JSON API bodies and tree conversions, while yamlMapper parses and writes the
     * Helm values, which the API holds as one YAML text field.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    /**
     * Fetches the resource tree of the application named by object 1 and writes one row per
     * Deployment node, with restart and log buttons. Columns go out before the request, so a
     * non-200 reply throws after the header but before any row.
     */
    @ServiceMethod("GET.DEP")
    public void getDeployments(Fun fun, ExecutionContext context) throws Exception {

        writeDataColumn(TelbetixDataColumnBuilder.builder().name("RESTART").title("Restart")
                .obj(new TelbetixDataObj("J4", "BTN")).visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("LOG").title("Logs")
                .obj(new TelbetixDataObj("J4", "BTN")).visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("DEPLOY").title("Deployment").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("NS").title("Namespace").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("STATUS").title("Status")
                .obj(new TelbetixDataObj("J4", "ICO")).visible(true).build());

        String appName = fun.getObj1().getK();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications/" + encode(appName) + "/resource-tree"))
                .header("Authorization", "Bearer " + getAuthToken())
                .GET()
                .build();

        // try-with-resources closes the client once the reply is read, and each method builds its
        // own client.
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new Exception("Failed to get deployments");
            }
            JsonNode root = mapper.readTree(response.body());
            // Only nodes whose kind is Deployment become rows; every other node in the tree is
            // skipped.
            for (JsonNode item : root.get("nodes")) {
                if ("Deployment".equals(item.get("kind").asText())) {
                    String name = item.get("name").asText();
                    String namespace = item.get("namespace").asText();
                    String status = item.path("health").path("status").asText("Unknown");
                    // Healthy gives 000012; Degraded, Progressing or a missing health, which falls
                    // back to Unknown, all give 000011.
                    String statusCode = Objects.equals(status, "Healthy") ? "000012" : "000011";

                    // Costruzione log url
                    String panesJson = String.format(PANES_TEMPLATE, name, namespace);
                    // URLEncoder uses form encoding, so the JSON's spaces become + and its quotes
                    // and braces percent escapes, keeping the panes value intact as one query
                    // parameter.
                    String panesEncoded = URLEncoder.encode(panesJson, StandardCharsets.UTF_8);
                    String grafanaLogUrl = String.format(LOG_URL_TEMPLATE, GRAFANA_URL, panesEncoded);

                    // The button calls ROL.RES with the application as object 1, the deployment
                    // name as object 2 and its namespace as object 3, as rolloutRestart reads them.
                    writeDataRow(TelbetixDataRowBuilder.builder()
                            .cell("RESTART", TelbetixDataCellBuilder.builder().obj(new TelbetixDataObj("J4", "BTN"))
                                    .value("I(VO;COD_VER;000005)").icon("VO;COD_VER;000010")
                                    .fun("F(FBK;KS_205_01;ROL.RES) 1(;;"+appName+") 2(;;" + name +") 3(;;" + namespace + ")").build())
                            .cell("LOG", TelbetixDataCellBuilder.builder().obj(new TelbetixDataObj("J4", "BTN"))
                                    .value("I(VO;COD_VER;000040)").value("").icon("VO;COD_VER;000040")
                                    .fun(String.format("F(OPN;PATH;) 1(J1;URL;%s)", grafanaLogUrl)).build())
                            .cell("DEPLOY", TelbetixDataCellBuilder.builder().value(name).build())
                            .cell("NS", TelbetixDataCellBuilder.builder().value(namespace).build())
                            .cell("STATUS", TelbetixDataCellBuilder.builder().obj("VO", "COD_AGG").value(statusCode).shape("ICO").build())
                            .build());
                }
            }
        }
    }

    /**
     * Asks the server to run the restart action on the Deployment named by object 2 in the
     * application of object 1. A non-200 reply becomes an error message rather than an exception,
     * so the caller sees no failure thrown.
     */
    @ServiceMethod("ROL.RES")
    public void rolloutRestart(Fun fun, ExecutionContext context) throws Exception {

        // The body is a JSON string literal naming the action, hence the escaped quotes.
        String body = "\"restart\"";
        // The namespace is object 3, "default" when it is not given.
        String namespace = fun.getObj3().getK() == null || fun.getObj3().getK().isBlank() ? "default" : fun.getObj3().getK();
        // Both query values go through encode, so names with spaces or & stay inside their own
        // parameter.
        String query = String.format("?kind=Deployment&version=v1&group=apps&namespace=%s&resourceName=%s", encode(namespace), encode(fun.getObj2().getK()));
        String appName = fun.getObj1().getK();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications/" + encode(appName) + "/resource/actions" + query))
                .header("Authorization", "Bearer " + getAuthToken())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                writeMessage(TelbetixMessageBuilder.builder()
                        .message("Rollout restart triggered for " + fun.getObj2().getK())
                        .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                        .mode(TelbetixMessage.TelbetixMessageMode.TN)
                        .build());
            } else {
                writeMessage(TelbetixMessageBuilder.builder()
                        .message("Rollout restart failed for " + fun.getObj2().getK())
                        .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                        .mode(TelbetixMessage.TelbetixMessageMode.TN)
                        .build());
            }

        }
    }

    /**
     * Fetches the live Deployment named by object 2 in application object 1 and writes its
     * manifest text raw. The query always uses namespace default, unlike ROL.RES, which reads the
     * namespace from object 3.
     */
    @ServiceMethod("GET.MAN")
    public void getManifest(Fun fun, ExecutionContext context) throws Exception {
        String query = String.format("?kind=Deployment&version=v1&group=apps&namespace=default&resourceName=%s", encode(fun.getObj2().getK()));
        String appName = fun.getObj1().getK();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications/" + encode(appName) + "/resource" + query))
                .header("Authorization", "Bearer " + getAuthToken())
                .header("Content-Type", "application/json")
                .GET()
                .build();

        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            JsonNode root = mapper.readTree(response.body());
            // path followed by asText yields an empty string when the reply has no manifest field,
            // instead of throwing.
            String manifest = root.path("manifest").asText();

            System.out.println(response.statusCode() + " - " + response.body());

            if (response.statusCode() == 200) {
                writeRawData(manifest);
            } else {
                writeMessage(TelbetixMessageBuilder.builder()
                        .message("Failed to get manifest for " + fun.getObj2().getK())
                        .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                        .mode(TelbetixMessage.TelbetixMessageMode.TN)
                        .build());
            }
        }
    }

    /**
     * Lists the microlisteners from the application's Helm values and adds each one's sync and
     * health from the application's status.resources. The application is fetched before the
     * columns, so a failed fetch throws with no header; an empty list still gets the header plus
     * an info message.
     */
    @ServiceMethod("GET.ML")
    public void getMicroListeners(Fun fun, ExecutionContext context) throws Exception {

        String appName = fun.getObj1().getK();
        JsonNode app = getApplication(appName);

        writeDataColumn(TelbetixDataColumnBuilder.builder().name("RESTART").title("Restart")
                .obj(new TelbetixDataObj("J4", "BTN")).visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("DEL").title("Delete")
                .obj(new TelbetixDataObj("J4", "BTN")).visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("LOG").title("Logs")
                .obj(new TelbetixDataObj("J4", "BTN")).visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("ID").title("ID").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("NAME").title("Name").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("APP").title("App").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("VOL_CLM").title("Volume Claim").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("VOL_PATH").title("Volume Path").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("SYNC").title("Sync").obj(new TelbetixDataObj("J4", "ICO")).visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("HEALTH").title("Health").obj(new TelbetixDataObj("J4", "ICO")).visible(true).build());

        // This is the namespace of the application object itself and feeds only the log link; the
        // restart button instead gets the namespace of the matching Deployment from status.
        String namespace = app.at("/metadata/namespace").asText();

        List<Map<String, Object>> microlisteners = getMicroListeners(app);

        // Each entry is a map as Jackson built it from the values YAML; name and id must be
        // strings or the casts fail.
        for (Map<String, Object> ml : microlisteners) {
            // Codes start at 000011 and the namespace empty, so a microlistener with no matching
            // Deployment in status shows 000011 for both and passes an empty object 3, which
            // ROL.RES turns into default.
            String sync = "000011";
            String health = "000011";
            // The namespace of that Deployment, which the restart button passes on.
            String deploymentNamespace = "";

            String mlName = (String) ml.get("name");
            // Every resource is scanned, so if several Deployments share the name the last one
            // wins.
            for (JsonNode res : app.at("/status/resources")) {
                if ("Deployment".equals(res.get("kind").asText())
                        && Objects.equals(res.get("name").asText(), mlName)) {
                    // A resource status of Synced gives 000012 for sync and a health of Healthy
                    // gives 000012 for health; anything else, including a missing field, gives
                    // 000011.
                    sync = Objects.equals(res.get("status").asText(), "Synced") ? "000012" : "000011";
                    health = Objects.equals(res.at("/health/status").asText(), "Healthy") ? "000012" : "000011";
                    deploymentNamespace = res.path("namespace").asText();
                }
            }

            String claimName = "";
            String mountPath = "";

            Object volsObj = ml.get("extraVolumes");
            // Only the first volume and the first mount are shown, and the pattern checks skip any
            // entry of another shape, leaving the cell empty instead of failing. Example:
            // extraVolumes [{name: x, persistentVolumeClaim: {claimName: data}}] gives claimName
            // data.
            if (volsObj instanceof List<?> vols && !vols.isEmpty()) {
                Object first = vols.getFirst();
                if (first instanceof Map<?, ?> vol) {
                    Object pvcObj = vol.get("persistentVolumeClaim");
                    if (pvcObj instanceof Map<?, ?> pvc) {
                        Object claim = pvc.get("claimName");
                        if (claim instanceof String claimString) {
                            claimName = claimString;
                        }
                    }
                }
            }

            // Same rule as for volumes: the first mount's mountPath is used when it is a string,
            // otherwise the cell stays empty.
            Object mountsObj = ml.get("extraVolumeMounts");
            if (mountsObj instanceof List<?> mounts && !mounts.isEmpty()) {
                Object first = mounts.getFirst();
                if (first instanceof Map<?, ?> mount) {
                    Object path = mount.get("mountPath");
                    if (path instanceof String pathString) {
                        mountPath = pathString;
                    }
                }
            }


            // Costruzione log url
            String panesJson = String.format(PANES_TEMPLATE, mlName, namespace);
            String panesEncoded = URLEncoder.encode(panesJson, StandardCharsets.UTF_8);
            String grafanaLogUrl = String.format(LOG_URL_TEMPLATE, GRAFANA_URL, panesEncoded);

            // Both buttons pass the application as object 1 and the microlistener name as object
            // 2, the order DEL.ML and ROL.RES read; the restart also passes the namespace as 3.
            writeDataRow(TelbetixDataRowBuilder.builder()
                    .cell("RESTART", TelbetixDataCellBuilder.builder().obj(new TelbetixDataObj("J4", "BTN"))
                            .value("I(VO;COD_VER;000005)").icon("VO;COD_VER;000010")
                            .fun("F(FBK;KS_205_01;ROL.RES) 1(;;"+appName+") 2(;;" + mlName + ") 3(;;" + deploymentNamespace + ")").build())
                    .cell("DEL", TelbetixDataCellBuilder.builder().obj(new TelbetixDataObj("J4", "BTN"))
                            .value("I(VO;COD_VER;000114)").icon("VO;COD_VER;000114")
                            .fun("F(FBK;KS_205_01;DEL.ML) 1(;;"+appName+") 2(;;" + mlName + ")").build())
                    .cell("LOG", TelbetixDataCellBuilder.builder().obj(new TelbetixDataObj("J4", "BTN"))
                            .value("I(VO;COD_VER;000040)").icon("VO;COD_VER;000040")
                            .fun(String.format("F(OPN;PATH;) 1(J1;URL;%s)", grafanaLogUrl)).build())
                    .cell("ID", TelbetixDataCellBuilder.builder().value((String) ml.get("id")).build())
                    .cell("NAME", TelbetixDataCellBuilder.builder().value(mlName).build())
                    .cell("APP", TelbetixDataCellBuilder.builder().value((String) ml.getOrDefault("app", "")).build())
                    .cell("VOL_CLM", TelbetixDataCellBuilder.builder().value(claimName).build())
                    .cell("VOL_PATH", TelbetixDataCellBuilder.builder().value(mountPath).build())
                    .cell("SYNC", TelbetixDataCellBuilder.builder().obj("VO", "COD_AGG").value(sync).shape("ICO").build())
                    .cell("HEALTH", TelbetixDataCellBuilder.builder().obj("VO", "COD_AGG").value(health).shape("ICO").build())
                    .build());
        }

        // Checked after the loop, so when the values hold no list the message follows a header
        // with no rows.
        if (microlisteners.isEmpty()) {
            writeMessage(TelbetixMessageBuilder.builder()
                    .message("No microlisteners configured")
                    .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                    .mode(TelbetixMessage.TelbetixMessageMode.TN)
                    .build());
        }

    }

    /**
     * Adds a microlistener to the application's Helm values and saves the application. Inputs come
     * from the INPUT string under the keys NAME, ID, APP, IMAGE, TAG, VOLUMECLAIM and VOLUMEPATH,
     * and every validation throws before any change is sent.
     */
    @ServiceMethod("ADD.ML")
    public void addMicroListener(Fun fun, ExecutionContext context) throws Exception {

        String appName = fun.getObj1().getK();

        // Estrai parametri dalla fun
        Map<String, String> inputParams = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

        String mlName = inputParams.get("NAME");
        String mlId = inputParams.get("ID");
        String mlApp = inputParams.get("APP");
        String mlImage = inputParams.get("IMAGE");
        String mlImageTag = inputParams.get("TAG");
        String mlVolumeClaim = inputParams.get("VOLUMECLAIM");
        String mlVolumePath = inputParams.get("VOLUMEPATH");

        // IMAGE is an alias rather than an image reference: mail-listener and kepware-listener map
        // to fixed registry images, and any other value throws. A missing IMAGE is null, and a
        // switch on a null String throws NullPointerException.
        switch (mlImage) {
            case "mail-listener" -> mlImage = MAIL_LISTENER_IMAGE;
            case "kepware-listener" -> mlImage = KEPWARE_LISTENER_IMAGE;
            default -> throw new IllegalArgumentException("Invalid docker image.");
        }

        if (mlImageTag == null || mlImageTag.isEmpty()) {
            throw new IllegalArgumentException("Image tag is required");
        }


        // The application is fetched only after the input checks, so a bad image or tag costs no
        // request to the server.
        JsonNode app = getApplication(appName);

        // The values are parsed here for writing back, while getMicroListeners parses them again
        // for the list. Only the microlisteners node is replaced, so other keys survive; with
        // creates kokos and events when absent, and the casts need the values to be a YAML mapping
        // and spec.source.helm to be an object.
        String valuesYaml = app.at("/spec/source/helm/values").asText();
        JsonNode valuesNode = valuesYaml.isEmpty() ? yamlMapper.createObjectNode() : yamlMapper.readTree(valuesYaml);

        List<Map<String, Object>> microlisteners = getMicroListeners(app);

        // Names must be unique, and a duplicate stops the method before the application is
        // touched. ID and APP must be present as well, because the new entry is built with Map.of,
        // which rejects null values; the HashMap copy around it lets the volume keys be added.
        for (Map<String, Object> ml : microlisteners) {
            if (mlName.equals(ml.get("name"))) {
                throw new IllegalArgumentException("Microlistener with name '" + mlName + "' already exists.");
            }
        }

        // Prepara microlistener
        Map<String, Object> newMl = new HashMap<>(Map.of(
                "name", mlName,
                "id", mlId,
                "app", mlApp,
                "replicaCount", 1,
                "image", Map.of("name", mlImage, "tag", mlImageTag)
        ));

        // Config volume check
        if (mlVolumeClaim != null && !mlVolumeClaim.isEmpty() && mlVolumePath != null && !mlVolumePath.isEmpty()) {
            // The volume is added only when claim and path are both non-empty, and both entries
            // use mlName as the volume name, which ties the mount to the claim.
            newMl.put("extraVolumes", List.of(
                    Map.of("name", mlName, "persistentVolumeClaim", Map.of("claimName", mlVolumeClaim))
            ));
            newMl.put("extraVolumeMounts", List.of(
                    Map.of("mountPath", mlVolumePath, "name", mlName)
            ));
        }

        // Aggiungi nuovo microlistener
        microlisteners.add(newMl);
        ((ObjectNode) valuesNode).with("kokos").with("events")
                .set("microlisteners", mapper.valueToTree(microlisteners));

        // Aggiorna helm values
        String newValuesYaml = yamlMapper.writeValueAsString(valuesNode);
        ((ObjectNode) app.at("/spec/source/helm")).put("values", newValuesYaml);

        // Update ArgoCD
        updateApplication(appName, app);

        // Written only after updateApplication returns, because a rejected PUT throws first.
        writeMessage(TelbetixMessageBuilder.builder()
                .message("Microlistener '" + mlName + "' adding process completed.")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .mode(TelbetixMessage.TelbetixMessageMode.TN)
                .build());
    }

    /**
     * Removes every microlistener whose name equals object 2 and saves the application. A name
     * that matches nothing leaves the list as it was, yet the application is still PUT and the
     * completion message is still shown.
     */
    @ServiceMethod("DEL.ML")
    public void removeMicroListener(Fun fun, ExecutionContext context) throws Exception {

        String appName = fun.getObj1().getK();
        String mlName = fun.getObj2().getK();

        JsonNode app = getApplication(appName);

        String valuesYaml = app.at("/spec/source/helm/values").asText();
        JsonNode valuesNode = valuesYaml.isEmpty() ? yamlMapper.createObjectNode() : yamlMapper.readTree(valuesYaml);

        // Rimuovi il microlistener
        List<Map<String, Object>> microlisteners = getMicroListeners(app);
        // removeIf changes the list in place, which works because Jackson converts the YAML
        // sequence into a mutable ArrayList.
        microlisteners.removeIf(m -> mlName.equals(m.get("name")));

        ((ObjectNode) valuesNode).with("kokos").with("events")
                .set("microlisteners", mapper.valueToTree(microlisteners));

        // The values go back as YAML text into spec.source.helm.values, and the cast needs the
        // application to have a helm source object.
        String newValuesYaml = yamlMapper.writeValueAsString(valuesNode);
        ((ObjectNode) app.at("/spec/source/helm")).put("values", newValuesYaml);

        updateApplication(appName, app);

        writeMessage(TelbetixMessageBuilder.builder()
                .message("Microlistener '" + mlName + "' removal process completed.")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .mode(TelbetixMessage.TelbetixMessageMode.TN)
                .build());
    }

    /**
     * Lists all applications with sync and health codes and their spec fields. A non-200 reply
     * writes the header only, with no rows and no message.
     */
    @ServiceMethod("GET.APP")
    public void getApplications(Fun fun, ExecutionContext context) throws Exception {

        writeDataColumn(TelbetixDataColumnBuilder.builder().name("SYNC").title("Sync").obj(new TelbetixDataObj("J4", "ICO")).visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("HEALTH").title("Health").obj(new TelbetixDataObj("J4", "ICO")).visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("APP").title("Application").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("PROJECT").title("Project").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("REPO").title("Repository").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("TARGET").title("Target").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("CLUSTER").title("Cluster").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("NAMESPACE").title("Namespace").visible(true).build());

        // No method is set, so the builder sends its default GET.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications"))
                .header("Authorization", "Bearer " + getAuthToken())
                .build();

        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() == 200) {
                JsonNode root = mapper.readTree(resp.body());
                for (JsonNode app : root.get("items")) {
                    String appName = app.get("metadata").get("name").asText();
                    // at followed by asText gives an empty string for a missing field, while sync
                    // and health default to Unknown, which maps to 000011.
                    String project = app.at("/spec/project").asText();
                    String repo = app.at("/spec/source/repoURL").asText();
                    String target = app.at("/spec/destination/name").asText();
                    String cluster = app.at("/spec/destination/server").asText();
                    String namespace = app.at("/spec/destination/namespace").asText();
                    String sync = app.at("/status/sync/status").asText("Unknown");
                    String health = app.at("/status/health/status").asText("Unknown");
                    String syncCode = Objects.equals(sync, "Synced") ? "000012" : "000011";
                    String healthCode = Objects.equals(health, "Healthy") ? "000012" : "000011";

                    writeDataRow(TelbetixDataRowBuilder.builder()
                            .cell("SYNC", TelbetixDataCellBuilder.builder().obj("VO", "COD_AGG").value(syncCode).shape("ICO").build())
                            .cell("HEALTH", TelbetixDataCellBuilder.builder().obj("VO", "COD_AGG").value(healthCode).shape("ICO").build())
                            .cell("APP", TelbetixDataCellBuilder.builder().value(appName).build())
                            .cell("PROJECT", TelbetixDataCellBuilder.builder().value(project).build())
                            .cell("REPO", TelbetixDataCellBuilder.builder().value(repo).build())
                            .cell("TARGET", TelbetixDataCellBuilder.builder().value(target).build())
                            .cell("CLUSTER", TelbetixDataCellBuilder.builder().value(cluster).build())
                            .cell("NAMESPACE", TelbetixDataCellBuilder.builder().value(namespace).build())
                            .build());
                }
            }
        }
    }

    /**
     * Starts a sync of the application in object 1 with pruning on and dry run off, so resources
     * no longer in the source are deleted during the sync. Any status of 300 or more throws with
     * the reply body, and then no message is written.
     */
    @ServiceMethod("SYNC.APP")
    public void syncApplication(Fun fun, ExecutionContext context) throws Exception {

        String appName = fun.getObj1().getK();

        String syncPayload = """
             {
                "prune": true,
                "dryRun": false,
                "strategy": {
                  "hook": {
                     "force": false
                  }
                }
              }
             """;

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications/" + encode(appName) + "/sync"))
                .header("Authorization", "Bearer " + getAuthToken())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(syncPayload))
                .build();

        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() >= 300) {
                throw new RuntimeException("Sync failed: " + resp.body());
            }
        }

        writeMessage(TelbetixMessageBuilder.builder()
                .message("Sync triggered for " + appName)
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .mode(TelbetixMessage.TelbetixMessageMode.TN)
                .build());
    }

    /**
     * URLEncoder does form encoding and turns spaces into +, which a path segment would read
     * literally. A literal + in the input is already %2B, so the replace touches only spaces: "my
     * app+1" becomes my+app%2B1, then my%20app%2B1.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Returns the full application JSON as a mutable tree, which callers edit in place through
     * ObjectNode casts before passing it to updateApplication. Any status other than 200 throws
     * with the reply body.
     */
    private static JsonNode getApplication(String appName) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications/" + encode(appName)))
                .header("Authorization", "Bearer " + getAuthToken())
                .build();

        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) {
                throw new Exception("Failed to fetch app: " + appName + ". " + resp.body());
            }
            return mapper.readTree(resp.body());
        }
    }

    /**
     * Replaces the application with the given tree in one PUT, and a status of 300 or more throws
     * with the reply body.
     */
    private static void updateApplication(String appName, JsonNode app) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications/" + encode(appName)))
                .header("Authorization", "Bearer " + getAuthToken())
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(app)))
                .build();

        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() >= 300) {
                throw new Exception("Failed to update app: " + resp.body());
            }
        }
    }

    /**
     * Reads the list at kokos.events.microlisteners from the Helm values YAML. Empty values or a
     * missing path give a new empty list, because at returns a missing node whose has is false.
     */
    private List<Map<String, Object>> getMicroListeners(JsonNode app) throws Exception {
        String valuesYaml = app.at("/spec/source/helm/values").asText();
        JsonNode valuesNode = valuesYaml.isEmpty() ? mapper.createObjectNode() : yamlMapper.readTree(valuesYaml);

        JsonNode valuesEvents = valuesNode.at("/kokos/events");


        List<Map<String, Object>> microlisteners = new ArrayList<>();
        if (valuesEvents.has("microlisteners")) {
            // With List.class the elements come back as maps of plain Java values, which the
            // callers read and change.
            microlisteners = mapper.convertValue(valuesEvents.get("microlisteners"), List.class);
        }

        return microlisteners;
    }

    /**
     * Logs in through the session endpoint and returns the token field. Any status other than 200
     * throws with the status and the body.
     */
    public static String getAuthToken() throws Exception {
        // Credentials serialized by Jackson so quotes or backslashes are escaped
        ObjectNode credentials = mapper.createObjectNode();
        credentials.put("username", ARGOCD_USERNAME);
        credentials.put("password", ARGOCD_PASSWORD);
        String body = mapper.writeValueAsString(credentials);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(ARGOCD_SERVER + "/api/v1/session"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new Exception("Login to ArgoCD failed: " + response.statusCode() + " - " + response.body());
            }

            JsonNode root = mapper.readTree(response.body());
            return root.get("token").asText();
        }
    }

}
