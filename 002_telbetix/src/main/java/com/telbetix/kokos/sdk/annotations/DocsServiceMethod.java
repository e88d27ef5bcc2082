package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents one service method: the component it answers with, its function and its inputs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DocsServiceMethod {
    String component() default "";

    String function() default "";

    String description() default "";

    DocsServiceParam[] obj1() default {};

    DocsServiceParam[] obj2() default {};

    DocsServiceParam[] p() default {};

    DocsServiceParam[] input() default {};
}
