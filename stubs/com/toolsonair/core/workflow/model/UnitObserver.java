// Stand-in for the workflow host's API (the host program cannot be had here): hears a unit's changes.
package com.toolsonair.core.workflow.model;

public interface UnitObserver {

   enum ChangeType {
      PORTS_REBUILT
   }

   void unitChanged(UnitPlugin _unit, ChangeType _type, int _value);
}
