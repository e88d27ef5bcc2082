/*
 * Runtime-retained field annotation carrying three required string attributes, an id, a type and a
 * description.
 */
package com.telbetix.kokos.sdk.entity.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TelbetixOav {

    String id();

    String type();

    String description();

}
