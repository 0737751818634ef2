// Stand-in for the workflow host's API (the host program cannot be had here): a port holds one
// value, tells its listeners when it is set and hands an output's value on to the inputs wired to it.
package com.toolsonair.core.workflow.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Port<T> {

   public interface ValueChangeListener {
      void valueChanged(Port<?> _port);
   }

   private final Unit unit;
   private final String name;
   private T value;
   private final List<Port<T>> wiredInputs = new ArrayList<Port<T>>();
   private boolean disabled;
   private boolean noReset;
   boolean isInput;
   ValueChangeListener listener;

   protected Port(Unit _unit, String _name, T _value) {
      unit = _unit;
      name = _name;
      value = _value;
   }

   public String getName() {
      return name;
   }

   public T getValue() {
      return value;
   }

   public void setValue(T _value) {
      value = _value;
      if (listener != null) {
         listener.valueChanged(this);
      }
      if (isInput) {
         unit.inputValueChanged(this);
      }
      for (Port<T> input : wiredInputs) {
         input.setValue(_value);
      }
   }

   public String getStringValue() {
      return value == null ? "" : value.toString();
   }

   public void setStringValue(String _value) {
      throw new UnsupportedOperationException(name + " does not take text");
   }

   /** Wires this output to an input of another unit, as the host's editor does. */
   @SuppressWarnings("unchecked")
   public void connect(Port<?> _input) {
      wiredInputs.add((Port<T>) _input);
   }

   public void setDisabled(boolean _disabled) {
      disabled = _disabled;
   }

   public void setNoReset(boolean _noReset) {
      noReset = _noReset;
   }
}
