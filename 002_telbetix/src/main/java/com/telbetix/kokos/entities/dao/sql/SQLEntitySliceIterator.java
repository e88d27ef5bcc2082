package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.DataTypeDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Each row of a result set owned by SQLEntityDAO becomes one EntitySlice. This iterator never
 * closes the result set.
 */
public class SQLEntitySliceIterator implements Iterator<EntitySlice> {

    private final EntitySliceDefinition def;
    private final List<String> oavList;
    private final ResultSet rs;

    public SQLEntitySliceIterator(EntitySliceDefinition def, List<String> oavList, ResultSet rs) {
        this.def = def;
        this.oavList = oavList;
        this.rs = rs;
    }

    @Override
    public boolean hasNext() {
        try {
            // hasNext advances the cursor, so it must be called exactly once before each next(),
            // and calling it twice skips a row.
            return rs.next();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public EntitySlice next() {
        // This reads the row the cursor is on, and every name in oavList must exist in the
        // definition.
        EntitySlice slice = new EntitySlice();
        for (String oavName : oavList) {
            EntityOav oav = new EntityOav();
            // Assign to the oav the right fields from the EntitySliceDefinition
            oav.setType(this.def.getOavs().get(oavName).getEntityType());
            oav.setParameter(this.def.getOavs().get(oavName).getEntityParameter());
            // Extract the column name from the oav
            String columnName = this.def.getOavs().get(oavName).getMapping().asColumnField().getColumnName();
            DataTypeDefinition dataType = this.def.getOavs().get(oavName).getDataType();
            // Extract the value based on the data type
            Object value = null;
            // For SQL NULL the oav still gets false, 0 or 0.0 from the primitive readers, so
            // consumers must check getNullOavs() to tell it from a real value. wasNull refers to
            // the last column read, so no other read may come between.
            try {
                switch (dataType) {
                    case BOOLEAN:
                        value = rs.getBoolean(columnName) ? Boolean.TRUE:Boolean.FALSE;
                        break;
                    case DECIMAL:
                        // Values beyond double precision are rounded.
                        value = rs.getDouble(columnName);
                        break;
                    case INTEGER:
                        value = rs.getInt(columnName);
                        break;
                    case LONG:
                        value = rs.getLong(columnName);
                        break;
                    case STRING:
                        value = rs.getString(columnName);
                        break;
                    // A type without a reader is rejected rather than mapped to null,
                    // which would be indistinguishable from SQL NULL.
                    default:
                        throw new UnsupportedOperationException(
                                "Data type " + dataType + " not supported in SQLEntityDAO");
                }
                // Primitive readers do not signal SQL NULL, but ResultSet.wasNull() does:
                // register the oav in getNullOavs().
                if (rs.wasNull()) {
                    slice.getNullOavs().add(oavName);
                }
            } catch (Exception e) {
                // The exception is wrapped as unchecked because Iterator.next cannot throw checked
                // exceptions.
                throw new RuntimeException(e);
            }
            // Assign the value to the oav
            oav.setValue(value);
            // Associate the oav to the slice
            slice.getOavs().put(oavName, oav);
        }
        return slice;
    }
}
