/*
 * Describes one input of a service method; its empty Target lets it appear only inside
 * annotations, as in DocsServiceMethod's arrays.
 */
package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface DocsServiceParam {
    String param() default "";

    String description() default "";

    boolean optional() default false;
}
