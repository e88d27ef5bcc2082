/*
 * A cube row: prefixed OAV names mapped to values in insertion order. Cube builds one per matched
 * pair with the two-map constructor, copying the left entity's map and then the right's, so on a
 * shared key the right value wins.
 */
package com.telbetix.kokos.cube.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class CubeEntity {

    private LinkedHashMap<String, Object> oavs = new LinkedHashMap<>();

    public CubeEntity() {}
    /**
     * Keeps the given map itself, so later changes to it show in this entity.
     */
    public CubeEntity(LinkedHashMap<String, Object> oavs) {
        this.oavs = oavs;
    }

    public CubeEntity(LinkedHashMap<String, Object> leftEntity, LinkedHashMap<String, Object> rightEntity) {
        this.oavs.putAll(leftEntity);
        this.oavs.putAll(rightEntity);
    }

    /**
     * Returns the live map, not a copy; setOav and outside changes alter the same data.
     */
    public LinkedHashMap<String, Object> getOavs() {
        return oavs;
    }

    public void setOavs(LinkedHashMap<String, Object> oavs) {
        this.oavs = oavs;
    }

    public Object getOav( String key){
        return oavs.get(key);
    }

    public void setOav(String key, Object value){
        this.oavs.put(key,value);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CubeEntity [oavs=");
        sb.append("\n");
        for (Map.Entry<String, Object> entry : this.oavs.entrySet()) {
            String id = entry.getKey();
            Object oav = entry.getValue();
            sb.append(id).append(" = ").append(oav).append("\n");

        }
        sb.append("]");
        return sb.toString();
    }
}
