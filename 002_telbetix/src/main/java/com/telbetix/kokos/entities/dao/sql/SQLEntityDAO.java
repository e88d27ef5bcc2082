package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.model.CursorModel;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.OrderByModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.entities.model.definition.RelationalDatabaseDataSourceDefinition;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC-backed entity DAO. Query methods leave the connection, statement and result set open in
 * fields because the returned iterator reads rows lazily, and the caller releases them through
 * close(). The next call on the DAO releases them too, so an iterator returned earlier can no
 * longer be read.
 */
public class SQLEntityDAO extends AbstractEntityDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLEntityDAO.class);
    private static final String FIND_BY_TABLE_NAME_PATTERN = "SELECT %s FROM %s";
    private static final String FIND_BY_QUERY_PATTERN = "SELECT %s FROM (%s) AS MAIN";
    private static final String DELETE_BY_TABLE_NAME_PATTERN = "DELETE FROM \"%s\" WHERE \"%s\"=%s";
    private static final String DELETE_BY_QUERY_PATTERN = "DELETE FROM \"%s\" WHERE \"%s\" = (SELECT \"%s\" FROM (%s) AS MAIN WHERE \"%s\"=%s)";
    private static final String UPDATE_BY_TABLE_NAME_PATTERN = "UPDATE \"%s\" SET %s WHERE \"%s\"=%s";
    private static final String UPDATE_BY_QUERY_PATTERN = "UPDATE \"%s\" SET %s WHERE \"%s\" = (SELECT \"%s\" FROM (%s) AS MAIN WHERE \"%s\"=%s)";
    private static final String INSERT_PATTERN = "INSERT INTO \"%s\" (%s) VALUES (%s)";
    private static final String JDBC_PROTOCOL = "jdbc:";

    /**
     * Each call closes what these fields hold before reassigning them, so close() releases what the
     * most recent call opened.
     */
    private Connection conn = null;
    private PreparedStatement ps = null;
    private ResultSet rs = null;

    private enum SqlQueryBuilding {
        byName,
        byQuery
    }

    /**
     * This replaces any filters already on context with a single equality on the key oav, so
     * context must be non-null and its earlier filters are lost. It returns the first row only, or
     * null when none matches.
     */
    @Override
    public EntitySlice findById(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition def, List<String> oavList, EntityOav id)
            throws Exception {
        // Create the filter to use in the query
        FilterModel filter = new FilterModel();
        filter.setOav(def.getKeyOav());
        filter.setOperator(FilterModel.Operator.equals);
        filter.setValue(id.getValue());
        // Associate the filter to the entity context
        context.setFilters(List.of(filter));
        // Call the find method
        Iterator<EntitySlice> it = this.find(executionContext, context, def, oavList);
        if(it.hasNext()) {
            return it.next();
        }
        return null;
    }

    /**
     * Like findById, this overwrites the context filters, here with one inlist filter on the key
     * holding the ids' values in their given order.
     */
    @Override
    public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition def, List<String> oavList, List<EntityOav> ids)
            throws Exception {
        // Create the list of values to use in the filter
        List<Object> filterValue = new ArrayList<>();
        for (EntityOav oav : ids) {
            filterValue.add(oav.getValue());
        }
        // Create the filter and associate the ids to the filter
        FilterModel filter = new FilterModel();
        filter.setOav(def.getKeyOav());
        filter.setOperator(FilterModel.Operator.inlist);
        filter.setValue(filterValue);
        // Associate the filter to the entity context
        context.setFilters(List.of(filter));
        // Call the find method
        return this.find(executionContext, context, def, oavList);
    }

    /**
     * The SELECT reads either the table or the wrapped query, then gets WHERE and ORDER BY in that
     * order. A null context yields an unfiltered, unordered select.
     */
    @Override
    public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition def, List<String> oavList)
            throws Exception {
        String sql;
        // Create the SQL query
        if (getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName)) {
            sql = String.format(FIND_BY_TABLE_NAME_PATTERN,
                    getQuerySelectedField(def,oavList),
                    def.getDataSourceDefinition().asTableDataSource().getTable()
            );
        } else {
            sql = String.format(FIND_BY_QUERY_PATTERN,
                    getQuerySelectedField(def,oavList),
                    def.getDataSourceDefinition().asTableDataSource().getQuery()
            );
        }
        // Add filter clause to the query
        if(context != null) {
            if(context.getFilters() != null && !context.getFilters().isEmpty()) {
                String queryFilter = new SQLFilterConverter().convert(def, context.getFilters());
                sql += " WHERE " + queryFilter;
            }
        }
        // Add orderBy clause to the query
        if(context != null) {
            if(context.getOrderByOavs() != null && !context.getOrderByOavs().isEmpty()) {
                String orderBy = new SQLOrderByConverter().convert(def, context.getOrderByOavs());
                sql += " ORDER BY " + orderBy;
            }
        }
        LOGGER.info("SQLEntityDAO query : {}", sql);
        // On success the resources stay open for the iterator. They are closed here only on
        // failure, with the cause wrapped.
        try {
            // Release what the previous call left open, then acquire the connection
            this.close();
            this.conn = getConnection(def, executionContext.getApp());
            // Prepare the query
            this.ps = conn.prepareStatement(sql);
            // Execute the query
            this.rs = this.ps.executeQuery();
            return new SQLEntitySliceIterator(def, oavList, this.rs);
        } catch (Exception e) {
            if(this.rs != null) this.rs.close();
            if(this.ps != null) this.ps.close();
            if(this.conn != null) this.conn.close();
            throw new Exception(e);
        }
    }

    /**
     * Keyset pagination returns at most limit + 1 rows after the cursor position, the extra row
     * showing whether another page exists. A null cursor starts from the first row.
     */
    @Override
    public Iterator<EntitySlice> findByCursor(final ExecutionContext executionContext, final EntityContext context,
            final EntitySliceDefinition entitySliceDef, final List<String> oavList, final CursorModel cursor, final int limit)
            throws Exception {
        Objects.requireNonNull(executionContext, "executionContext must not be null");
        Objects.requireNonNull(context, "entityContext must not be null");
        Objects.requireNonNull(entitySliceDef, "entitySliceDef must not be null");
        if (limit <= 0) {
            throw new IllegalArgumentException("limit must be positive, got: %d".formatted(limit));
        }
        // The seek predicate resumes from a position in the sort order, so without an order-by
        // there is no stable position to resume from.
        if (context.getOrderByOavs() == null || context.getOrderByOavs().isEmpty()) {
            throw new IllegalStateException("findByCursor requires a non-empty order-by");
        }
        // Build the base SQL query
        final String selectedFields = getQuerySelectedField(entitySliceDef, oavList);
        final RelationalDatabaseDataSourceDefinition tableDataSource = entitySliceDef.getDataSourceDefinition().asTableDataSource();
        String sql;
        if (getSqlQueryBuilding(entitySliceDef).equals(SqlQueryBuilding.byName)) {
            sql = String.format(FIND_BY_TABLE_NAME_PATTERN, selectedFields, tableDataSource.getTable());
        } else {
            sql = String.format(FIND_BY_QUERY_PATTERN, selectedFields, tableDataSource.getQuery());
        }
        try {
            // Release what the previous call left open, then acquire the connection
            this.close();
            this.conn = getConnection(entitySliceDef, executionContext.getApp());
            // Build the WHERE predicate
            final List<FilterModel> userFilters = context.getFilters();
            // Base filter where clause
            final String userWhere = (userFilters != null && !userFilters.isEmpty())
                    ? new SQLFilterConverter().convert(entitySliceDef, userFilters)
                    : null;
            // The product name selects both the null ordering assumed by the seek predicate and
            // the row-limit syntax, so it is read from the live connection.
            final String databaseProductName = this.conn.getMetaData().getDatabaseProductName();
            final SeekPredicate seekPredicate = buildSeekPredicate(entitySliceDef, cursor, databaseProductName);
            final List<String> whereParts = new ArrayList<>();
            if (userWhere != null) {
                // The parentheses stop an OR inside the user filter from binding looser than the
                // AND that joins it to the seek predicate.
                whereParts.add("(" + userWhere + ")");
            }
            if (seekPredicate != null) {
                whereParts.add(seekPredicate.sql());
            }
            if (!whereParts.isEmpty()) {
                sql = sql + " WHERE " + String.join(" AND ", whereParts);
            }
            // Add the ORDER BY clause
            final String orderBy = new SQLOrderByConverter().convert(entitySliceDef, context.getOrderByOavs());
            // The row-limit suffix appended next is only valid after ORDER BY, in both dialect
            // forms.
            sql = sql + " ORDER BY " + orderBy;
            // Add the dialect-specific row limit clause: fetch limit + 1 rows to support 
            // paged navigation
            sql = sql + buildRowLimitClause(databaseProductName, limit + 1);
            LOGGER.debug("SQLEntityDAO findByCursor query: {}", sql);
            // Prepare the statement
            this.ps = this.conn.prepareStatement(sql);
            if (seekPredicate != null) {
                final List<Object> seekBindValues = seekPredicate.bindValues();
                // Binding starts at index 1, so the user filter text must contain no "?"
                // placeholders of its own. The seek values are the only bound parameters.
                for (int i = 0; i < seekBindValues.size(); i++) {
                    this.ps.setObject(i + 1, seekBindValues.get(i));
                }
            }
            // Execute the query
            this.rs = this.ps.executeQuery();
            return new SQLEntitySliceIterator(entitySliceDef, oavList, this.rs);
        } catch (Exception e) {
            if (this.rs != null) this.rs.close();
            if (this.ps != null) this.ps.close();
            if (this.conn != null) this.conn.close();
            throw new Exception(e);
        }
    }

    /**
     * Column order follows the slice's oav keys, and columns and values are appended in the same
     * loop so each value lines up with its column. The target table comes from the key oav's
     * column mapping, not from the data source table.
     */
    @Override
    public EntitySlice create(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition def, EntitySlice slice) throws Exception {
        // Extract the key oav information
        OavDefinition idOavDef = def.getOavs().get(def.getKeyOav());
        // Extract the column names and values for all entity fields
        StringBuilder columnsBuilder = new StringBuilder();
        StringBuilder valuesBuilder = new StringBuilder();
        List<Object> bindValues = new ArrayList<>();
        for(String oavName : slice.getOavs().keySet()) {
            OavDefinition oavDef = def.getOavs().get(oavName);
            if(!columnsBuilder.isEmpty()) {
                columnsBuilder.append(", ");
                valuesBuilder.append(", ");
            }
            columnsBuilder.append("\"")
                    .append(def.getOavs().get(oavName).getMapping().asColumnField().getColumnName())
                    .append("\"");
            Object setValue = slice.getOavs().get(oavName).getValue();
            // Null is written as a literal instead of a placeholder, so bindValues holds exactly
            // one entry per "?".
            if (setValue == null) {
                valuesBuilder.append("null");
            } else {
                valuesBuilder.append("?");
                bindValues.add(toBindValue(oavDef, setValue));
            }
        }
        // Create the SQL query
        String sql = String.format(INSERT_PATTERN,
                idOavDef.getMapping().asColumnField().getTableName(),
                columnsBuilder,
                valuesBuilder
        );
        try {
            // Release what the previous call left open, then acquire the connection
            this.close();
            this.conn = getConnection(def, executionContext.getApp());
            // Prepare the query
            this.ps = this.conn.prepareStatement(sql);
            bindParameters(this.ps, bindValues);
            // Execute the query
            this.ps.executeUpdate();
        } catch (Exception e) {
            if(this.rs != null) this.rs.close();
            if(this.ps != null) this.ps.close();
            if(this.conn != null) this.conn.close();
            throw new Exception(e);
        }
        // The input slice is returned as given, and no generated values are read back.
        return slice;
    }

    /**
     * Every oav in the slice is set, including the key if the slice contains it.
     */
    @Override
    public void update(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition def, EntitySlice slice) throws Exception {
        // Extract the key oav information
        OavDefinition idOavDef = def.getOavs().get(def.getKeyOav());
        EntityOav idOav = slice.getOavs().get(def.getKeyOav());
        // Extract the set clauses for all entity fields
        StringBuilder setBuilder = new StringBuilder();
        List<Object> bindValues = new ArrayList<>();
        for(String oavName : slice.getOavs().keySet()) {
            OavDefinition oavDef = def.getOavs().get(oavName);
            if(!setBuilder.isEmpty()) setBuilder.append(", ");
            Object setValue = slice.getOavs().get(oavName).getValue();
            setBuilder.append("\"")
                    .append(def.getOavs().get(oavName).getMapping().asColumnField().getColumnName())
                    .append("\"")
                    .append("=");
            if (setValue == null) {
                setBuilder.append("null");
            } else {
                setBuilder.append("?");
                bindValues.add(toBindValue(oavDef, setValue));
            }
        }
        // This is appended last because the key placeholder in WHERE follows all SET placeholders.
        bindValues.add(toBindValue(idOavDef, idOav.getValue()));
        // Create the SQL query
        String sql;
        if (getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName)) {
            sql = String.format(UPDATE_BY_TABLE_NAME_PATTERN,
                    idOavDef.getMapping().asColumnField().getTableName(),
                    setBuilder,
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    "?"
            );
        } else {
            // Through a query, the row to change is matched by key in the key column's table,
            // restricted to keys the query returns.
            sql = String.format(UPDATE_BY_QUERY_PATTERN,
                    idOavDef.getMapping().asColumnField().getTableName(),
                    setBuilder,
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    def.getDataSourceDefinition().asTableDataSource().getQuery(),
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    "?"
            );
        }
        try {
            // Release what the previous call left open, then acquire the connection
            this.close();
            this.conn = getConnection(def, executionContext.getApp());
            // Prepare the query
            this.ps = this.conn.prepareStatement(sql);
            bindParameters(this.ps, bindValues);
            // Execute the query
            this.ps.executeUpdate();
        } catch (Exception e) {
            if(this.ps != null) this.ps.close();
            if(this.conn != null) this.conn.close();
            throw new Exception(e);
        }
    }

    @Override
    public void delete(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition def, EntityOav idOav) throws Exception {
        // Extract the key oav information
        OavDefinition idOavDef = def.getOavs().get(def.getKeyOav());
        // Create the SQL query
        String sql;
        // By name the table comes from the data source, while by query it comes from the key
        // column mapping, as in update.
        if (getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName)) {
            sql = String.format(DELETE_BY_TABLE_NAME_PATTERN,
                    def.getDataSourceDefinition().asTableDataSource().getTable(),
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    "?"
            );
        } else {
            sql = String.format(DELETE_BY_QUERY_PATTERN,
                    idOavDef.getMapping().asColumnField().getTableName(),
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    def.getDataSourceDefinition().asTableDataSource().getQuery(),
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    "?"
            );
        }
        Object idValue = toBindValue(idOavDef, idOav.getValue());
        try {
            // Release what the previous call left open, then acquire the connection
            this.close();
            this.conn = getConnection(def, executionContext.getApp());
            // Prepare the query
            this.ps = this.conn.prepareStatement(sql);
            this.ps.setObject(1, idValue);
            // Execute the query
            this.ps.executeUpdate();
        } catch (Exception e) {
            if(this.ps != null) this.ps.close();
            if(this.conn != null) this.conn.close();
            throw new Exception(e);
        }
    }

    /**
     * Only the key oav is read. The failure message dereferences context.getDebug(), so the debug
     * oav and entity must be set whenever no row matches.
     */
    @Override
    public void check(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition def, EntityOav oav) throws Exception {
        // Call the findById
        EntitySlice slice = findById(executionContext, context, def, List.of(def.getKeyOav()), oav);
        // If no entity will be found, throw an exception
        if(slice == null) {
            throw new Exception("The value of attribute " +
                    context.getDebug().getDebugOav().getDescription() +
                    " of entity " +
                    context.getDebug().getDebugEntity().getDescription() +
                    " isn't valid");
        }
    }

    /**
     * Numeric oavs accept a Number as is or parse its text, e.g. "12.50" becomes BigDecimal 12.50,
     * and non-numeric text throws NumberFormatException. Other types keep a Boolean and otherwise
     * bind the text form, e.g. Integer 5 becomes "5".
     */
    private static Object toBindValue(OavDefinition oavDef, Object value) {
        if (value == null) {
            return null;
        }
        if (oavDef.getDataType().isNumeric()) {
            return value instanceof Number ? value : new BigDecimal(value.toString());
        }
        return value instanceof Boolean ? value : value.toString();
    }

    private static void bindParameters(PreparedStatement statement, List<Object> values) throws SQLException {
        // JDBC parameter indexes are 1-based.
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
    }

    private Connection getConnection(EntitySliceDefinition def, App app) throws SQLException {
        RelationalDatabaseDataSource ds = app.getDataSources().get(def.getDataSourceDefinition().getId()).asRelationalDatabase();
        return DriverManager.getConnection(JDBC_PROTOCOL + ds.getUri(), ds.getUsername(), ds.getPassword());
    }

    private SqlQueryBuilding getSqlQueryBuilding(EntitySliceDefinition def) throws Exception {
        String table = def.getDataSourceDefinition().asTableDataSource().getTable();
        String query = def.getDataSourceDefinition().asTableDataSource().getQuery();
        if ((table == null || table.isBlank()) && (query == null || query.isBlank())) {
            throw new Exception("One of these attributes: name or query, must contain a value");
        }
        // When both table and query are set, the table wins.
        return (table != null && !table.isBlank()) ? SqlQueryBuilding.byName : SqlQueryBuilding.byQuery;
    }

    private String getQuerySelectedField(EntitySliceDefinition def, List<String> oavList) throws Exception {
        List<String> selectedFields = new ArrayList<>();
        // Build the selected field list
        for (String oav : oavList) {
            // Names missing from the definition are skipped, and an exception follows only if none
            // remain.
            if (def.getOavs().containsKey(oav)) {
                selectedFields.add("\""+ def.getOavs().get(oav).getMapping().asColumnField().getColumnName() + "\"");
            }
        }
        if (selectedFields.isEmpty()) {
            throw new Exception("No selected field found");
        }
        return String.join(",", selectedFields);
    }

    /**
     * Carries the seek cursor predicate together with the positional bind values,
     * ordered left to right, that must be attached to the
     * {@link java.sql.PreparedStatement} before execution.
     */
    private record SeekPredicate(String sql, List<Object> bindValues) {
    }

    /**
     * Builds the seek predicate that advances a page to the position immediately
     * after (or before) {@code cursor}, or {@code null} when no cursor was supplied.
     *
     * <p>Two predicate families are produced, depending on whether
     * {@link CursorModel#sortOavValue()} is {@code null}:
     *
     * <ul>
     *   <li><b>Null sort value (1 bind value):</b>
     *       {@code (sort IS NULL AND id <op> ?)}, which walks the rest of the null
     *       group by entity id. When the null group sorts first, {@code OR sort IS NOT NULL}
     *       is added so the non-null rows that follow are included.</li>
     *   <li><b>Non-null sort value (3 bind values, left to right):</b>
     *       {@code (sort <op> ? OR (sort = ? AND id <op> ?))}, where ties on the sort
     *       value advance by {@code id}. The operator ({@code >} or {@code <}) follows
     *       {@link CursorModel#sortDirection()}. When the null group sorts last,
     *       {@code OR sort IS NULL} is added so the trailing null rows are included.</li>
     * </ul>
     *
     * @param def          slice definition used to resolve OAV column names
     * @param cursor       seek position, or {@code null} when none
     * @param databaseProduct JDBC product name identifying the target dialect
     * @return seek predicate with bind values, or {@code null} when {@code cursor} is null
     */
    private static SeekPredicate buildSeekPredicate(EntitySliceDefinition def, CursorModel cursor, String databaseProduct) {
        if (cursor == null) {
            return null;
        }
        final String sortColumn = def.getOavs().get(cursor.sortOav()).getMapping().asColumnField().getColumnName();
        final String idColumn = def.getOavs().get(def.getKeyOav()).getMapping().asColumnField().getColumnName();
        // The same operator is used on the sort column and on the key, so the predicate assumes
        // the ORDER BY sorts by the sort column and then the key in one direction.
        final String comparisonOperator = cursor.sortDirection() == OrderByModel.Order.ASC ? ">" : "<";
        final boolean nullGroupFirst = nullGroupSortsFirst(databaseProduct, cursor.sortDirection());
        final String nullPredicate = "\"%s\" IS NULL".formatted(sortColumn);
        final String nonNullPredicate = "\"%s\" IS NOT NULL".formatted(sortColumn);
        // Equality with NULL is never true in SQL, so a null cursor value needs its own IS NULL
        // branch instead of the three-value form.
        if (cursor.sortOavValue() == null) {
            final String remainingNulls =
                    "(%s AND \"%s\" %s ?)".formatted(nullPredicate, idColumn, comparisonOperator);
            final String nullSeek = nullGroupFirst
                    ? "(%s OR %s)".formatted(remainingNulls, nonNullPredicate)
                    : remainingNulls;
            return new SeekPredicate(nullSeek, List.of(cursor.entityIdValue()));
        }
        final String valuePredicate =
                "(\"%s\" %s ? OR (\"%s\" = ? AND \"%s\" %s ?))"
                        .formatted(
                                sortColumn,
                                comparisonOperator,
                                sortColumn,
                                idColumn,
                                comparisonOperator);
        // For example, ASC on PostgreSQL, where nulls sort last, with sort value 10 and id 7 gives
        // (("S" > ? OR ("S" = ? AND "ID" > ?)) OR "S" IS NULL) bound to 10, 10, 7.
        final String valueSeek = nullGroupFirst
                ? valuePredicate
                : "(%s OR %s)".formatted(valuePredicate, nullPredicate);
        return new SeekPredicate(
                valueSeek,
                List.of(cursor.sortOavValue(), cursor.sortOavValue(), cursor.entityIdValue()));
    }

    /**
     * Reports whether the null sort group lands <em>before</em> non-null rows in the
     * underlying data source for the given sort direction.
     *
     * <ul>
     *   <li>{@code HSQLDB}: null group always first.</li>
     *   <li>{@code PostgreSQL} / {@code Oracle}: nulls treated as the highest values
     *       — last on ASC, first on DESC.</li>
     *   <li>All other dialects (and {@code null} product name): nulls treated as the
     *       lowest values — first on ASC, last on DESC.</li>
     * </ul>
     *
     * @param databaseProduct JDBC product name (e.g. {@code "PostgreSQL"}); null is tolerated
     * @param direction       sort direction for the column
     * @return {@code true} when the null group sorts before the non-null rows
     */
    private static boolean nullGroupSortsFirst(String databaseProduct, OrderByModel.Order direction) {
        final String normalizedProduct = databaseProduct == null ? "" : databaseProduct.toLowerCase();
        // This is checked before the direction, so HSQLDB returns true for both ASC and DESC.
        if (normalizedProduct.contains("hsql")) {
            return true;
        }
        // Matching is by lowercase substring of the product name, e.g. "PostgreSQL" with DESC
        // gives nullsLowest false and so returns true.
        final boolean nullsLowest = !normalizedProduct.contains("postgresql") && !normalizedProduct.contains("oracle");
        return direction == OrderByModel.Order.ASC ? nullsLowest : !nullsLowest;
    }

    /**
     * Returns the dialect-specific SQL row-limit suffix to append immediately after
     * the {@code ORDER BY} clause.
     *
     * @param databaseProduct JDBC product name (e.g. {@code "PostgreSQL"}); null is tolerated
     * @param n               maximum rows to return
     * @return SQL suffix {@code "LIMIT <n>"} for MySQL/MariaDB, or the standard
     *         {@code "OFFSET 0 ROWS FETCH NEXT <n> ROWS ONLY"} for all other dialects
     */
    private static String buildRowLimitClause(String databaseProduct, int n) {
        // The leading space is needed because the suffix is appended straight after the ORDER BY
        // text. With limit 20, n is 21, giving " LIMIT 21" or " OFFSET 0 ROWS FETCH NEXT 21 ROWS
        // ONLY".
        final String normalized = databaseProduct == null ? "" : databaseProduct.toLowerCase();
        if (normalized.contains("mysql") || normalized.contains("mariadb")) {
            return " LIMIT %d".formatted(n);
        }
        return " OFFSET 0 ROWS FETCH NEXT %d ROWS ONLY".formatted(n);
    }

    @Override
    public void close() throws Exception {
        // Resources are closed in reverse order of opening, and fields never set are skipped.
        if (this.rs != null) {
            this.rs.close();
        }
        if (this.ps != null) {
            this.ps.close();
        }
        if (this.conn != null) {
            this.conn.close();
        }
    }
}
