/*
 * Base description of an output column: a name, an optional function and its source fields. Cube
 * collects every field's source fields when deciding which OAVs to load, and toString gives the
 * column text used by toQueryString.
 */
package com.telbetix.kokos.cube.model;

import java.util.Arrays;

public class CubeField{

    /**
     * Package-private so Dimension's toString can read sourceFields directly.
     */
    String attribute;
    String functionToCompute;
    String[] sourceFields;

    public CubeField(){}

    public CubeField(String attribute, String functionToCompute, String[] sourceFields){
        this.attribute = attribute;
        this.functionToCompute = functionToCompute;
        this.sourceFields = sourceFields;
    }

    public String getAttribute(){
        return this.attribute;
    }

    public void setAttribute(String attribute){
        this.attribute = attribute;
    }

    public String getFunctionToCompute(){
        return this.functionToCompute;
    }

    public void setFunctionToCompute(String functionToCompute){
        this.functionToCompute = functionToCompute;
    }

    public String[] getSourceFields(){
        return this.sourceFields;
    }

    public void setSourceFields(String[] sourceFields){
        this.sourceFields = sourceFields;
    }

    @Override
    public String toString() {
        // Function SUM, sources {a, b} and attribute tot give "SUM([a, b]) AS tot"; no sources
        // give "SUM(*) AS tot"; a null function gives just the attribute.
        String computed = getFunctionToCompute() + "(" + ((this.sourceFields == null || this.sourceFields.length == 0) ? '*' : Arrays.toString(sourceFields)) + ") AS ";
        return getFunctionToCompute() != null ? (computed + getAttribute()) : getAttribute();
    }
}
