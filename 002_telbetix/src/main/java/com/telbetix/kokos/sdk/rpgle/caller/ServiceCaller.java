/*
 * Routes a Fun request to the code that serves it. dispatch maps an alias to its service name and
 * picks a handler id from the registry's services. If there is none, it uses the registry's
 * default handler or this micro executor's own id. It then runs an authorization check, which may
 * itself run an authorization Fun through handleFun into a memory buffer. handleFun either
 * forwards the request to another micro executor or runs it locally, as a Java class found by name
 * in the service package or else as an RPGLE program through RpgleServiceCaller. Each runs under a
 * timeout chosen by whether the context is batch. Local runs are framed by the printer's
 * initialization and finalization, and their errors are printed as ERROR messages instead of being
 * thrown.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.caller.MicroExecutorServiceCaller;
import com.telbetix.kokos.sdk.caller.MicroExecutorServiceCallerException;
import com.telbetix.kokos.sdk.caller.TimedExecutor;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ExceptionUtils;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCaller {

    public static final Logger LOGGER = LoggerFactory.getLogger(ServiceCaller.class.getName());
    public static final String DEFAULT_SERVICES_PACKAGE = "com.telbetix.kokos.service";
    /**
     * Package prefix used by Class.forName to find Java services; changeServicePackage replaces it
     * for later calls.
     */
    private String servicePackage = DEFAULT_SERVICES_PACKAGE;
    private final ProgramCaller programCaller;
    private final ApiVersion version;

    /**
     * Uses API version V2 when none is given.
     */
    public ServiceCaller(ExecutionContext context, OutputStream out) {
        this(context, out, ApiVersion.V2);
    }

    public ServiceCaller(ExecutionContext context, OutputStream out, ApiVersion version) {
        // The ProgramCaller starts with an empty Fun; dispatch sets the real one before anything
        // reads it. coreResponse is passed as false here.
        this.programCaller = new ProgramCaller(new Fun(), context, out, null, version, false);
        this.version = version;
    }

    public ServiceCaller(ExecutionContext context, OutputStream out, ApiVersion version, Boolean coreResponse) {
        this.programCaller = new ProgramCaller(new Fun(), context, out, null, version, coreResponse);
        this.version = version;
    }

    public void dispatch(Fun fun) throws Exception {
        // Must come first, because checkServiceAuthorization reads the service from
        // programCaller.getFun().
        programCaller.setFun(fun);
        String handler;
        try (TelbetixSpan getHandlerSpan = new TelbetixSpan()) {
            getHandlerSpan.startSpan("Get Handler from Registry");
            // retrieving handler id
            Registry registry = programCaller.getExecutionContext().getApp().getRegistry();
            // An alias key that is present but mapped to null is an error; a name that is not an
            // alias is used as it is.
            if (registry.getAliases().containsKey(fun.getService())) {
                String serviceName = registry.getAliases().get(fun.getService());
                if (serviceName == null) {
                    throw new Exception("Mapping between alias (" + fun.getService() + ") and service not exist");
                } else {
                    // Replaces the service on the caller's Fun, so the services lookup,
                    // authorization and class lookup all see the resolved name.
                    fun.setService(serviceName);
                }
            }
            handler = registry.getServices().get(fun.getService());
            if (handler == null) {
                // A null or blank default handler falls back to this executor's own id. For
                // example, an unregistered service with default handler "  " is handled locally.
                if (registry.getDefaultHandler() == null ||
                        registry.getDefaultHandler().isBlank()) {
                    handler = MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();
                } else {
                    handler = registry.getDefaultHandler();
                }
            }
        }

        // CHECK SERVICE AUTHORIZATION
        String authResult = checkServiceAuthorization(programCaller);
        // Any result other than "OK" produces a complete output structure that carries only the
        // error message, and the service itself is not run.
        if (!authResult.equals("OK")) {
            programCaller.getTelbetixDataStructurePrinter().printTelbetixDataStructureInitialization(programCaller.getOut(), fun);
            programCaller.getTelbetixDataStructurePrinter().printMessage(TelbetixMessageBuilder.builder().gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).
                    mode(TelbetixMessage.TelbetixMessageMode.PN).message(authResult).build());
            programCaller.getTelbetixDataStructurePrinter().printTelbetixDataStructureFinalization(programCaller.getOut(), fun);
            return;
        }

        // Service Authorized, proceed..
        handleFun(fun, handler, programCaller.getOut());
    }

    private void handleFun(Fun fun, String handler, OutputStream stream) throws Exception {
        int timeout;
        // Batch contexts get their own timeout setting; both values come from the singleton
        // configuration.
        if (BatchUtils.isBatch(programCaller.getExecutionContext())) {
            timeout = MicroExecutorBaseConfiguration.getInstance().getFunBatchExecutionTimeout();
        } else {
            timeout = MicroExecutorBaseConfiguration.getInstance().getFunExecutionTimeout();
        }
        // A null handler or this executor's own id selects the local branch.
        if (handler != null && !handler.equals(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId())) {
            // call the other ME

            try (TelbetixSpan externalServiceSpan = new TelbetixSpan()) {
                externalServiceSpan.startSpan("Handle Service Calling External ME");
                // Errors from the remote call are printed inside the framing, because the remote
                // side did not produce it. Any other exception is wrapped in a RuntimeException
                // inside the timed task.
                TimedExecutor.execute(() -> {
                    try {
                        new MicroExecutorServiceCaller(version).dispatch(handler, fun, programCaller.getExecutionContext(), stream);
                    } catch (MicroExecutorServiceCallerException e1) {
                        // print exception on out
                        try {
                            programCaller.getTelbetixDataStructurePrinter().printTelbetixDataStructureInitialization(stream, fun);
                            printException(e1.getCause() != null ?
                                                           e1.getCause() :
                                                           e1);
                            programCaller.getTelbetixDataStructurePrinter().printTelbetixDataStructureFinalization(stream, fun);
                        } catch (Exception e2) {
                            // If printing the error fails, the original remote error is wrapped
                            // and thrown, not the printing error.
                            throw new RuntimeException(e1);
                        }
                    } catch (Exception e1) {
                        throw new RuntimeException(e1);
                    }
                }, timeout);
            }
        } else {
            // Initialization is printed before any lookup, and the finally block prints
            // finalization, so the local output is framed even when the service fails.
            programCaller.getTelbetixDataStructurePrinter().printTelbetixDataStructureInitialization(stream, fun);
            // retrieving the service class
            boolean javaService = true;
            Class<com.telbetix.kokos.sdk.caller.KokosService> serviceClass = null;

            try (TelbetixSpan internalServiceSpan = new TelbetixSpan()) {
                internalServiceSpan.startSpan("Handle Service Internally");
                // The class name is the package plus the service, e.g.
                // "com.telbetix.kokos.service.ABC". A ClassNotFoundException routes the Fun to
                // RPGLE instead.
                serviceClass = (Class<com.telbetix.kokos.sdk.caller.KokosService>) Class.forName(servicePackage + "." + fun.getService());
            } catch (ClassNotFoundException e) {
                javaService = false;
            }
            try (TelbetixSpan executeServiceSpan = new TelbetixSpan()) {
                if (javaService) {
                    executeServiceSpan.startSpan("Execute Java Service");
                    // java service: prefer execute(Fun, ProgramCaller), fall back to the extended signature
                    Method method;
                    try {
                        // If neither signature exists, NoSuchMethodException from the fallback
                        // lookup reaches the outer catch and is printed as an error.
                        method = serviceClass.getMethod("execute", Fun.class, ProgramCaller.class);
                    } catch (NoSuchMethodException e) {
                        method = serviceClass.getMethod("execute", Fun.class, ExecutionContext.class, OutputStream.class, TelbetixDataStructurePrinter.class, String.class);
                    }
                    // A new instance is made through the no-arg constructor on every call.
                    Object instance = serviceClass.getDeclaredConstructor().newInstance();
                    Method finalMethod = method;
                    TimedExecutor.execute(() -> {
                        try {
                            // The parameter count tells which of the two signatures was found.
                            if (finalMethod.getParameterCount() == 2) {
                                finalMethod.invoke(instance, fun, programCaller);
                            } else {
                                finalMethod.invoke(instance, fun, programCaller.getExecutionContext(), stream, programCaller.getTelbetixDataStructurePrinter(), MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId());
                            }
                        } catch (Exception e1) {
                            throw new RuntimeException(e1);
                        }
                    }, timeout);

                } else {
                    executeServiceSpan.startSpan("Execute Rpgle Service");
                    // rpgle service
                    RpgleServiceCaller caller = new RpgleServiceCaller(programCaller);
                    TimedExecutor.execute(() -> {
                        try {
                            caller.dispatch(fun);
                        } catch (Exception e1) {
                            throw new RuntimeException(e1);
                        }
                    }, timeout);
                }

            } catch (Exception e) {
                // Preferring the cause removes one level of wrapping, such as the RuntimeException
                // added around task failures.
                printException(e.getCause() != null ?
                                               e.getCause() :
                                               e);
            } finally {
                programCaller.getTelbetixDataStructurePrinter().printTelbetixDataStructureFinalization(stream, fun);
            }
        }
    }

    /**
     * Affects only Java service lookups in later dispatches on this caller.
     */
    public void changeServicePackage(String servicePackage) {
        this.servicePackage = servicePackage;
    }

    private String checkServiceAuthorization(ProgramCaller programCaller) throws Exception {
        String service = programCaller.getFun().getService();
        Registry registry = programCaller.getExecutionContext().getApp().getRegistry();
        // verifica se esiste servizio
        String authService = registry.getAuthorizations().get(service);
        // A service with no authorization entry, or a blank one, is authorized.
        if (authService != null && !authService.trim().isEmpty()) {
            // The username is trimmed and upper-cased before it goes into the authorization Fun.
            String username = programCaller.getExecutionContext().getUser().getUsername().trim().toUpperCase();
            // May be null when the authorization service is not registered, in which case
            // handleFun runs it locally.
            String authServiceHandler = registry.getServices().get(authService);

            // Fills the catalogue template with the authorization service, user, checked service
            // and the full original Fun.
            Fun authFun = Fun.fromString(String.format(FunCatalogue.SERVICE_AUTHORIZATION_FUN.getFun(), authService, username, service, programCaller.getFun()));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Output goes to a memory buffer, not the client stream, so it can be parsed as
            // feedback.
            handleFun(authFun, authServiceHandler, stream);

            TelbetixFeedback fbk = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixFeedback.class);
            // The text of the first message is the verdict, and only "OK" authorizes. An empty
            // message list makes getFirst throw, and dispatch propagates that exception.
            return fbk.getMessages().getFirst().getMessage();

        } else {
            return "OK";
        }
    }

    /**
     * Writes an ERROR message with mode PN that joins the exception's causes through
     * ExceptionUtils, and logs the exception with its stack trace.
     */
    private void printException(Throwable e) {
        programCaller.getTelbetixDataStructurePrinter().printMessage(
                TelbetixMessageBuilder.builder().gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).
                        mode(TelbetixMessage.TelbetixMessageMode.PN).
                        message(ExceptionUtils.concatenateAllCause(e)).
                        build()
                                                                 );
        LOGGER.error(e.getMessage(), e);
    }
}
