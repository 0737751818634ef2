// Stand-in for the workflow host's API (the host program cannot be had here): type numbers of ports.
package com.toolsonair.core.workflow.model;

public final class VariableType {

   private VariableType() {
   }

   /** Packs the characters of a four-character code into one number, the first in the highest byte. */
   public static long varTypeFromFourCC(String _fourCC) {
      long type = 0;
      for (char c : _fourCC.toCharArray()) {
         type = (type << 8) | (c & 0xff);
      }
      return type;
   }
}
