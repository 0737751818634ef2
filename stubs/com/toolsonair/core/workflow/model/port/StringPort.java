// Stand-in for the workflow host's API (the host program cannot be had here): a port holding text.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

public class StringPort extends Port<String> {

   private final String defaultValue;
   private boolean isPassword;

   public StringPort(Unit _unit, String _name, long _uid) {
      this(_unit, _name, _uid, null);
   }

   public StringPort(Unit _unit, String _name, long _uid, String _defaultValue) {
      super(_unit, _name, _defaultValue);
      defaultValue = _defaultValue;
   }

   public String get() {
      return getValue();
   }

   public void set(String _value) {
      setValue(_value);
   }

   public boolean isEmpty() {
      return getStringValue().isEmpty();
   }

   @Override
   public void setStringValue(String _value) {
      setValue(_value);
   }

   /** Sets the port back to its default value. */
   public void reset() {
      setValue(defaultValue);
   }

   public void setIsPassword(boolean _isPassword) {
      isPassword = _isPassword;
   }
}
