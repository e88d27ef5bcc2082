/*
 * Mutable query holder: output fields, filters, ordering and row limit. Cube.init reads it to
 * choose projections and pushed-down filters, and Cube.query to filter, shape, sort and limit
 * rows.
 */
package com.telbetix.kokos.cube.model;

import java.util.ArrayList;
import java.util.List;

public class CubeQuery {

    List<CubeField> fields = new ArrayList<>();
    /**
     * Starts empty; Cube catches the NoSuchElementException from getFirst on an empty list.
     */
    List<Filter> filters = new ArrayList<>();
    Order ordering;
    /**
     * Defaults to 0; toQueryString leaves out the FIRST clause only when this is -1.
     */
    int maxEntries;

    public List<CubeField> getFields(){
        return this.fields;
    }

    public void addFields(List<? extends CubeField> cubeFields) {
        this.fields.addAll(cubeFields);
    }

    public void clearFields(){ fields.clear();}

    public List<Filter> getFilters(){
        return this.filters;
    }

    public void addFilters(List<Filter> filterList){
        this.filters.addAll(filterList);
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    public Order getOrdering() {
        return ordering;
    }

    public void setOrdering(Order ordering) {
        this.ordering = ordering;
    }
}
