package com.telbetix.kokos.polyglot.register;

import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.model.KokosRuntimes;
import com.telbetix.kokos.model.KokosService;
import com.telbetix.kokos.model.ProgramRegistry;
import com.telbetix.kokos.model.SourceLibrary;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;

import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Builds the registry from the register.yaml of each library. The file holds
 * <pre>
 * programs:
 *   NAME: JAVA | JS | RPGLE | SPL
 * services:
 *   NAME: {name: PROGRAM, interpreter: JAVA | JS | RPGLE | SPL}
 * </pre>
 * A service's program name defaults to the service name. On a name found in several libraries the first library
 * wins.
 */
public class ProgramRegistryManager {

    @SuppressWarnings("unchecked")
    public static ProgramRegistry load(List<SourceLibrary> libraries) {
        ProgramRegistry registry = new ProgramRegistry();
        for (SourceLibrary library : libraries) {
            Path file = library.getPath().resolve(KokosPolyglotConfiguration.PROGRAM_REGISTRY_FILENAME);
            if (!Files.isRegularFile(file)) {
                continue;
            }
            Map<String, Object> yaml;
            try (InputStream in = Files.newInputStream(file)) {
                yaml = new Yaml().load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (yaml == null) {
                continue;
            }
            Map<String, String> programs = (Map<String, String>) yaml.getOrDefault("programs", Map.of());
            programs.forEach((name, runtime) -> registry.getPrograms().putIfAbsent(name, KokosRuntimes.valueOf(runtime)));
            Map<String, Map<String, String>> services = (Map<String, Map<String, String>>) yaml.getOrDefault("services", Map.of());
            services.forEach((name, service) -> registry.getServices().putIfAbsent(name,
                    new KokosService(service.getOrDefault("name", name), service.get("interpreter"))));
        }
        return registry;
    }

    /**
     * A program that the registry doesn't name is an RPG program.
     */
    public static KokosRuntimes getProgramRuntime(ProgramRegistry registry, String programName) {
        return registry.getPrograms().getOrDefault(programName, KokosRuntimes.RPGLE);
    }

    public static KokosService getService(ProgramRegistry registry, String serviceName) throws KokosException {
        KokosService service = registry.getServices().get(serviceName);
        if (service == null) {
            throw new KokosException("Service " + serviceName + " not found in the program registry");
        }
        return service;
    }
}
