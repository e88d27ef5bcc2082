/*
 * Groups filter items under one logical operator, AND by default; each @TelbetixCube filters entry
 * becomes one model Filter in the cube query.
 */
package com.telbetix.kokos.cube.annotations;

import com.telbetix.kokos.entities.model.FilterModel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Filter {
    FilterItem[] items() default {};
    FilterModel.LogicalOperator operator() default FilterModel.LogicalOperator.AND;
}
