// Stand-in for the workflow host's API (the host program cannot be had here): a port holding an
// object of the type the number _type names.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

public class ObjectPort<T> extends Port<T> {

   private boolean portListenTo;

   public ObjectPort(Unit _unit, long _type, String _name, long _uid) {
      super(_unit, _name, null);
   }

   public void setPortListenTo(boolean _portListenTo) {
      portListenTo = _portListenTo;
   }
}
