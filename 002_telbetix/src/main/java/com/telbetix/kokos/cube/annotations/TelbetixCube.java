/*
 * Class-level root of a cube DSL: name and description build the Cube, relations its definition,
 * while filters and maxEntries, -1 by default, shape its query.
 */
package com.telbetix.kokos.cube.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TelbetixCube {
    String name();
    String description() default "";
    Relation[] relations() default {};
    Filter[] filters() default {};
    int maxEntries() default -1;
}
