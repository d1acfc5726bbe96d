/*
 * Poller thread for software devices, built on DevicePoll. The constructor loads settings through
 * readConfig and names the thread from its port id. It makes sure the fileStore directory exists
 * and starts the thread only if it does. pollOverview then asks each active device to poll itself.
 * The settings are static, so all pollers share them.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;

final class SoftPoll extends DevicePoll {
  private static final int      portNumber = 54000;
   private static final DecimalFormat threadNameFormat = new DecimalFormat("SW00");
   private static Date lastConfigRead = new Date(0);
   static String notifyCommError = "no";
   static String fileStore = "FileStore";
   static int dayCount = 0;

   private DeviceSoftware device;

   SoftPoll(int portId) {
      super(portId);

      // Resetting to the epoch makes readConfig compare against the earliest time, so a new poller
      // normally reloads the settings.
      lastConfigRead = new Date(0);
      readConfig();

      // With pattern "SW00", port id 7 gives "SW07" and 123 gives "SW123".
      threadName = threadNameFormat.format(portId);
      controller = PollControl.SW_CONTROL;

    // Check to see if the file store exists.
      String diagnostic = null;
      File fstore = new File(fileStore);
      if (!fstore.exists())
         if (!fstore.mkdir())
            diagnostic = " *** CANNOT START [" + threadName + "] FileStore Directory Invalid: "
                                   + fileStore;

      // Catches a fileStore path that exists but is a plain file. The test is skipped when a
      // diagnostic is already set, so the first message is kept.
      if (diagnostic == null && !fstore.isDirectory())
         diagnostic = " *** CANNOT START [" + threadName + "} FileStore NOT a Directory! "
                                + fileStore;

      if (diagnostic == null)
         start();
      else
         LogEntry.add(54600, diagnostic);
      }

  public void pollOverview(Device entry) {
      device = (DeviceSoftware)entry;

    // Expect that entry is not null.
      // Low status nibble 0 or 3 means the device is no longer polled.
      if ((device.getStatus() & 0xf) != 0
                         && (device.getStatus() & 0xf) != 3)
         device.poll();
      else
         LogEntry.add(54100, "Device No Longer Active");
      }
   
   static void readConfig() {
      // Reloads only when Config reports a change after the last read. The two strings are read
      // with their current values as the second argument, but SoftMonDays uses 1 instead of the
      // current dayCount.
      if (Config.changedSince(lastConfigRead)) {
         synchronized (lastConfigRead) {
            LogEntry.add(54145, "Reading Configuration");
            lastConfigRead = new Date();
            notifyCommError       = Config.getPString("NotifyCommError", notifyCommError);
            fileStore             = Config.getPString("FileStore", fileStore);
            dayCount              = Config.getPint("SoftMonDays", 1);
            }
         }
      }

}
