// Stand-in for the workflow host's API (the host program cannot be had here): a unit's port lists
// and its listener for input changes.
package com.toolsonair.core.workflow.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Keeps a unit's ports in two lists found by name (first match, else null); addInput marks a port
 * so that setting it calls the one input listener.
 */
public abstract class Unit {

   private final List<Port<?>> inputs = new ArrayList<Port<?>>();
   private final List<Port<?>> outputs = new ArrayList<Port<?>>();
   private Port.ValueChangeListener inputListener;

   public static long PORT_UID(String _fourCC) {
      return VariableType.varTypeFromFourCC(_fourCC);
   }

   public void addInput(Port<?> _port) {
      _port.isInput = true;
      inputs.add(_port);
   }

   public void addOutput(Port<?> _port) {
      outputs.add(_port);
   }

   public void removeOutput(Port<?> _port) {
      outputs.remove(_port);
   }

   public void addOutputPortVector(Vector<Port<?>> _ports) {
      outputs.addAll(_ports);
   }

   public List<Port<?>> getOutputs() {
      return outputs;
   }

   public Port<?> getInput(String _name) {
      return find(inputs, _name);
   }

   public Port<?> getOutput(String _name) {
      return find(outputs, _name);
   }

   private static Port<?> find(List<Port<?>> _ports, String _name) {
      for (Port<?> port : _ports) {
         if (port.getName().equals(_name)) {
            return port;
         }
      }
      return null;
   }

   public void setInputValueChangeListener(Port.ValueChangeListener _listener) {
      inputListener = _listener;
   }

   public void setValueChangeListener(Port<?> _port, Port.ValueChangeListener _listener) {
      _port.listener = _listener;
   }

   void inputValueChanged(Port<?> _port) {
      if (inputListener != null) {
         inputListener.valueChanged(_port);
      }
   }
}
