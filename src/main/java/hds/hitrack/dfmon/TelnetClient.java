package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Telnet;
import teltetix.TelnetCommandEvent;
import teltetix.TelnetConnectedEvent;
import teltetix.TelnetConnectionStatusEvent;
import teltetix.TelnetDataInEvent;
import teltetix.TelnetDisconnectedEvent;
import teltetix.TelnetDoDoEvent;
import teltetix.TelnetDontEvent;
import teltetix.TelnetErrorEvent;
import teltetix.TelnetEventListener;
import teltetix.TelnetReadyToSendEvent;
import teltetix.TelnetSubOptionEvent;
import teltetix.TelnetWillEvent;
import teltetix.TelnetWontEvent;

import java.util.Date;
import java.util.LinkedList;

final class TelnetClient implements TelnetEventListener {
   private static final int screenRows = 24;
   private static final byte[] lineEnding = new byte[]{(byte)'\r', (byte)'\n'};
   StringBuffer record = new StringBuffer(80);
   Telnet client;
   Date lastIn;
   String target;
   LinkedList screen = new LinkedList();
   boolean connected;
   
   public TelnetClient() {
      client = new Telnet();
      lastIn = new Date();
      connected = false;
   }

   public void close() {
      try {
         client.disconnect();
      }
      catch (TelteTixException e) {
         return;
      }
   }

   public boolean connect(String host) {
      try {   
         client.addTelnetEventListener(this);
         client.setRemoteHost(host);
         client.connect(host);
         return true;
      }
      catch (Exception e) {
         String eClass = e.getClass().getName();
         // Special interrupted treatment.
         if ("java.io.InterruptedIOException".equals(eClass) || "java.lang.InterruptedException".equals(eClass))
            throw new MonitorThreadTerminateException(true);
         return false;
      }
   }

   /* return null if no line exists */
   public String consumeLine() {
      if (!dataAvailable()) {
         return null;
      }
      
      return (String)screen.removeFirst();
   }

   /** return boolean indicating if data is available */
   public boolean dataAvailable() {
      return (screen.size() > 0);
   }

   public void discardAll() {
      screen.clear();
   }
   
   public String getPrompt() {
      // Wait for no input for 100ms, or 9s while nothing has been received.
      Date now = new Date();
      while (now.getTime() - lastIn.getTime() < ((record.length() < 1) ? 9000 : 100)) {
         try {
            Thread.sleep(60);
         }
         catch (InterruptedException e) {
            throw new MonitorThreadTerminateException(true);
         }
         now = new Date();
      }

      if (Config.debug(512))
         LogEntry.add(425, "Telnet Prompt = " + record.toString());
      return record.toString();
   }

   /**
   * send data appending a cr.
   */
  public void send(String data) {
      if (Config.debug(512))
         LogEntry.add(426, "Send: " + data);
      try {
        client.send(data.getBytes());
        client.send(lineEnding);
      }
      catch (TelteTixException StackEater) {}
   }

   // Event call backs....

   /**
   * called when a connection event has occurred.
   */
  public void connectionStatus(TelnetConnectionStatusEvent p1) {
    LogEntry.add(523, "FTP Connection Event: " + p1.connectionEvent + ", " + p1.description + " [" + p1.statusCode + ']');
  }

  /**
   * called when a telnet command has been received.
   */
  public void command(TelnetCommandEvent param) {                          
      // Do nothing for now.
  }

  /**
   * called when the telnet connection has been established successfully.
   */
  public void connected(TelnetConnectedEvent param) {                    
      connected = true;
  }

  /**
   * called when a packet of data is received on the telnet control
   * channel.
   */
  public void dataIn(TelnetDataInEvent param) {
      // have to check for completed screens.
      for (int ii = 0; ii < param.text.length; ++ii) {
         LogEntry.add(401, "Telnet Character: " + (char)param.text[ii]);
         switch (param.text[ii]) {
            case '\n':          // ignore.
            break;

            case '\r':
            LogEntry.add(499, "Screen: " + record.toString());
            screen.addLast(record.toString());
            record.setLength(0);
            break;

            default:
            record.append((char)param.text[ii]);
         }

         lastIn = new Date();
      }
  }

  /**
   * called when the telnet server has disconnected.
   */
  public void disconnected(TelnetDisconnectedEvent param) {
      connected = false;
  }

  /**
   * called if a DO command has been received from the telnet server.
   */
  public void doDo(TelnetDoDoEvent param) {                              
      // Do nothing for now.
  }

  /**
   * called if a DONT command has been received from the telnet server.
   */
  public void dont(TelnetDontEvent param) {                              
      // Do nothing for now.
  }

  /**
   * called when an error occurs while a telnet connection is in force.
   */
  public void error(TelnetErrorEvent param) {                         
      // Do nothing for now.
  }

  /**
   * called when the connection is ready to send data.
   */
  public void readyToSend(TelnetReadyToSendEvent param) {
      // Do nothing for now.
  }

  /**
   * called when negotiating telnet sub-options.
   */
  public void subOption(TelnetSubOptionEvent param) {
      // Do nothing for now...
  }

  /**
   * called when a WILL command has been received from the telnet server.
   */
  public void will(TelnetWillEvent param) {
      // Do nothing for now.
  }

  /**
   * called when a WONT command has been received from the telnet server.
   */
  public void wont(TelnetWontEvent param) {
      // Do nothing for now.
  }
}
