package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.datasource.WebServiceDataSource;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

@DocsService(name = "KS_191_06", description = "Debug information service")
public class KS_191_06 extends KokosService {

    private static final String SESSION_ID = "SESSION_ID";
    private static final String USER = "USER";
    private static final String ENV = "ENV";
    private static final String DEVENV_URL = "DEVENV_URL";
    private static final String DATASOURCE_ID = "default_development_environment";

    /**
     * Returns debug information for the current execution context.
     * <p>
     * This method is triggered by the "DBG.INF" call.
     * It defines four columns (user, session identifier, environment and development
     * environment link) and writes a single row filled with runtime data from the
     * execution context. The link opens the user's workspace libraries in the
     * development environment.
     * </p>
     *
     * @param fun     The function call request object.
     * @param context The execution context providing user, session and application information.
     * @throws Exception If writing the columns or the row fails.
     * @apiNote The development environment url is read from the datasource default_development_environment.
     */
    @DocsServiceMethod(
            component = "EXB",
            function = "DBG.MAT",
            description = "Return of all debug information"
    )
    @ServiceMethod(value = "DBG.INF")
    public void execute(Fun fun, ExecutionContext context) throws Exception {
        writeDataColumn(TelbetixDataColumnBuilder.builder().name(USER).title("User").build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name(SESSION_ID).title("Session Id").build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name(ENV).title("Environment").build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name(DEVENV_URL).obj("J1", "URL").title("Development Environment Url").build());

        writeDataRow(TelbetixDataRowBuilder.builder()
                .cell(USER, TelbetixDataCellBuilder.builder().obj("", "").value(context.getUser().getUsername()).build())
                .cell(SESSION_ID, TelbetixDataCellBuilder.builder().obj("", "").value(context.getUser().getSessionId()).build())
                .cell(ENV, TelbetixDataCellBuilder.builder().obj("", "").value(context.getUser().getApp()).build())
                .cell(DEVENV_URL, TelbetixDataCellBuilder.builder().obj("J1", "URL").value(((WebServiceDataSource) context.getApp().getDataSources().getOrDefault(DATASOURCE_ID, new WebServiceDataSource())).getUrl() + "?folder=/home/kokos/users-workspace/" + context.getUser().getUsername() + "/libs").build())
                .build());

    }

}
