// Stand-in for the workflow host's API (the host program cannot be had here): the workflow a unit
// runs in; the units here do not read it.
package com.toolsonair.core.workflow.model;

public class Workflow {
}
