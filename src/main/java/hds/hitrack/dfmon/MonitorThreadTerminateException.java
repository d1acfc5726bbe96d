package hds.hitrack.dfmon;

final class MonitorThreadTerminateException extends RuntimeException {
   MonitorThreadTerminateException(boolean doOut) {
      super("Thread Termination requested");
      LogEntry.add(90100, "Creating MonitorThread Terminator");
      // set the interrupted flag again if requested
      if (doOut) Thread.currentThread().interrupt();
   }
}
