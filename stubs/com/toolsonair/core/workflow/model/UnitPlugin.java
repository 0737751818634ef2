// Stand-in for the workflow host's API (the host program cannot be had here): the base of a unit
// the host loads. setup() does what the host does when it loads a unit.
package com.toolsonair.core.workflow.model;

import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class UnitPlugin extends Unit {

   private final List<UnitObserver> observers = new ArrayList<UnitObserver>();
   private boolean outputTriggered = false;
   private String error = null;

   public abstract UnitCategory[] getCategories();

   public abstract void setupPorts();

   public abstract void execute(Workflow _workflow);

   /**
    * Each public field annotated as a port becomes that port, with its default value, as an input
    * or an output; then setupPorts() is called.
    */
   public void setup() {
      try {
         for (Field field : getClass().getFields()) {
            StringPortParam text = field.getAnnotation(StringPortParam.class);
            IntegerPortParam number = field.getAnnotation(IntegerPortParam.class);
            Port<?> port;
            if (text != null) {
               StringPort text_port = new StringPort(this, text.name(), PORT_UID(text.uid()), text.value());
               text_port.setIsPassword(text.isPassword());
               port = text_port;
            } else if (number != null) {
               port = new IntegerPort(this, number.name(), PORT_UID(number.uid()), number.value());
            } else {
               continue;
            }
            field.set(this, port);
            if (text != null ? text.isInput() : number.isInput()) {
               addInput(port);
            }
            if (text != null ? text.isOutput() : number.isOutput()) {
               addOutput(port);
            }
         }
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
      setupPorts();
   }

   public void setDefaultOutputTrigger() {
      outputTriggered = true;
   }

   public boolean isOutputTriggered() {
      return outputTriggered;
   }

   public void error(String _message) {
      error = _message;
   }

   public String getError() {
      return error;
   }

   public void addObserver(UnitObserver _observer) {
      observers.add(_observer);
   }

   public void broadcastChange(UnitObserver.ChangeType _type, int _value) {
      for (UnitObserver observer : observers) {
         observer.unitChanged(this, _type, _value);
      }
   }
}
