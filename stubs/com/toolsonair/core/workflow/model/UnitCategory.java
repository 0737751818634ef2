// Stand-in for the workflow host's API (the host program cannot be had here): where a unit is listed.
package com.toolsonair.core.workflow.model;

public enum UnitCategory {
   DATABASE
}
