package com.telbetix.kokos.sdk.entity.wanderlust.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The OAV values an entity keeps in one data source, and the OAVs read there as null.
 */
public class EntitySlice {
    private Map<String, Object> oavs = new LinkedHashMap<>();
    private Set<String> nullOavs = new HashSet<>();

    public Map<String, Object> getOavs() {
        return oavs;
    }

    public void setOavs(Map<String, Object> oavs) {
        this.oavs = oavs;
    }

    public Set<String> getNullOavs() {
        return nullOavs;
    }

    public void setNullOavs(Set<String> nullOavs) {
        this.nullOavs = nullOavs;
    }
}
