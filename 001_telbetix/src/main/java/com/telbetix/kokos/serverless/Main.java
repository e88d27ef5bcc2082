/*
 * AWS Lambda stream handler that runs one fun per invocation. The static block builds one polyglot
 * configuration and one Kokos configuration from the SOURCE_LIBRARY_PATHS and CONFIGURATION_PATHS
 * environment variables. It then registers providers that return them whatever environment is
 * asked for. handleRequest reads the JSON payload and answers a ping fun directly. For any other
 * fun it runs the fun's service through ServiceCaller, appends a timing message and writes the DTO
 * as JSON with an extra type field.
 */
package com.telbetix.kokos.serverless;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.model.Config;
import com.telbetix.kokos.model.ExecuteFunFunctionPayloadDTO;
import com.telbetix.kokos.model.Fun;
import com.telbetix.kokos.model.KokosUser;
import com.telbetix.kokos.model.SourceLibrary;
import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.kokos.polyglot.ServiceCaller;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;
import com.telbetix.kokos.polyglot.converter.DataStructureTypes;
import com.telbetix.kokos.polyglot.register.ProgramRegistryManager;
import com.telbetix.kokos.polyglot.rpg.ReloadManager;
import com.telbetix.kokos.serverless.config.KokosConfiguration;
import com.telbetix.kokos.util.FunUtils;
import com.telbetix.service.dto.TelbeTixMessageDTO;
import com.telbetix.service.dto.TelbetixDataStructureDTO;
import com.telbetix.service.dto.raw.RawDataDTO;

import it.smea.loocup.connector.reader.TelbeTixMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main implements RequestStreamHandler {
    static {
        // Runs once when the class loads, before any request; both configuration objects are
        // filled here and then shared by all invocations in this process.
        KokosPolyglotConfiguration polyglotConfiguration = new KokosPolyglotConfiguration();
        KokosConfiguration configuration = new KokosConfiguration();
        String sourceLibraryPaths = System.getenv("SOURCE_LIBRARY_PATHS");
        if (sourceLibraryPaths != null) {
            List<SourceLibrary> sourceLibraries = new ArrayList<>();
            // Each ';'-separated entry becomes one library, in order, so "a;b" gives two
            // libraries, and the program registry is loaded from that same list.
            for (String path : sourceLibraryPaths.split(";")) {
                SourceLibrary sourceLibrary = new SourceLibrary();
                sourceLibrary.setPath(Paths.get(path));
                sourceLibraries.add(sourceLibrary);
            }
            polyglotConfiguration.setLibraries(sourceLibraries);
            polyglotConfiguration.setProgramRegistry(ProgramRegistryManager.load(sourceLibraries));
        }
        // A single configuration path is taken as is, not split, and feeds both the reload
        // connection settings and the Kokos configuration.
        if (System.getenv("CONFIGURATION_PATHS") != null) {
            Config config = new Config();
            config.setPath(Paths.get(System.getenv("CONFIGURATION_PATHS")));
            polyglotConfiguration.setReloadConnectionConfig(ReloadManager.loadReloadConnectionConfig(Arrays.asList(config)));
            configuration.setConfigs(Arrays.asList(config));
        }
        // Providers ignore the environment argument and return these same instances for every
        // environment.
        KokosPolyglotConfiguration.registerKokosPolyglotConfigurationProvider(env -> polyglotConfiguration);
        KokosConfiguration.registerKokosConfigurationProvider(env -> configuration);
    }

    @Override
    public void handleRequest(InputStream inputStream, OutputStream outputStream, Context context) throws IOException {
        // Timing starts before the payload is parsed, so the reported time includes
        // deserialization as well as the service run.
        long funExecutionStart = System.currentTimeMillis();
        ExecuteFunFunctionPayloadDTO payload = new Gson().fromJson(new InputStreamReader(inputStream), ExecuteFunFunctionPayloadDTO.class);

        Fun fun = payload.getFun();
        KokosUser user = payload.getUser();

        // A ping fun is answered with a fixed XML document without running any program.
        if (FunUtils.isPing(fun)) {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<ping></ping>";
            RawDataDTO rawData = new RawDataDTO();
            rawData.setData(xml);
            outputStream.write(new Gson().toJson(rawData).getBytes());
            return;
        }

        ExecutionContext kokosContext = new ExecutionContext();
        kokosContext.setUser(user);

        kokosContext.setIsJsonRuntime(false);
        kokosContext.setFun(fun);
        // A per-request in-memory buffer serves as the context's output stream.
        kokosContext.setOutputStream(new ByteArrayOutputStream());


        // Resolved before the try, so a component that is not a DataStructureTypes constant throws
        // IllegalArgumentException straight out of the handler instead of an IOException.
        String type = DataStructureTypes.valueOf(fun.getComponent()).getDescription();
        try {
            TelbetixDataStructureDTO dto = new ServiceCaller().callFunizedProgram(fun.getService(), fun, kokosContext);
            long funExecutionTime = System.currentTimeMillis() - funExecutionStart;
            TelbeTixMessageDTO message = new TelbeTixMessageDTO();
            message.setGravity(TelbeTixMessage.Gravity.INFO);
            message.setMode(TelbeTixMessage.Mode.HH);
            message.setMessage("fun execution time: " + funExecutionTime + " ms");
            List<TelbeTixMessageDTO> messages = new ArrayList<>();
            // Messages from the service come first and the timing message is appended last; a null
            // or empty list just yields the timing message.
            if (dto.getMessages() != null && !dto.getMessages().isEmpty()) {
                messages.addAll(dto.getMessages());
            }
            messages.add(message);
            dto.setMessages(messages);
            JsonElement response = new Gson().toJsonTree(dto);
            // The type description is added to the JSON tree after serialization rather than set
            // on the DTO.
            response.getAsJsonObject().addProperty("type", type);
            outputStream.write(new Gson().toJson(response).getBytes());
        } catch (KokosException e) {
            // A KokosException is rethrown as IOException, the only checked exception
            // handleRequest declares.
            throw new IOException(e);
        }
    }
}
