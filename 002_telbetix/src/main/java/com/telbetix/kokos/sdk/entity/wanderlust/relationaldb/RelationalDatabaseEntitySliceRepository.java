/*
 * Serves entity slices from a relational database over plain JDBC, opening a new connection for
 * each statement and closing it with the statement. Reads build a SELECT over the projected
 * columns and turn the query's filters into a WHERE clause, collecting its values in placeholder
 * order. Numeric results are then narrowed to each OAV's data type. Create, update and delete need
 * a table and all run through one private update method. findById is a find with a single equality
 * filter on the key OAV.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.relationaldb;

import com.telbetix.kokos.sdk.entity.engine.InMemoryQueryEngine;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustSliceRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.EntityUtils;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slices kept as the rows of a table (or of a query wrapped as "(query) AS MAIN") through JDBC,
 * one column per OAV. Identifiers are double-quoted and every value is a parameter. Filters are
 * applied in the WHERE clause, joined left to right as the in-memory engine does.
 */
public class RelationalDatabaseEntitySliceRepository extends WanderlustSliceRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(RelationalDatabaseEntitySliceRepository.class);
    /**
     * Prefixed to the data source URI, so the stored URI leaves out "jdbc:".
     */
    private static final String JDBC_PROTOCOL = "jdbc:";

    public RelationalDatabaseEntitySliceRepository() {
        super(RelationalDatabaseDataSourceDefinition.class);
    }

    /**
     * Returns the first row of the equality search, or null when no row has the id.
     */
    @Override
    public EntitySlice findById(ExecutionContext executionContext, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject, Object id) throws Exception {
        EntityQuery query = new EntityQuery().setFilters(List.of(new FilterModel(sliceDefinition.getKeyOav(), Operator.equals, id)));
        List<EntitySlice> slices = find(executionContext, query, sliceDefinition, attributesToProject).getElements();
        return slices.isEmpty() ? null : slices.getFirst();
    }

    @Override
    public FindResult<EntitySlice> find(ExecutionContext executionContext, EntityQuery queryDefinition, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject) throws Exception {
        RelationalDatabaseDataSourceDefinition source = source(sliceDefinition);
        // Projected attributes not mapped in this slice are dropped. This list drives both the
        // selected columns and the values read from each row.
        List<String> oavs = attributesToProject.stream().filter(sliceDefinition.getOavs()::containsKey).toList();
        String columns = oavs.stream().map(oav -> quote(column(sliceDefinition, oav))).collect(Collectors.joining(","));
        // A table, when set, is used even if a query is also set. A query is wrapped as a derived
        // table so the WHERE below applies to its result.
        String sql = isBlank(source.getTable())
                ? "SELECT %s FROM (%s) AS MAIN".formatted(columns, source.getQuery())
                : "SELECT %s FROM %s".formatted(columns, quote(source.getTable()));
        // where fills this list in the order its placeholders appear in the clause, and prepare
        // binds it from index 1.
        List<Object> parameters = new ArrayList<>();
        String where = where(sliceDefinition, queryDefinition.getFilters(), parameters);
        // where is null when there are no filters, so the SELECT then returns every row.
        if (where != null) {
            sql += " WHERE " + where;
        }
        LOGGER.debug("Query: {}", sql);
        List<EntitySlice> slices = new ArrayList<>();
        try (Connection connection = connection(sliceDefinition, executionContext.getApp());
             PreparedStatement statement = prepare(connection, sql, parameters);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                EntitySlice slice = new EntitySlice();
                for (String oav : oavs) {
                    // Values are read by column name, not by position.
                    Object value = rs.getObject(column(sliceDefinition, oav));
                    // A null column goes into the null set and is still put in the map as null.
                    if (value == null) {
                        slice.getNullOavs().add(oav);
                    } else if (value instanceof Number number) {
                        value = switch (sliceDefinition.getOavs().get(oav).getEntityOavDefinition().getDataType()) {
                            case INTEGER -> number.intValue();
                            case LONG -> number.longValue();
                            case DECIMAL -> number.doubleValue();
                            default -> value;
                        };
                    }
                    slice.getOavs().put(oav, value);
                }
                slices.add(slice);
            }
        }
        return FindResult.of(slices);
    }

    /**
     * The columns, placeholders and parameters all follow one list of the slice's keys, so each
     * value lines up with its column. For example, OAVs id and name give INSERT INTO "t" ("id",
     * "name") VALUES (?, ?). Every OAV of the object is inserted, and one without a mapping in the
     * slice fails in column.
     */
    @Override
    public EntitySlice create(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, EntitySlice object) throws Exception {
        List<String> oavs = new ArrayList<>(object.getOavs().keySet());
        List<Object> parameters = new ArrayList<>();
        for (String oav : oavs) {
            parameters.add(value(sliceDefinition, oav, object.getOavs().get(oav)));
        }
        update(ctx, sliceDefinition, "INSERT INTO %s (%s) VALUES (%s)".formatted(
                quote(table(sliceDefinition)),
                oavs.stream().map(oav -> quote(column(sliceDefinition, oav))).collect(Collectors.joining(", ")),
                String.join(", ", Collections.nCopies(oavs.size(), "?"))), parameters);
        return object;
    }

    /**
     * Empty modifications return before any connection is opened.
     */
    @Override
    public void update(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, Object id, EntitySlice modifications) throws Exception {
        if (modifications.getOavs().isEmpty()) {
            return;
        }
        List<Object> parameters = new ArrayList<>();
        List<String> sets = new ArrayList<>();
        modifications.getOavs().forEach((oav, value) -> {
            sets.add(quote(column(sliceDefinition, oav)) + "=?");
            parameters.add(value(sliceDefinition, oav, value));
        });
        // The key value goes last because its placeholder follows all the SET placeholders. For
        // example, name and age give SET "name"=?, "age"=? WHERE "id"=? with parameters name, age,
        // id.
        parameters.add(value(sliceDefinition, sliceDefinition.getKeyOav(), id));
        update(ctx, sliceDefinition, "UPDATE %s SET %s WHERE %s=?".formatted(quote(table(sliceDefinition)), String.join(", ", sets),
                quote(column(sliceDefinition, sliceDefinition.getKeyOav()))), parameters);
    }

    @Override
    public void delete(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, Object id) throws Exception {
        // Deletes every row whose key column equals the converted id.
        update(ctx, sliceDefinition, "DELETE FROM %s WHERE %s=?".formatted(quote(table(sliceDefinition)),
                quote(column(sliceDefinition, sliceDefinition.getKeyOav()))), List.of(value(sliceDefinition, sliceDefinition.getKeyOav(), id)));
    }

    /**
     * A column holds one value: nested (KS/KL) OAVs can't be mapped here.
     */
    @Override
    public boolean supportsNestedOav(DataSourceDefinition dataSourceDefinition) {
        return false;
    }

    @Override
    public void close() {
    }

    /**
     * Runs one write statement on a new connection. New JDBC connections start in auto-commit
     * mode, so the statement commits on its own.
     */
    private void update(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, String sql, List<Object> parameters) throws Exception {
        LOGGER.debug("Update: {}", sql);
        try (Connection connection = connection(sliceDefinition, ctx.getExecutionContext().getApp());
             PreparedStatement statement = prepare(connection, sql, parameters)) {
            statement.executeUpdate();
        }
    }

    private static String where(WanderlustEntitySliceDefinition sliceDefinition, List<FilterModel> filters, List<Object> parameters) {
        String where = null;
        // Conditions fold from the left into nested parentheses. For A, then B with OR, then C
        // with AND, the clause is ((A OR B) AND C). The first filter's logical operator is unused.
        for (FilterModel filter : filters) {
            String column = quote(column(sliceDefinition, filter.getOav()));
            String condition = switch (filter.getOperator()) {
                case inlist, outOfList -> {
                    // Each list element gets one placeholder and is converted by the OAV
                    // definition. For example, ["a", "b"] with inlist gives "col" IN (?,?).
                    Collection<String> values = InMemoryQueryEngine.toValueCollection(filter.getValue());
                    values.forEach(v -> parameters.add(value(sliceDefinition, filter.getOav(), v)));
                    yield column + (filter.getOperator() == Operator.inlist ? " IN (" : " NOT IN (")
                            + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
                }
                case contains, notContains, startsWith, endsWith -> {
                    // The text goes into the LIKE pattern as given: "ab" gives "ab%" for
                    // startsWith, "%ab" for endsWith, and "%ab%" for contains and notContains.
                    String text = String.valueOf(filter.getValue());
                    parameters.add(switch (filter.getOperator()) {
                        case startsWith -> text + "%";
                        case endsWith -> "%" + text;
                        default -> "%" + text + "%";
                    });
                    yield column + (filter.getOperator() == Operator.notContains ? " NOT LIKE ?" : " LIKE ?");
                }
                // Other comparison operators put the operator's raw value between the column and
                // its placeholder.
                default -> {
                    parameters.add(value(sliceDefinition, filter.getOav(), filter.getValue()));
                    yield column + " " + filter.getOperator().getRawValue() + " ?";
                }
            };
            where = where == null ? condition
                    : "(" + where + (filter.getLogicalOperator() == LogicalOperator.OR ? " OR " : " AND ") + condition + ")";
        }
        return where;
    }

    /**
     * For an OAV outside the slice a null definition is passed on instead of failing here.
     */
    private static Object value(WanderlustEntitySliceDefinition sliceDefinition, String oav, Object value) {
        WanderlustEntitySliceOavDefinition sliceOav = sliceDefinition.getOavs().get(oav);
        EntityOavDefinition definition = sliceOav == null ? null : sliceOav.getEntityOavDefinition();
        return EntityUtils.toValue(definition, value);
    }

    /**
     * Binds with setObject from index 1, leaving the SQL type mapping to the driver.
     */
    private static PreparedStatement prepare(Connection connection, String sql, List<Object> parameters) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.size(); i++) {
            statement.setObject(i + 1, parameters.get(i));
        }
        return statement;
    }

    /**
     * The URI, user name and password come from the app's relational data source with the
     * definition's id. The caller must close the returned connection.
     */
    private static Connection connection(WanderlustEntitySliceDefinition sliceDefinition, App app) throws Exception {
        RelationalDatabaseDataSource ds = app.getDataSources().get(sliceDefinition.getDataSourceDefinition().getId()).asRelationalDatabase();
        return DriverManager.getConnection(JDBC_PROTOCOL + ds.getUri(), ds.getUsername(), ds.getPassword());
    }

    /**
     * A definition with neither a table nor a query is rejected before any SQL is built.
     */
    private static RelationalDatabaseDataSourceDefinition source(WanderlustEntitySliceDefinition sliceDefinition) throws Exception {
        RelationalDatabaseDataSourceDefinition source = (RelationalDatabaseDataSourceDefinition) sliceDefinition.getDataSourceDefinition();
        if (isBlank(source.getTable()) && isBlank(source.getQuery())) {
            throw new Exception("The data source %s needs a table or a query".formatted(source.getId()));
        }
        return source;
    }

    /**
     * Writes need a real table, so a source with only a query fails create, update and delete with
     * IllegalStateException.
     */
    private static String table(WanderlustEntitySliceDefinition sliceDefinition) {
        String table = ((RelationalDatabaseDataSourceDefinition) sliceDefinition.getDataSourceDefinition()).getTable();
        if (isBlank(table)) {
            throw new IllegalStateException("The data source %s has no table to write".formatted(sliceDefinition.getDataSourceDefinition().getId()));
        }
        return table;
    }

    private static String column(WanderlustEntitySliceDefinition sliceDefinition, String oav) {
        return ((RelationalDatabaseEntityOavMappingDefinition) sliceDefinition.getOavs().get(oav).getMapping()).getColumnName();
    }

    /**
     * Each dotted part of a name is quoted on its own: public.cncli gives "public"."cncli".
     */
    private static String quote(String name) {
        return Arrays.stream(name.split("\\.")).map(part -> "\"" + part + "\"").collect(Collectors.joining("."));
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
