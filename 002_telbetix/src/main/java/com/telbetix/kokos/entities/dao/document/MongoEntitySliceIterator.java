/*
 * Turns each document from a MongoDB cursor into an EntitySlice holding only the requested oavs,
 * each read at its mapped field key, where a dotted key walks nested documents. Iteration follows
 * the cursor one document at a time. The cursor is never closed here; closing it is left to the
 * code that opened it.
 */
package com.telbetix.kokos.entities.dao.document;

import com.mongodb.client.MongoCursor;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;

public class MongoEntitySliceIterator implements Iterator<EntitySlice> {

    private final EntitySliceDefinition def;
    private final List<String> oavList;
    private final MongoCursor<Document> mongoCursor;

    public MongoEntitySliceIterator(EntitySliceDefinition def, List<String> oavList, MongoCursor<Document> mongoCursor) {
        this.def = def;
        this.oavList = oavList;
        this.mongoCursor = mongoCursor;
    }

    @Override
    public boolean hasNext() {
        return mongoCursor.hasNext();
    }

    @Override
    public EntitySlice next() {
        Document doc = mongoCursor.next();
        EntitySlice slice = new EntitySlice();

        // Every requested oav gets an entry even when its field is missing or null; such an oav is
        // stored with a null value and also listed in nullOavs.
        for (String oavName : oavList) {
            EntityOav oav = new EntityOav();
            oav.setType(def.getOavs().get(oavName).getEntityType());
            oav.setParameter(def.getOavs().get(oavName).getEntityParameter());
            String keyField = def.getOavs().get(oavName).getMapping().asDocumentField().getKey();
            Object documentValue = getValue(doc,keyField);
            oav.setValue(documentValue);
            slice.getOavs().put(oavName, oav);
            if (documentValue ==null){
                slice.getNullOavs().add(oavName);
            }
        }

        // The slice code is the key oav's value as a string, so an ObjectId key appears in its hex
        // form. When the key oav was not requested or its value is null, the code stays unset.
        if (slice.getOavs().get(def.getKeyOav()) !=null
                && slice.getOavs().get(def.getKeyOav()).getValue()!=null){
            slice.setCode(slice.getOavs().get(def.getKeyOav()).getValue().toString());
        }
        return slice;
    }

    /**
     * Walks the dotted path one level at a time. If a level is not a Document, a list included,
     * the result is null. ObjectIds become hex strings, and so do ObjectId elements of a list:
     * "a.b" on {a: {b: [ObjectId, 3]}} yields a list holding a hex string and 3.
     */
    private static Object getValue(Document document, String keyField) {
        String[] keys = keyField.split("\\.");

        Object value = document;
        for (String key : keys) {
            if (!(value instanceof Document)) {
                return null; // Se un livello non è un documento, non possiamo continuare
            }
            value = ((Document) value).get(key);
            if (value instanceof ObjectId) {
                value = value.toString();
            } else if (value instanceof List) {
                value = ((List<?>) value).stream()
                        .map(val -> val instanceof ObjectId ? val.toString() : val)
                        .collect(Collectors.toList());
            }
        }
        return value;
    }

}
