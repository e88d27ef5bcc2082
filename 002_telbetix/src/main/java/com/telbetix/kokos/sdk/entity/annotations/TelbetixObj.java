package com.telbetix.kokos.sdk.entity.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime annotation for types. Only type and description are required, because authService
 * defaults to an empty string.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TelbetixObj {

    /**
     * Server entity type
     *
     * @return
     */
    String type();

    /**
     * Human readable description
     *
     * @return
     */
    String description();

    /**
     * Authentication service name
     *
     * @return
     */
    String authService() default "";

}
