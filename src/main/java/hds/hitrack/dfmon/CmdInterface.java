package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

final class CmdInterface
  implements Restartable
  {

    private static final String threadName = "CMDI";

    private boolean running;

    private static final String commandKey = "htmCommand";
    private static final String responseKey = "htmResponse";

    private int port = Config.getPint("CmdIfacePort", defaultPort);
    private static final int defaultPort = 6690;

    private Thread serverThread;
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private BufferedReader reader;
    private PrintWriter writer;

    private static CmdInterface instance;

    private String command;
    private String[] commandArgs = null;
    private String response;

    private String[] args;
    private Device device;
    private static final int unusedLimit = 36;


    private CmdInterface()
      {
       if (port<1) {
         LogEntry.add(141, "CmdInterface is not enabled");
         return;
        }

       try {

         serverSocket = new ServerSocket(port,3,InetAddress.getLoopbackAddress());
         LogEntry.add(139,
           new StringBuffer().append("Offered CmdInterface Service on TCP port ").append(port).toString());

         serverThread = new Thread(this,threadName);
         serverThread.setDaemon(true);
         serverThread.start();
         LogEntry.add(137, "Starting CmdInterface Thread [" + threadName + "]");

        } // end try

       catch (IllegalThreadStateException e) {
         LogEntry.add(638,
           new StringBuffer().append("UNABLE TO START CmdInterface THREAD :-").append(e.getMessage()).toString());
        }

       catch (IOException e) {
         LogEntry.add(642,
           new StringBuffer().append("FAILED TO CREATE CMD INTERFACE SERVICE PORT: ").append(e).toString());
        }

      } // end constructor

//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

 public boolean checkForRestart()
   {
    if (!running) return false;
    return !serverThread.isAlive();
   }


//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

 /* adds a single device
    optional parameters:
    name=
    location=
    siteid=
    community=
    serial=
    enabled=yes|no
    ip2=
   */

 private java.lang.String addDevice()
   {
    int count = 0;

    String type = getParameter("type", "").toLowerCase();

    String ip1 = getParameter("ip1", null);
    String ip2 = getParameter("ip2", "");
    String name = getParameter("name", "");
    String location = getParameter("location", "");
    String serial = getParameter("serial", "");
    String siteid = getParameter("siteid", Config.getPString("SiteId", ""));
    String community = getParameter("community", Config.getPString("community", "public"));
    String enabled = getParameter("enabled", "yes").toLowerCase();
    boolean status = enabled.equals("yes");

    if (ip1 == null || type == null) {
      reportError(501, "parameter error");
      return response;
     }

//  The following is the only difference between a DF device and Fibre Channel switch
//  in this method

    if (type.equals("storage")) {
      device = new DeviceDF(name, location, siteid, "", ip1, ip2);
     }

    else if (type.equals("switch")) {
      device = new DeviceFibre(name, location, serial, siteid, ip1, ip2, community);
     }

    else {
      reportError(402, "parameter 'type' must be [storage|switch]");
      return response;
     }

    if (!status) {
      device.setStatus(15, 3);
      count = 1;
     }
    if (count > 0) DataStore.writeRecord(device);

    return "";
   }

 //- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

 private java.lang.String deleteDevice()
   {
    if (!findDevice()) return response;
    device.setStatus(15, 0);
    LogEntry.add(144, "Delete Device: " + device.getField(-2));
    device.delete();
    return "";
   }

 //- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

 /* finds the device whose first address is parameter ip1 */

 private boolean findDevice()
   {
    String ip1 = getParameter("ip1", "");
    for (device = Device.getFirst(); device != null; device = device.getNextAny())
      if (ip1.equals(device.getPort(1).getName())) return true;
    reportError(404, "no device with ip1=" + ip1);
    return false;
   }

 //- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

 private java.lang.String listDevices()
   {
    int len = 0;
    int nhit = 0;
    StringBuffer buf = new StringBuffer();
    for (device = Device.getFirst(); device != null; device = device.getNextAny()) {
      int generic = device.getStatus() & 0xf000;
      buf.append("type=").append(generic == 4096 ? "storage" : generic == 8192 ? "switch" : "software");
      buf.append(" ip1=").append(device.getPort(1).getName());
      for (int x = 0; x <= 4; x++) buf.append(formatField(x));
      buf.append("\n");
      nhit++;
     }
    return buf.append(nhit).append(" device(s)").toString();
   }

 //- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

 private java.lang.String modifyDevice()
   {
    if (!findDevice()) return response;
    device.setField(0, getParameter("name", device.getField(0)));
    device.setField(1, getParameter("location", device.getField(1)));
    device.setField(2, getParameter("serial", device.getField(2)));
    device.setField(3, getParameter("siteid", device.getField(3)));
    String enabled = getParameter("enabled", "").toLowerCase();
    if (enabled.equals("no")) device.setStatus(15, 3);
    else if (enabled.equals("yes") && (device.getStatus() & 0xf) == 3) device.setStatus(15, 5);
    device.setDate(10);
    DataStore.writeRecord(device);
    return "";
   }

 private String getParameter(String key,
                             String d)
   {
    String val = null;
    for (int i = 0; i < commandArgs.length; i++)
      if (commandArgs[i].toLowerCase().startsWith(key + "=")) val = commandArgs[i].substring(key.length() + 1);
    if (val == null) return d;
    return val;
   }

 /* splits a line into the command and its key=value arguments; a value holding
    blanks is in single quotes, a quote inside it escaped by a backslash (as formatField writes it) */

 private void splitLine(String line)
   {
    java.util.ArrayList words = new java.util.ArrayList();
    StringBuffer word = new StringBuffer();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quoted && c == '\\' && line.startsWith("'", i + 1)) word.append(line.charAt(++i));
      else if (c == '\'' && (quoted || word.toString().endsWith("="))) quoted = !quoted;
      else if (c != ' ' || quoted) word.append(c);
      else if (word.length() > 0) {
        words.add(word.toString());
        word.setLength(0);
       }
     }
    if (word.length() > 0) words.add(word.toString());
    command = words.isEmpty() ? "" : ((String)words.remove(0)).toLowerCase();
    commandArgs = (String[])words.toArray(new String[0]);
    response = "";
   }

 //===================================================================================

 static void initialise()
   {
    instance = new CmdInterface();
  }


 private void processCommands()
   {
    String line = null;
    boolean running = true;
    while (running) {
      try {
        while ((line = reader.readLine()) != null) {
          splitLine(line);
          if (command.equals("list")) response = listDevices();
          else if (command.equals("delete")) response = deleteDevice();
          else if (command.equals("add")) response = addDevice();
          else if (command.equals("modify")) response = modifyDevice();
          else {
            response = new StringBuffer().append("501 command '").append(command).append("' not recognised").toString();
           }
          writer.println(response);
          writer.flush();
         }
        running = false;
       }

      catch (InterruptedIOException ex) {
        throw new MonitorThreadTerminateException(true);
       }

      catch (IOException e) {
        LogEntry.add(643,
          new StringBuffer().append("IO Exception: ").append(e).toString());
        running = false;
       }
     }

   } // end processCommands()

//======================================================================================

 private void reportError(int nerr,
                          String mess)
 /*
    NB: this is just a place to put a breakpoint to catch an error report
    Do not edit this method to add output code.
   */
   {
   }

//======================================================================================

 public void run()
   {
    HitDFmon.INSTANCE.registerDaemonThread(this);
    running = true;

    while (running) {

      try {

// - - - - - - - wait for a client to connect - - - - - -

        clientSocket = serverSocket.accept();
        clientSocket.setSoLinger(true, 3);
        reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
        writer = new PrintWriter(clientSocket.getOutputStream()); // no auto-flush
        InetAddress inetAddress = clientSocket.getInetAddress();

        if (Config.debug(4)) LogEntry.add(140,
          new StringBuffer().append("CmdInterface Connection from ").append(inetAddress).toString());

       } // end try accept

      catch (Exception e) {}

      try {
        processCommands();
       }
      finally {
        if (clientSocket != null) try { clientSocket.close(); } catch (IOException e) {}
       }

     } // end while (running)

   } // end run()


//======================================================================================

 private String formatField(int x)
   {
    StringBuffer buf = new StringBuffer();
    buf.append(' ');
    buf.append(device.dBFields[x].title().replace(' ', '_'));
    buf.append('=');
    String s = device.getField(x);
    int blank = s.indexOf(' ');
    int tick = s.indexOf('\'');
    if (blank >= 0) {
      buf.append('\'');
      if (tick >= 0) for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          if (c == '\'') buf.append('\\');
          buf.append(c);
         }
      else buf.append(s);
      buf.append('\'');
     }
    else buf.append(s);
    return buf.toString();
   }

//======================================================================================

 public boolean start()
   {
    return true;
   }

} // end class CmdInterface
