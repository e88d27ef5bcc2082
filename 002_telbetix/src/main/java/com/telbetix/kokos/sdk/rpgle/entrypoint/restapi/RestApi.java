/*
 * Builds, starts and then waits on an embedded Jetty HTTP server for the micro executor.
 * startServer loads the configuration model, passes it to an optional callback and registers the
 * DSL variable callback. It then builds the thread pool, connector and path-mapped handlers from
 * that model before starting the server. Routes cover single and batch function execution under
 * /api/v2, metrics scraping, liveness, readiness and static Swagger files. The two deprecated
 * overloads only wrap their arguments in a startup context and delegate. The configuration must be
 * loaded before any server setting is read, because the port, thread and timeout values all come
 * from the returned model.
 */
package com.telbetix.kokos.sdk.rpgle.entrypoint.restapi;

import com.telbetix.kokos.dsl.config.KokosScpConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.CustomHeaderHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.LivezHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.MetricsScrapeHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ReadyzHandler;
import com.telbetix.kokos.sdk.metrics.Metrics;
import com.telbetix.kokos.sdk.rpgle.configuration.ConfigurationManager;
import com.telbetix.kokos.sdk.rpgle.entrypoint.restapi.handler.ExecuteFunHandler;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import org.eclipse.jetty.http.pathmap.PathSpec;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.PathMappingsHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApi {
  private static final Logger LOGGER = LoggerFactory.getLogger(RestApi.class);
  private static final String API_V2 = "/api/v2";
  private static final String EXECUTE_FUN = "/executeFun";
  private static final String EXECUTE_BATCH_FUN = "/executeBatchFun";
  private static final String METRICS = "/metrics";
  private static final String LIVEZ = "/livez";
  private static final String READYZ = "/readyz";
  /**
   * The Swagger handler is mounted with context path "/", so a request such as /swagger/index.html
   * is looked up as swagger/index.html under the static classpath directory.
   */
  private static final String SWAGGER = "/swagger/*";
  /** Default shutdown timeout in milliseconds. */
  private static final long DEFAULT_SHUTDOWN_TIMEOUT = 30000L;

  /**
   * Does not return while the server runs, because it ends in server.join(). A missing id or
   * configuration class throws NullPointerException before any configuration is loaded.
   */
  public static <T extends MicroExecutorConfiguration> void startServer(
      MicroExecutorStartupContext<T> startupContext) throws Exception {
    Objects.requireNonNull(
        startupContext.getMicroExecutorId(), "Micro executor id isn't defined. Please define it");
    Objects.requireNonNull(
        startupContext.getConfigurationClass(),
        "Micro executor configuration class isn't defined. Please define it");

    // Set up configuration
    T configurationModel =
        ConfigurationManager.init(
            startupContext.getMicroExecutorId(),
            startupContext.getConfigurationClass(),
            startupContext.getMicroExecutorMetadata());

    // Runs with the loaded model before the thread pool, port and timeouts are read from it.
    if (startupContext.getCallBackFunction() != null) {
      startupContext.getCallBackFunction().accept(configurationModel);
    }

    // The variables of the DSL interpreters read the session, then the user
    KokosScpConfiguration.getInstance().setVariableCallback(new VariableManager());

    // Set up http server
    QueuedThreadPool threadPool;
    // In this branch the configured maxThreads is not applied: the pool keeps its defaults, and
    // tasks go to a virtual-thread-per-task executor.
    if(configurationModel.getServer().isUseVirtualThreads()) {
      threadPool = new QueuedThreadPool();
      // The counter starts at 0, so threads are named jetty-v-thread-0, jetty-v-thread-1, and so
      // on.
      ThreadFactory factory = Thread.ofVirtual().name("jetty-v-thread-", 0).factory();
      ExecutorService executor = Executors.newThreadPerTaskExecutor(factory);
      threadPool.setVirtualThreadsExecutor(executor);
    }
    else{
      // The arguments are max threads, min threads and idle timeout; for example, maxThreads 200
      // gives a pool of 10 to 200 threads. The idle timeout is the same value the connector uses.
      threadPool = new QueuedThreadPool(configurationModel.getServer().getMaxThreads(),
              10, configurationModel.getServer().getIdleTimeout());
      threadPool.setName("jetty-thread");
    }
    Server server = new Server(threadPool);

    HttpConfiguration httpConfiguration = new HttpConfiguration();
    // Keeps the Jetty version out of the Server response header.
    httpConfiguration.setSendServerVersion(false);
    ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
    connector.setPort(configurationModel.getServer().getPort());
    connector.setIdleTimeout(configurationModel.getServer().getIdleTimeout());

    // Bind Jetty server metrics
    Metrics.initMetrics();
    Metrics.bindJettyServerMetrics(server);

    // Sends each request to the handler whose PathSpec matches its path.
    PathMappingsHandler root = new PathMappingsHandler();

    // Serve Swagger files from directory "static"
    ResourceHandler swaggerHandler = new ResourceHandler();
    // Startup fails with NullPointerException if there is no "static" resource on the classpath;
    // toURI turns the URL into the string that ResourceFactory resolves.
    String resourceBasePath = Objects.requireNonNull(RestApi.class.getClassLoader()
            .getResource("static")).toURI().toString();
    swaggerHandler.setBaseResource(ResourceFactory.of(swaggerHandler).newResource(resourceBasePath));
    // Directory listings are refused, and Range requests are accepted for partial downloads.
    swaggerHandler.setDirAllowed(false);
    swaggerHandler.setAcceptRanges(true);
    root.addMapping(PathSpec.from(SWAGGER), new ContextHandler(swaggerHandler, "/"));

    // Both execution routes use ExecuteFunHandler; the batch instance answers before the function
    // finishes. Swagger and /metrics are the only mappings not wrapped in CustomHeaderHandler.
    root.addMapping(PathSpec.from(API_V2 + EXECUTE_FUN), new CustomHeaderHandler(new ExecuteFunHandler()));
    root.addMapping(PathSpec.from(API_V2 + EXECUTE_BATCH_FUN), new CustomHeaderHandler(new ExecuteFunHandler(true)));
    root.addMapping(PathSpec.from(METRICS), new MetricsScrapeHandler());
    root.addMapping(PathSpec.from(LIVEZ), new CustomHeaderHandler(new LivezHandler()));
    root.addMapping(PathSpec.from(READYZ), new CustomHeaderHandler(new ReadyzHandler()));

    server.setHandler(root);

    // Caps how long server.stop() waits before forcing shutdown.
    server.setStopTimeout(DEFAULT_SHUTDOWN_TIMEOUT);
    // ensures that the server automatically stops when the JVM begins its shutdown process
    server.setStopAtShutdown(true);
    // Use a custom ErrorHandler
    server.setErrorHandler(new ApiErrorHandler());
    // The connector is added after all handlers are in place, so no request is accepted before
    // routing exists.
    server.addConnector(connector);

    // Shutdown hook for stopping Jetty server gracefully
    Runtime.getRuntime()
        .addShutdownHook(
            new Thread(
                () -> {
                  LOGGER.info("Shutting down server gracefully");
                  try {
                    // Runs on the JVM shutdown thread, bounded by the 30 second stop timeout.
                    server.stop();
                  } catch (Exception e) {
                    LOGGER.error("Failed to stop Jetty Server");
                  }
                }));
    // Binds the configured port; a failure here propagates out of startServer.
    server.start();

    // Log some basic information about the server and metadata regarding the kokos configurations
    if (server.isStarted()) {
      LOGGER.info(
                "Micro executor Java Rpgle is started on port {}",
                configurationModel.getServer().getPort());
      LOGGER.info(
                "Go to http://localhost:{}/swagger/index.html for api docs",
                configurationModel.getServer().getPort());
      // Logs each key and value of the micro executor metadata held by the base configuration
      // singleton.
      MicroExecutorBaseConfiguration.getInstance()
              .getMicroExecutorMetadata()
              .forEach((key, value) -> LOGGER.info("{}: {}", key, value));
    }
    // Blocks the calling thread until the server's thread pool has stopped.
    server.join();
  }

  /**
   * Kept for existing callers; it is the same as startServer with a context that has no callback.
   */
  @Deprecated
  public static <T extends MicroExecutorConfiguration> void startServer(
      String microExecutorId, Class<T> configurationClass) throws Exception {
    startServer(new MicroExecutorStartupContext<>(microExecutorId, configurationClass));
  }

  /**
   * Same as above, but the callback is set on the context before delegating.
   */
  @Deprecated
  public static <T extends MicroExecutorConfiguration> void startServer(
      String microExecutorId, Class<T> configurationClass, Consumer<T> callBackFunction)
      throws Exception {
    MicroExecutorStartupContext<T> startupContext =
        new MicroExecutorStartupContext<>(microExecutorId, configurationClass);
    startupContext.setCallBackFunction(callBackFunction);
    startServer(startupContext);
  }
}
