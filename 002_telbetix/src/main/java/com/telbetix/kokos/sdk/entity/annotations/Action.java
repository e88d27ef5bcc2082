package com.telbetix.kokos.sdk.entity.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so actions can be read by reflection, and allowed on methods only. None of the
 * four members has a default, so all must be set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Action {

    /**
     * Technical code ID used to identify the action on the server.
     *
     * @return String technical ID
     */
    String id();

    /**
     * Human readable description of the action.
     *
     * @return String description
     */
    String description();

    /**
     * Name of the Operation that the server has to execute.
     *
     * @return String operation
     */
    String exec();

    /**
     * Icon name
     *
     * @return String icon
     */
    String icon();

}
