/*
 * Runtime-retained type annotation giving a service class a name and a description, both empty
 * unless set.
 */
package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a service class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DocsService {
    String name() default "";

    String description() default "";
}
