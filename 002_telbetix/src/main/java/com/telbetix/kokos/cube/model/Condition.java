/*
 * A relation's join condition: items plus one operator placed between them in the text form.
 * Cube's join passes on only the items of a relation's first condition, so the operator here only
 * shows in toString.
 */
package com.telbetix.kokos.cube.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Items joined by one shared operator. toString gives an empty string when there are no items.
 */
public class Condition{
    
    private String operator;
    private List<ConditionItem> items = new ArrayList<>();

    public Condition(String op){
        this.operator = op;
    }

    public String getOperator(){
        return this.operator;
    }

    public List<ConditionItem> getItems(){
        return this.items;
    }

    public List<ConditionItem> addItem(ConditionItem c){
        this.items.add(c);
        return this.items;
    }

    @Override
    public String toString() {
        String result = "";
        int i=0;
        // For items A, B, C and operator AND this yields "A AND B AND C"; the loop stops before
        // the last item and leaves i on it.
        for(i=0; i<items.size()-1; i++)
            result += items.get(i).toString() + " " + operator + " ";
        if (!items.isEmpty())
            result += items.get(i).toString();
        return result;
    }
}
