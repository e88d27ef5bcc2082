/*
 * Cube.init pushes down only the first Filter's items whose field starts with an entity type and a
 * dot and holds no % or ;, stripping that prefix; this operator takes no part there.
 */
package com.telbetix.kokos.cube.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter items joined by one operator. toString gives an empty string when there are no items.
 */
public class Filter{
    private String operator;
    private List<FilterItem> items = new ArrayList<>();

    public Filter(String op){
        this.operator = op;
    }

    public String getOperator(){
        return this.operator;
    }

    public List<FilterItem> getItems(){
        return this.items;
    }

    public List<FilterItem> addItem(FilterItem c){
        this.items.add(c);
        return this.items;
    }

    @Override
    public String toString(){
        String result = "";
        int i=0;
        // Same rendering as Condition: items a, b with OR give "a OR b".
        for(i=0; i<items.size()-1; i++)
            result += items.get(i).toString() + " " + operator + " ";
        if (!items.isEmpty())
            result += items.get(i).toString();
        return result;
    }
}
