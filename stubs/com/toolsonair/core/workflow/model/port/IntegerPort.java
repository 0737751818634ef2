// Stand-in for the workflow host's API (the host program cannot be had here): a port holding a number.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

public class IntegerPort extends Port<Integer> {

   public IntegerPort(Unit _unit, String _name, long _uid, int _value) {
      super(_unit, _name, _value);
   }

   public int get() {
      return getValue();
   }

   public void set(int _value) {
      setValue(_value);
   }
}
