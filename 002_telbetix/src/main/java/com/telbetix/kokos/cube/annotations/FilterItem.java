/*
 * One filter comparison: a field, an operator defaulting to equals, and a string value, copied
 * into a model FilterItem using the operator's symbol.
 */
package com.telbetix.kokos.cube.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FilterItem {
    String field();
    Operator operator() default Operator.equals;
    String value();
}
