/*
 * Builds a table of the application's configured libraries for the LBL.JOB call. It declares the
 * five columns first, then writes one row per library with its 1-based position, its map key, the
 * fixed typology "File System", its path, and a button cell. The button's function opens the URL
 * of the default_development_environment datasource with the library path as the folder parameter.
 * Each row cell is keyed by a column name declared at the start, so renaming a column means
 * renaming its cells as well.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.datasource.WebServiceDataSource;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

public class KS_191_05B extends KokosService {

    /**
     * List all libraries of the application
     *
     * @param fun     The function to execute
     * @param context The execution context
     * @throws Exception if an error occurs during library listing operation
     */
    @DocsServiceMethod(
            component = "EXB",
            function = "LBL.JOB",
            description = "List user libraries"
    )
    @ServiceMethod("LBL.JOB")
    public void listLibraries(final Fun fun, final ExecutionContext context) throws Exception {
        // The names declared here are the keys that the row cells below must use; the obj values
        // are passed to the columns as given.
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("POS").obj("NR").title("Position").build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("LIB").obj("OJ*LIB").title("Library").build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("TIP").title("Typology").build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("DES").title("Description").build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("LNK").obj("J4BTN").title("Link").build());

        // Position shown in POS: it starts at 1 and rises by one for each library, in the map's
        // iteration order.
        int i = 1;

        for (final var key : context.getApp().getLibraries().keySet()) {
            final var lib = context.getApp().getLibraries().get(key);
            // The base URL is read from the datasource on every pass; with base B and library path
            // /x the result is B?folder=/x.
            final String url = ((WebServiceDataSource) context.getApp().getDataSources().getOrDefault("default_development_environment", new WebServiceDataSource())).getUrl() + "?folder=" + lib.getPath();

            writeDataRow(TelbetixDataRowBuilder.builder()
                    .cell("POS", TelbetixDataCellBuilder.builder().value("" + i).build())
                    .cell("LIB", TelbetixDataCellBuilder.builder().value(key).build())
                    .cell("TIP", TelbetixDataCellBuilder.builder().value("File System").build())
                    .cell("DES", TelbetixDataCellBuilder.builder().value(lib.getPath().toString()).build())
                    .cell("LNK", TelbetixDataCellBuilder.builder()
                            .obj("J4", "BTN")
                            .value("")
                            .fun(String.format("F(OPN;PATH;) 1(J1;URL;%s)", url))
                            .icon("VO;COD_VER;000241")
                            .build())
                    .build());
            i++;
        }
    }
}
