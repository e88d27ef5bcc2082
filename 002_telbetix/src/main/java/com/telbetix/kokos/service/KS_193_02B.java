/*
 * Serves two calls that read a relational table through JDBC: TAB.REA returns the table's rows and
 * TAB.STR returns its column structure. Both entry points log the request and hand it to
 * processRequest. That method takes the table, schema and optional database from the K fields of
 * Obj1, Obj2 and Obj3 and an optional LIMIT from INPUT, then dispatches on ServiceAction. The
 * connection URL is the default relational datasource URI prefixed with "jdbc:", which
 * buildJdbcUrl points at the requested database or, when none is given, at ensureDefault's
 * fallback. Exceptions inside processRequest are caught and returned to the client as an error
 * message.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KS_193_02B extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_193_02B.class);
    /**
     * Database name that ensureDefault inserts when the datasource URL names none.
     */
    public static final String DEFAULT_DATABASE = "postgres";

    private enum ServiceAction {
        READ_CONTENT, READ_STRUCTURE
    }

    @ServiceMethod(value = "TAB.REA")
    public void readTableContent(final Fun fun, final ExecutionContext context) {
        LOGGER.info("Request for TAB.REA: {}", fun.toString());
        processRequest(fun, context, ServiceAction.READ_CONTENT);
    }

    @ServiceMethod(value = "TAB.STR")
    public void readTableStructure(final Fun fun, final ExecutionContext context) {
        LOGGER.info("Request for TAB.STR: {}", fun.toString());
        processRequest(fun, context, ServiceAction.READ_STRUCTURE);
    }

    private void processRequest(final Fun fun, final ExecutionContext context, final ServiceAction action) {
        try {
            // A null object yields an empty string, so the check below treats a missing Obj1 or
            // Obj2 like an empty name; an empty database falls through to the default handling in
            // buildJdbcUrl.
            final String tableName = Optional.ofNullable(fun.getObj1()).map(FunObject::getK).orElse("");
            final String schemaName = Optional.ofNullable(fun.getObj2()).map(FunObject::getK).orElse("");
            final String database = Optional.ofNullable(fun.getObj3()).map(FunObject::getK).orElse("");
            // Null when INPUT has no LIMIT entry; readTableContent then adds no LIMIT clause.
            final String limit = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).get("LIMIT");

            // Only table and schema are required; a missing one is reported as a message and the
            // method returns without opening a connection.
            if (schemaName.isEmpty() || tableName.isEmpty()) {
                writeErrorMessage("Table (OBJ 1) and Schema (OBJ 2) names are required.");
                return;
            }

            final RelationalDatabaseDataSource dataSource = context.getApp().getDefaultRelationalDatasource();
            final RequestParameters params = new RequestParameters(dataSource, database, schemaName, tableName);

            switch (action) {
                case READ_CONTENT:
                    readTableContent(params, limit);
                    break;
                case READ_STRUCTURE:
                    readTableStructure(params);
                    break;
                default:
                    break;
            }
        } catch (final Exception e) {
            // Any exception, including connection and SQL errors, becomes one message that is
            // logged with its stack trace and also sent to the client.
            final String errorMessage = String.format("An unexpected error occurred during processing: %s", e.getMessage());
            LOGGER.error(errorMessage, e);
            writeErrorMessage(errorMessage);
        }
    }

    /**
     * Writes one column per result column, then one row per record with every value as a string;
     * the columns must be written before the rows that fill them.
     */
    private void readTableContent(final RequestParameters params, final String limit) throws Exception {
        final String baseUri = "jdbc:" + params.dataSource.getUri();
        final String uri = buildJdbcUrl(baseUri, params.database);

        // Both names are escaped and wrapped in double quotes, so case and special characters are
        // kept as given; a schema my"s becomes "my""s".
        final StringBuilder sql = new StringBuilder(String.format("SELECT * FROM \"%s\".\"%s\"", quoteIdentifier(params.schema), quoteIdentifier(params.table)));

        if (limit != null && !limit.isEmpty()) {
            try {
                // A value of 50 appends " LIMIT 50"; a non-numeric value such as abc is logged and
                // the whole table is read.
                final int limitValue = Integer.parseInt(limit);
                sql.append(" LIMIT ").append(limitValue);
            } catch (final NumberFormatException e) {
                LOGGER.warn("Invalid non-numeric LIMIT value '{}'. It will be ignored.", limit);
            }
        }

        try (final Connection conn = DriverManager.getConnection(uri);
             final PreparedStatement pstmt = conn.prepareStatement(sql.toString());
             final ResultSet rs = pstmt.executeQuery()) {

            final ResultSetMetaData metaData = rs.getMetaData();
            final int colCount = metaData.getColumnCount();
            // Keeps the column names in order so that each row's cells use the same keys as the
            // columns just written.
            final List<String> headers = new ArrayList<>();

            for (int i = 1; i <= colCount; i++) {
                final String colName = metaData.getColumnName(i);
                headers.add(colName);
                writeDataColumn(TelbetixDataColumnBuilder.builder().name(colName).title(metaData.getColumnLabel(i)).build());
            }

            while (rs.next()) {
                final TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
                for (int i = 0; i < colCount; i++) {
                    // JDBC columns are 1-based while headers is 0-based, hence i + 1; rs.getString
                    // gives null for SQL NULL.
                    rowBuilder.cell(headers.get(i), TelbetixDataCellBuilder.builder().value(rs.getString(i + 1)).build());
                }
                writeDataRow(rowBuilder.build());
            }
        }
    }

    private void readTableStructure(final RequestParameters params) throws Exception {
        final String baseUri = "jdbc:" + params.dataSource.getUri();
        final String uri = buildJdbcUrl(baseUri, params.database);

        // LIMIT 0 returns no rows, but the driver still reports the result's column metadata,
        // which is all this method needs.
        final String sql = String.format("SELECT * FROM \"%s\".\"%s\" LIMIT 0", quoteIdentifier(params.schema), quoteIdentifier(params.table));

        try (final Connection conn = DriverManager.getConnection(uri);
             final PreparedStatement pstmt = conn.prepareStatement(sql);
             final ResultSet rs = pstmt.executeQuery()) {

            writeDataColumn(TelbetixDataColumnBuilder.builder().name("COLUMN_NAME").title("Column Name").build());
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("TYPE_NAME").title("Data Type").build());
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("SIZE").title("Size").build());

            final ResultSetMetaData metaData = rs.getMetaData();
            // One output row per table column: its name, the type name reported by the driver, and
            // its display size.
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                writeDataRow(TelbetixDataRowBuilder.builder()
                        .cell("COLUMN_NAME", TelbetixDataCellBuilder.builder().value(metaData.getColumnName(i)).build())
                        .cell("TYPE_NAME", TelbetixDataCellBuilder.builder().value(metaData.getColumnTypeName(i)).build())
                        .cell("SIZE", TelbetixDataCellBuilder.builder().value(String.valueOf(metaData.getColumnDisplaySize(i))).build())
                        .build());
            }
        }
    }

    // Escapes embedded double quotes so the name stays inside a quoted SQL identifier
    private static String quoteIdentifier(final String name) {
        return name.replace("\"", "\"\"");
    }

    /**
     * A failure while sending the message is only logged, so calling this from processRequest's
     * catch block cannot raise a second exception.
     */
    private void writeErrorMessage(final String message) {
        try {
            writeMessage(TelbetixMessageBuilder.builder()
                    .message(message)
                    .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                    .mode(TelbetixMessage.TelbetixMessageMode.PN)
                    .build());
        } catch (final Exception e) {
            LOGGER.error("Failed to write error message to the client.", e);
        }
    }

    /**
     * Returns null for a blank URL, delegates to ensureDefault when no database override is given,
     * and returns non-PostgreSQL URLs unchanged.
     */
    private String buildJdbcUrl(final String jdbcUrl, final String dbNameOverride) {
        if (jdbcUrl == null || jdbcUrl.trim().isEmpty()) {
            return null;
        }

        if (dbNameOverride == null || dbNameOverride.trim().isEmpty()) {
            return ensureDefault(jdbcUrl);
        }

        final String PREFIX = "jdbc:postgresql://";
        if (!jdbcUrl.startsWith(PREFIX)) {
            return jdbcUrl;
        }

        // The search starts after the prefix so that the slashes of "//" are skipped; the first
        // slash found separates host:port from the database path.
        final int pathStartIndex = jdbcUrl.indexOf('/', PREFIX.length());

        final String baseUrl = (pathStartIndex == -1) ? jdbcUrl : jdbcUrl.substring(0, pathStartIndex);

        final int paramsStartIndex = jdbcUrl.indexOf('?', PREFIX.length());
        final String queryParams = (paramsStartIndex == -1) ? "" : jdbcUrl.substring(paramsStartIndex);

        // Encoded, so every character of the name stays in the database name.
        return baseUrl + "/" + URLEncoder.encode(dbNameOverride.trim(), StandardCharsets.UTF_8) + queryParams;
    }

    /**
     * Ensures the JDBC URL has a database name, defaulting to "postgres" if none is specified.
     *
     * @param jdbcUrl The JDBC URL to check. e.g., "jdbc:postgresql://host:port"
     * @return The modified URL with the default database name, or the original URL if it's not a
     *         valid PostgreSQL URL or already has a database name, or null if the input is null.
     */
    private String ensureDefault(final String jdbcUrl) {
        if (jdbcUrl == null) {
            return null;
        }

        final String PREFIX = "jdbc:postgresql://";
        if (!jdbcUrl.startsWith(PREFIX)) {
            return jdbcUrl;
        }

        final int pathStartIndex = jdbcUrl.indexOf('/', PREFIX.length());

        if (pathStartIndex == -1) {
            return jdbcUrl + "/" + DEFAULT_DATABASE;
        }

        final int charAfterSlashIndex = pathStartIndex + 1;

        if (charAfterSlashIndex >= jdbcUrl.length()) {
            return jdbcUrl + DEFAULT_DATABASE;
        }

        if (jdbcUrl.charAt(charAfterSlashIndex) == '?') {
            return jdbcUrl.substring(0, charAfterSlashIndex)
                    + DEFAULT_DATABASE
                    + jdbcUrl.substring(charAfterSlashIndex);
        }

        // Any other character after the slash is taken as an existing database name, so the URL is
        // returned unchanged.
        return jdbcUrl;
    }

    /**
     * Groups the datasource and the three names so that processRequest can pass them to either
     * reader as one value; the fields are set once, in the constructor.
     */
    private static class RequestParameters {
        final RelationalDatabaseDataSource dataSource;
        final String database;
        final String schema;
        final String table;

        RequestParameters(final RelationalDatabaseDataSource ds, final String db, final String schema, final String table) {
            this.dataSource = ds;
            this.database = db;
            this.schema = schema;
            this.table = table;
        }
    }
}
