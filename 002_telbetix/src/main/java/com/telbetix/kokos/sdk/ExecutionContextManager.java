package com.telbetix.kokos.sdk;

import com.telbetix.kokos.sdk.caller.CallerUtils;
import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.VariableContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.rpgle.caller.ServiceCaller;
import com.telbetix.kokos.sdk.util.mapper.ExecutionContextMapper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Request;

/**
 * Shared utility class to manage ExecutionContext instance for a specific language Executor
 */
public class ExecutionContextManager {

  /**
   * Initialize ExecutionContext from dto POJO
   *
   * @param dto dto POJO
   * @return ExecutionContext
   * @throws Exception generic error when deserializing unknown context data objects
   */
  public static ExecutionContext createContext(ExecutionContextDTO dto, IServiceCaller serviceCaller) throws Exception {
    // This overload converts the DTO, then runs the shared setup.
    return createContext(ExecutionContextMapper.fromDTO(dto), serviceCaller);
  }

  /**
   * Initialize ExecutionContext from dto POJO, with the FUNs it runs executed by this ME
   */
  public static ExecutionContext createContext(ExecutionContextDTO dto) throws Exception {
    return createContext(dto, new IServiceCaller() {
      @Override
      public <T extends TelbetixDataStructure> T executeFun(ExecutionContext context, Fun fun, Class<T> responseType) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new ServiceCaller(context, stream).dispatch(fun);
        return CallerUtils.readResponse(stream.toByteArray(), responseType);
      }
    });
  }

  /**
   * Initialize ExecutionContext from headers
   *
   * @param headers headers
   * @return ExecutionContext
   * @throws Exception generic error when deserializing unknown context data objects
   */
  public static ExecutionContext createContext(Map<String, String> headers, IServiceCaller serviceCaller) throws Exception {
    // This overload builds the context from a plain header map, then runs the shared setup.
    return createContext(ExecutionContextMapper.fromHeaders(headers), serviceCaller);
  }

  /**
   * Initialize ExecutionContext from http headers
   *
   * @param request a http request
   * @return ExecutionContext
   * @throws Exception generic error when deserializing unknown context data objects
   */
  public static ExecutionContext createContext(Request request,  IServiceCaller serviceCaller) throws Exception {
    // This overload extracts the headers from the Jetty request, then delegates.
    return createContext(ExecutionContextMapper.extractHeadersFromRequest(request), serviceCaller);
  }

  /**
   * Internal unified context creation process
   *
   * @param context execution context
   * @return ExecutionContext
   * @throws Exception generic error when deserializing unknown context data objects
   */
  private static ExecutionContext createContext(ExecutionContext context,  IServiceCaller serviceCaller) throws Exception {
    // Load DataSource Configurations for the user and app
    context.getApp().setDataSources(
        DataSourceConfigurationManager.loadAtRuntime(
            context.getApp().getLibraries(), context.getUser()));

    // Add variables from current context
    VariableContext variableContext = new VariableContext();
    // Session variables are read per user. They must be set before the substitution below, which
    // uses them.
    variableContext.setVariables(new SessionDAO(context.getUser()).readVariables());
    context.setVariableContext(variableContext);

    // Replace variables in data sources, when possible
    context
        .getApp()
        .setDataSources(
            DataSourceConfigurationManager.replaceVariablesInDatasources(
                context.getApp().getDataSources(), variableContext.getVariables()));

    // Put in the default data sources
    Map<String, DataSource> defaultDatasources = getDataSourceMap();
    // The defaults are added after variable substitution, so they are never substituted. putAll
    // also overwrites any loaded data source that has the same id.
    context.getApp().getDataSources().putAll(defaultDatasources);

    // Attach remote service caller
    context.setServiceCaller(serviceCaller);

    // Return final context
    return context;
  }

  /**
   * Create and configure default data sources
   */
  private static Map<String, DataSource> getDataSourceMap() {
    // A fresh map is built on every call, so no state is shared between contexts.
    Map<String, DataSource> defaultDatasources = new HashMap<>();

    // Assemble default data source
    RelationalDatabaseDataSource relationalDbDs =
            DataSourceConfigurationManager.getStandardRelationalDBDataSource();
    DocumentDatabaseDataSource documentDbDs =
            DataSourceConfigurationManager.getStandardDocumentDBDataSource();
    KeyValueDatabaseDataSource keyValueDbDs =
            DataSourceConfigurationManager.getStandardKeyValueDBDataSource();

    // Entries are keyed by their own id. If two standard sources shared an id, the later put would
    // replace the earlier one.
    defaultDatasources.put(relationalDbDs.getId(), relationalDbDs);
    defaultDatasources.put(documentDbDs.getId(), documentDbDs);
    defaultDatasources.put(keyValueDbDs.getId(), keyValueDbDs);
    return defaultDatasources;
  }
}
