// Stand-in for the workflow host's API (the host program cannot be had here): marks a field the host
// makes into a number port.
package com.toolsonair.core.workflow.model.port.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface IntegerPortParam {
   boolean isInput() default false;

   boolean isOutput() default false;

   String name();

   String uid();

   int minimum() default Integer.MIN_VALUE;

   int value() default 0;
}
