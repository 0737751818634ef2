// Stand-in for the workflow host's API (the host program cannot be had here): marks a field the host
// makes into a text port.
package com.toolsonair.core.workflow.model.port.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StringPortParam {
   boolean isInput() default false;

   boolean isOutput() default false;

   String name();

   String uid();

   String value() default "";

   boolean isPassword() default false;
}
