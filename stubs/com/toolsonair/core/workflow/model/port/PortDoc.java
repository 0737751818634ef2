// Stand-in for the workflow host's API (the host program cannot be had here): a port's documentation.
package com.toolsonair.core.workflow.model.port;

public @interface PortDoc {
   String doc();
}
