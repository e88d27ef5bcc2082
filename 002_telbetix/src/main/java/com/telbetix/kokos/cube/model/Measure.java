/*
 * An aggregate column: a function over source fields. It keeps its own function and sourceFields,
 * hiding the inherited fields, so Cube's gathering of source fields and toString both see the
 * values given here.
 */
package com.telbetix.kokos.cube.model;

import java.util.Arrays;

public class Measure extends CubeField {

    private String function;
    private String[] sourceFields;

    public Measure(String function, String[] sourceFields) {
        this.function = function;
        this.sourceFields = sourceFields;
    }

    public String getFunction(){
        return this.function;
    }

    public void setFunction(String function){
        this.function = function;
    }

    @Override
    public String[] getSourceFields(){
        return this.sourceFields;
    }

    @Override
    public void setSourceFields(String[] sourceFields){
        this.sourceFields = sourceFields;
    }

    @Override
    public String toString() {
        // COUNT with no source fields prints COUNT(*).
        String computed = getFunction() + "(" + ((this.sourceFields == null || this.sourceFields.length == 0) ? '*' : Arrays.toString(sourceFields)) + ") AS ";
        return getFunction() != null ? (computed + getAttribute()) : getAttribute();
    }
}
