/*
 * Thread whose run logs the start of shutdown, closes the DataStore, then writes out the log.
 */
package hds.hitrack.dfmon;

class Shutdown extends Thread {
  Shutdown() {
      LogEntry.add(120, "Shutdown registered");
   }

  public void run() {
   LogEntry.add(121, "Shutdown Starting");

   DataStore.close();
   LogEntry.writeOut();
   }
}
