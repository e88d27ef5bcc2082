/*
 * A grouping column: Cube adds fieldToGroup to the fields it loads, toQueryString lists dimensions
 * under GROUP BY, and toString falls back to fieldToGroup.
 */
package com.telbetix.kokos.cube.model;

import java.util.Arrays;

public class Dimension extends CubeField {

    private String fieldToGroup;

    public Dimension(String fieldToGroup){
        this.fieldToGroup = fieldToGroup;
    }

    public String getFieldToGroup(){
        return this.fieldToGroup;
    }

    @Override
    public String toString() {
        String computed = getFunctionToCompute() + "(" + ((this.sourceFields == null || this.sourceFields.length == 0) ? '*' : Arrays.toString(sourceFields)) + ") AS ";
        return getFunctionToCompute() != null ? (computed + getAttribute()) : getFieldToGroup();
    }
}
