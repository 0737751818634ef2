// Stand-in for the workflow host's API (the host program cannot be had here): names a unit plug-in.
package com.toolsonair.core.workflow.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UnitPluginImpl {
   String name();

   long uid();

   String version();
}
