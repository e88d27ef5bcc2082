/*
 * Marks a field computed by function from args; adding @Dimension turns it into a computed
 * dimension.
 */
package com.telbetix.kokos.cube.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Computed {
    String function();
    String[] args() default {};
}
