/*
 * Two entity types and their join conditions. Cube.init streams entity 0 as the left side and
 * entity 1 as the right, matching on the first condition's items.
 */
package com.telbetix.kokos.cube.model;

import java.util.ArrayList;
import java.util.List;

public class Relation{

    private List<EntityType> entities = new ArrayList<>();
    private List<Condition> conditions = new ArrayList<>();

    public List<EntityType> getEntities(){
        return this.entities;
    }

    public List<EntityType> addEntity(EntityType e){
        this.entities.add(e);
        return this.entities;
    }

    public List<Condition> getConditions(){
        return this.conditions;
    }

    public List<Condition> addCondition(Condition c){
        this.conditions.add(c);
        return this.conditions;
    }

    @Override
    public String toString() {
        String format = "%s JOIN %s ON %s";
        // Needs at least two entities; fewer make get throw IndexOutOfBoundsException.
        return String.format(format, entities.get(0), entities.get(1), this.conditions);
    }
}
