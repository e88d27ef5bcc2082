/*
 * Marks a field as a measure computed by function over args; the Java field name becomes the
 * measure's attribute.
 */
package com.telbetix.kokos.cube.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Measure {
    String function();
    String[] args() default {};
}
