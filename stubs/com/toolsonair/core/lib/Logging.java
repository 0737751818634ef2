// Stand-in for the workflow host's API (the host program cannot be had here): its log.
package com.toolsonair.core.lib;

public final class Logging {

   private Logging() {
   }

   public static void logException(Throwable _exception) {
      _exception.printStackTrace();
   }
}
