package com.telbetix.kokos.repository;

import com.telbetix.kokos.sdk.caller.MicroExecutorHTTPClient;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.KokosObject;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.repository.KokosObjectRepository;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * KokosObject defined for Java-Rpgle-Std obtained aggregating results from all registers sources
 */
public class KokosObjectAggregatorRepository extends KokosObjectRepository {

  /** Fun for executing list on entities */
  private static final String ENTITY_LIST_FUN = "F(EXB;KS_202_01B;) 1(OG;;OG)";

  /**
   * Results from this executor come first, followed by rows from every other registered executor.
   */
  @Override
  protected FindResult<KokosObject> executeDataSourceQuery(
      EntityRepositoryContext context, EntityQuery query) throws RepositoryException {
    // One definition is built up front and reused to convert every remote row.
    EntityDefinition definition = new KokosObject().getEntityDefinition(null, context.getExecutionContext());
    List<KokosObject> entities = new ArrayList<>();

    // Execute base executor repository to fill out list of entities
    FindResult<KokosObject> internalEntities = super.executeDataSourceQuery(context, query);
    for (KokosObject internalEntity : internalEntities) {
      entities.add(internalEntity);
    }

    // Prepare Fun to get entities list
    Fun fun = Fun.fromString(ENTITY_LIST_FUN);

    // Collect all external microexecutors
    Set<String> microExecutors = new HashSet<>();
    // The targets are the distinct executor ids among the registry's entity values, excluding this
    // executor's own id. The HashSet removes duplicates, and the call order is unspecified.
    context
        .getExecutionContext()
        .getApp()
        .getRegistry()
        .getEntities()
        .entrySet()
        .stream()
        .filter(
            e ->
                !e.getValue()
                    .equals(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId()))
        .forEach(e -> microExecutors.add(e.getValue()));

    // Cycle over all external microexecutors
    try (MicroExecutorHTTPClient client = MicroExecutorHTTPClient.newClient()) {
      // Each executor is tried on its own. A failure only skips that executor's rows.
      for (String microExecutor : microExecutors) {
        // Reset client's interceptor to this new call
        String handler =
            context.getExecutionContext().getApp().getRegistry().getHandlers().get(microExecutor);
        // Set home microexecutor to current
        context.getExecutionContext().getApp().getRegistry().getEntities().put("OG", microExecutor);
        // Execute REST call, if possible
        if (handler != null)
          try {
            // The target is "<handler>/api/<version>/executeFun", with the version taken from the
            // execution context.
            client.withInterceptor(
                interceptor ->
                    interceptor.uri(
                        URI.create(
                            handler
                                + "/api/%s/executeFun"
                                    .formatted(context.getExecutionContext().getVersion()))));
            // Only responses with a 2xx status are parsed. Any other status adds nothing and is
            // not reported; its body is closed unread.
            HttpResponse<InputStream> response =
                client.executeFun(fun, context.getExecutionContext(), false);
            // Collect all rows for the found entity
            if (response.statusCode() >= 200 && response.statusCode() < 300)
              try (InputStream stream = response.body()) {
                // The whole body is read into memory before it is deserialized.
                byte[] body = stream.readAllBytes();
                TelbetixDataTable table =
                    ObjectMapperWrapper.getReader().readValue(body, TelbetixDataTable.class);
                // Every row is converted with the definition built above and appended after the
                // local results.
                for (TelbetixDataRow row : table.getRows())
                  entities.add(KokosObject.fromTelbetixDataRow(definition, row));
              }
            else
              response.body().close();
          } catch (Exception e) {
            // If any error occurs at this stage, continue execution with next microexecutor
          }
      }
    } catch (Exception e) {
      // Trap any exception happening at this stage and simply supress it, as execution of the query
      // has been already executed
    }

    // Provide a FindResult with collected data
    return FindResult.of(entities);
  }
}
