/*
 * Polls one DF storage device over TCP and records its state, model and alarms on the device
 * object, running as a numbered monitor thread. pollOverview is the entry point: it refreshes
 * configuration, finds the model by probing port A and then port B (skipped when the type is
 * already known), runs a batch of page-code commands through collectPageCodes, then hands the data
 * to processCollectedData and reportResult. Each batch goes through runCommandsWithRetry, which
 * calls runCommandSession once per attempt; a session connects, sends a start request and steps
 * through an opcode-driven exchange in which send records the reply opcode that read must see
 * next. read, the session loop and the retry loop share the fields resultCode, failReason and
 * failDetail. Result codes keep the outcome in the low three bits and the failure cause in bits
 * 0x10 to 0x200.
 */
package hds.hitrack.dfmon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * One instance is one poll thread, started by its constructor. The fields below hold per-session
 * state that is overwritten on each poll, so an instance works through one device call at a time.
 */
final class DFpoll extends DevicePoll {

   private static final int WATCHDOG_PERIOD_MS = 6000;

   /**
    * The letters are a literal prefix and the zeros are digits, so index 3 gives the thread name
    * "DP03".
    */
   private static final DecimalFormat threadNameFormat = new DecimalFormat("DP00");

   /**
    * Callers test (rc & RESULT_MASK) against RESULT_OK. processCollectedData passes RESULT_FAILED
    * | RESULT_RETRY (value 6), which reportResult turns into a retry-status report.
    */
   private static final int RESULT_MASK    = 7;
   private static final int RESULT_OK      = 1;
   private static final int RESULT_FAILED  = 2;
   private static final int RESULT_RETRY   = 4;

   /**
    * Cause bits ORed onto a result: 0x10 read failure or sense error, 0x20 send failure, 0x40 no
    * connection, 0x80 sense data wanted, 0x100 protocol or interface error, 0x200 session ended
    * with commands left. The same 0xff0 mask applied to device.getStatus() selects the model code
    * instead.
    */
   private static final int STATUS_TYPE_MASK = 0xff0;
   private static final int STATUS_BIT_16   = 0x10;
   private static final int STATUS_BIT_32   = 0x20;
   private static final int STATUS_BIT_64   = 0x40;
   private static final int STATUS_BIT_128  = 0x80;
   private static final int STATUS_BIT_256  = 0x100;
   private static final int STATUS_BIT_512  = 0x200;

   /**
    * SESSION_FLAG_SCSI is cleared by the "nosessionid" tuning option. SESSION_FLAG_ILLEGAL is set
    * after an "Illegal Request" probe failure. Together they decide whether runCommandSession
    * sends the long start request.
    */
   private static final int SESSION_FLAG_SCSI      = 1;
   private static final int SESSION_FLAG_ILLEGAL  = 2;

   /**
    * commandFlags come from byte 5 of the device's CDB send request. SENSE and WIDE enlarge the
    * CDB in buildCdb, EXTENDED selects the four-byte length field in paramSend, and LONG ends the
    * session after each status.
    */
   private static final int COMMAND_FLAG_SENSE     = 1;
   private static final int COMMAND_FLAG_EXTENDED  = 2;
   private static final int COMMAND_FLAG_LONG      = 4;
   private static final int COMMAND_FLAG_WIDE      = 8;


   /**
    * Every send names the opcode the device must answer with next. A full cycle runs start
    * request, CDBsendRequest, sendCDB, paramRcvRequest, paramRcvPrepare, paramSend, paramReceive,
    * statusRcvRequest, statusRcvPrepare, statusSend, statusResponse, then either CDBsendRequest
    * again or svpQuit.
    */
   static final byte utilityStartRequest  = (byte) 0x91;
   static final byte CDBsendRequest       = (byte) 0x13;
   static final byte sendCDB              = (byte) 0x14;
   static final byte paramRcvRequest      = (byte) 0x25;
   static final byte paramRcvPrepare      = (byte) 0x26;
   static final byte paramReceive         = (byte) 0x28;
   static final byte paramSend            = (byte) 0x29;
   static final byte statusRcvRequest     = (byte) 0x35;
   static final byte statusRcvPrepare     = (byte) 0x36;
   static final byte statusSend           = (byte) 0x37;
   static final byte statusResponse       = (byte) 0x38;
   static final byte svpQuit              = (byte) 0x99;

   /**
    * The last byte advertises the command flags the client accepts. The short form offers only
    * SENSE and EXTENDED, while 0x1F covers all four flag bits.
    */
   private static final byte[] startRequestShort = { utilityStartRequest, 00, 00, 04, 0x11, 00, 00, COMMAND_FLAG_SENSE | COMMAND_FLAG_EXTENDED };
   private static final byte[] startRequestLong =  { utilityStartRequest, 00, 00, 04, 0x11, 00, 00, 0x1F };

   private static final byte[] cdbSendPacketFull =
      { sendCDB, 0x00, 0x00, 0x0A, (byte)0x5A, 0x00, 0x33, 0x00,
      0x00, 0x00, 0x00, (byte)0xCE, 0x10, 0x00, };

   private static final byte[] cdbSendPacketRead =
      { sendCDB, 0x00, 0x00, 0x0A, (byte)0x12, 0x00, 0x00, 0x00,
      0x7C, 0x00, 0x00, 0x00, 0x00, 0x00 };

   private static final byte[] cdbSendPacketWrite =
      { sendCDB, 0x00, 0x00, 0x0A, (byte)0x03, 0x00, 0x00, 0x00,
      0x40, 0x00, 0x00, 0x00, 0x00, 0x00 };

   /**
    * These four-byte replies are the opcode followed by zeros. Because padRequest is called with
    * commandFlags, they grow to six bytes when the flag bit with value 2 is set.
    */
   private static final byte[] paramRcvPrepareMessage = { paramRcvPrepare, 0x00, 0x00, 0x00};
   private static final byte[] paramReceiveMessage    = { paramReceive,    0x00, 0x00, 0x00};

   private static final byte[] statusRcvPrepareMessage = { statusRcvPrepare, 0x00, 0x00, 0x00};
   private static final byte[] statusResponseMessage   = { statusResponse,   0x00, 0x00, 0x00};

   /**
    * probePortAllowingIllegal compares failReason to this text, which runCommandSession stores
    * when a status carries sense code 5.
    */
   private static final String ILLEGAL_REQUEST_TEXT = "Illegal Request";


   /**
    * Copied into rangeCheck in probePort. While it is true, the page code 0x33 type check runs
    * even when the model bits are already set.
    */
   private static boolean inquiryEnabled = true;

   /**
    * Static, so every poll thread shares these values. refreshConfig reloads dfPort and
    * notifyCommError. maxRetries and retryDelayMs bound runCommandsWithRetry, giving up to five
    * sessions one second apart.
    */
   private static int maxRetries  = 5;
   private static int retryDelayMs = 1000;
   private static int dfPort = 2000;
   private static String notifyCommError = "no";

   /**
    * Starts at the epoch, so the first refreshConfig compares against the earliest possible time.
    * Being static, one thread's reload also stamps it for all the others.
    */
   private static Date lastConfigRead = new Date(0);

   private PollCommand pollCommand;

   /**
    * The current command batch. probePort and collectPageCodes replace it before each run.
    */
   private DF_StorageCommand[] storageCommands;

   private DeviceDF  device;
   private DevicePort port;
   private PageCode33 pageCode33;

   /**
    * Reset to zero at the start of every session, then taken from the device's CDB send request
    * when that reply is longer than one byte.
    */
   private byte   commandFlags;
   /**
    * Loop flag of runCommandSession. It is cleared by svpQuit, interface and protocol errors, read
    * failures and LONG-mode statuses.
    */
   private boolean running2;

   /**
    * pollOverview copies page code 48 into previousPageCode48 before collecting, so
    * processCollectedData can pass both the old and the new values to compare.
    */
   private byte[] pageCode48;
   private byte[] previousPageCode48;

   /**
    * Collects a whole paramSend reply. It starts at 24000 bytes and is replaced by a larger array
    * when a reply announces more. It is kept across sessions.
    */
   private byte[] responseBuffer;

   private String portName;
   /**
    * Used only to build log messages.
    */
   private String statusLine;
   /**
    * The text of the most recent failure, written by read, the session and the retry loop.
    * pollOverview and the retry loop pass it to reportResult.
    */
   private String failReason;
   private String failDetail;

   private Socket socket;
   private DataInputStream input;
   private DataOutputStream output;
   /**
    * Replaced with a new 2048-byte array on every connect. A single read fills at most this much.
    */
   private byte[] readBuffer;

   private int sessionFlags;

   /**
    * Count from the last socket read. paramSend uses it to copy the first chunk, which already
    * holds the header.
    */
   private int bytesRead;

   /**
    * Written by read on failure as well as by the session, which is why the sense fetch in
    * runCommandsWithRetry saves and restores it.
    */
   private int resultCode;

   /**
    * lastSentOpcode appears only in the "No more Data" log message. expectedResponse changes with
    * every send, while alternateExpectedResponse is fixed to statusRcvRequest for the whole
    * session, so read also accepts that opcode at any step.
    */
   private byte lastSentOpcode;
   private byte expectedResponse;
   private byte alternateExpectedResponse;


   /**
    * Every field is set before start() so the new thread sees a fully set-up object. The
    * "nosessionid" test ignores case because the tuning string is lower-cased first.
    */
   DFpoll(int index_arg)
   {
      super(index_arg);
      threadName = threadNameFormat.format(index);

      controller = PollControl.DF_CONTROL;

      responseBuffer = new byte[24000];

      sessionFlags = SESSION_FLAG_SCSI;

      if ( controller.tuning.toLowerCase().indexOf("nosessionid") >= 0 )
      {
         sessionFlags = 0;
      }

      start();

   }




   /**
    * Runs only after collectPageCodes has succeeded. When page code 0x33 arrived incomplete, it
    * reports "Short Response" and writes "*unknown" into field 15, which makes hasKnownType false
    * and forces a fresh probe on the next poll.
    */
   private void processCollectedData()
   {


      if ( pageCode33 != null && !pageCode33.isStoreGood() )
      {
         reportResult(RESULT_FAILED, "Short Response", "Response did not contain all requested data");

         pageCode33 = null;

         device.setField( 15, "*unknown" );
         device.setStatus( 0xff0, 00000 );
         device.deletePc33();

         return;
      }


      if (  pageCode33 != null )
      {
         // Port letter rule as in collectPageCodes: portSelect 1 is 'A', any other value is 'B'.
         pageCode33.fromPort = (device.portSelect() == 1) ? 'A' : 'B';
         pageCode33.setDeviceType( device.getModel() );

         byte[] data = pageCode33.getData();

         // Field 2 is cut from the page data at a model-specific offset and length, for example 4
         // bytes at offset 456 for model 0x40. It is decoded with the platform default charset and
         // trimmed. Unknown models are only logged.
         switch ( device.getModel() )
         {
            case 0x40:
            {
               String tempStr = (new String(data, 456, 4)).trim();
               device.setField( 2, tempStr);
               break;
            }

            case 0xa0:
            case 0x90:
            {
               String tempStr = (new String(data, 96, 8)).trim();
               device.setField( 2, tempStr );
               break;
            }

            case 0xb0:
            {
               String tempStr = (new String(data, 32, 8)).trim();
               device.setField( 2, tempStr );
               // For model 0xb0, byte 3 of the page decides status bit 0x100000. A change is
               // logged only when the bit actually flips, and probePort sets the same bit for a
               // DF700 with this byte equal to 1.
               if(data[3] == 1 )
               {
                  if ( (device.getStatus() & 0x100000) == 0 )
                  {
                     device.setStatus(0x00000, 0x100000 );
                     LogEntry.add( 6131, "DF700 Changed to type H");
                  }
               }
               else
               {
                  if ( (device.getStatus() & 0x100000) != 0 )
                  {
                     device.setStatus(0x100000, 0x00000 );
                     LogEntry.add( 6131, "DF700 Changed From Type H");
                  }
               }
               break;
            }


            case 0xc0:
            {
               String tempStr = (new String(data, 32, 8)).trim();
               device.setField( 2, tempStr );
               break;
            }

            default:
            {
               LogEntry.add( 6605, "UNKNOWN TYPE !! " + device.getModel());
               break;
            }

         }

         int pcIndex = 0;

         PageCode33 lastGood = device.getPageCode33();

         pageCode48 = device.getPageCodeXX( 48 );

         // compare checks the new page against the last good copy and both page-code-48 snapshots.
         // A true return means something triggered, and its trigger text goes to field 5.
         boolean sign = pageCode33.compare( lastGood, port, previousPageCode48, pageCode48 );

         String alarmStr = pageCode33.getTriggerText();

         if ( alarmStr != null && alarmStr.length() > 0 )
         {
            device.setField(5, alarmStr);

         }

         // RESULT_FAILED | RESULT_RETRY makes reportResult set a retry status and send a report.
         // Otherwise the poll is reported as "Okay".
         if ( sign )
         {
            reportResult(RESULT_FAILED | RESULT_RETRY, pageCode33.getFailText(), pageCode33.getTriggerText());
         }
         else
         {
            reportResult(RESULT_OK, "Okay", null);
         }

         // Runs after either report, so any fail text other than "No Error" puts 4 into the status
         // low nibble and overwrites field 4, even after an "Okay" result.
         if ( !"No Error".equals( pageCode33.getFailText() ) )
         {
            device.setStatus( 0x0F, 0x04);
            device.setField(4, pageCode33.getFailText());
         }
      }

      return;

   }




   /**
    * Called at the end of each runCommandSession. A failed close is only logged.
    */
   void close()
   {
      try
      {
         socket.close();
         socket = null;
      }
      catch ( IOException ioe )
      {
         LogEntry.add(6600, "FAILED TO CLOSE SOCKET !");
      }

   }




   /**
    * Tries each local address in turn; the first that connects is recorded with setLocalWorking
    * and ends the loop. Connect waits up to 3 s and each read up to 5 s. The result is false when
    * the list is empty, every attempt fails, or the data streams cannot be opened.
    */
   boolean connectToDevice( DevicePort portObj )
   {

        socket = null;

        readBuffer = new byte[2048];

        IpAddressPort	address = new IpAddressPort( portObj.getName(), dfPort);
        InetAddress[]	localAddresses = portObj.getLocalAddressList();

        // try each local interface until one of them reaches the device
        for ( int i = 0; socket == null && i < localAddresses.length; i ++ )
        {
            try
            {
                socket = new Socket();
                socket.setSoTimeout(5000);

                // Binding to one local address picks the outgoing interface. Port 0 lets the
                // system choose the local port.
                socket.bind(new InetSocketAddress(localAddresses[i], 0));
                socket.connect(new InetSocketAddress(address.ipAddress, address.port), 3000);


                portObj.setLocalWorking(localAddresses[i]);
            }
            catch ( UnknownHostException uhe )
            {
                socket = null;
                continue;
            }
            catch ( IOException ioe )
            {
                socket = null;
                continue;
            }
        }



        if ( socket != null )
        {
           try
           {
              input = new DataInputStream(socket.getInputStream());
              output = new DataOutputStream(socket.getOutputStream());

           }
           catch (IOException ioe)
           {
              LogEntry.add(6600, "Unable to create Socket DataStreams");
              socket = null;
           }
        }

        return socket != null;

   }




   /**
    * A probe that fails with "Illegal Request" is repeated once with SESSION_FLAG_ILLEGAL set,
    * which switches the next session to the long start request. The flag stays set until the next
    * pollOverview clears it.
    */
   private boolean probePortAllowingIllegal( char portId )
   {
      if ( probePort( portId ))
      {
         return true;
      }
      else
      {
         if ( ILLEGAL_REQUEST_TEXT.equals(failReason))
         {

            sessionFlags |= SESSION_FLAG_ILLEGAL;

            return probePort( portId );
         }
         else
         {
            return false;
         }

      }

   }





   /**
    * Maps 'A' to port 1 and 'B' to port 2. It first runs an inquiry when field 15 is "*unknown",
    * then runs page code 0x33 when the model bits are zero or rangeCheck is set. It returns true
    * only when the length test below picks a model, so it is false whenever that check is skipped.
    */
   private boolean probePort( char portId )
   {
      boolean rangeCheck = inquiryEnabled;

      boolean modelGot = false;

      int status = 0;

      port = device.getPort( portId - 'A' + 1);

      if ( port == null )
      {
         LogEntry.add( 6200, "Port " + portId + " null");
         return false;
      }

      portName = port.getName();

      statusLine = device.getField(0) + '/' + device.getField(1) + '/' + portName
                   + " Port " + portId + " Status 0x" + Util.fmtHexValue(device.getStatus(), 8);


      if ( device.getField(15).equals( "*unknown"))
      {

         storageCommands = new DF_StorageCommand[1];
         storageCommands[0] = new DfscInquiry( device );

         int rc = runCommandsWithRetry( storageCommands );

         if ( (rc & RESULT_MASK) == RESULT_OK )
         {
            String typeStr = ((DfscInquiry)storageCommands[0]).getType();

            device.setField(15, typeStr);
            device.setType( typeStr );

            // An inquiry reporting DF400 or DF600 forces the page code 0x33 check whatever
            // inquiryEnabled holds.
            if ( typeStr.startsWith("DF400") || typeStr.startsWith("DF600") )
            {
               rangeCheck = true;
            }

            LogEntry.add( 6107, "Determine Type by SCSI Inquiry: [" + typeStr + "]  " + statusLine);
         }
         else
         {
            LogEntry.add( 6211, "DF Device Inquiry Failed: 0x" + Util.fmtHexValue(rc, 4));
         }
      }


      if ( (device.getStatus() & STATUS_TYPE_MASK) == 0 || rangeCheck )
      {
         storageCommands = new DF_StorageCommand[1];
         storageCommands[0] = new DfscPageCode33( device, false );

         int rc = runCommandsWithRetry( storageCommands );

         if ( (rc & RESULT_MASK) == RESULT_OK )
         {
            modelGot = true;

            PageCode33 dfInqu = null;
            byte[] data = ((DfscPageCode33)storageCommands[0]).getData();

            LogEntry.add( 6107, "Determine Type by pc33 value: [" + responseBuffer.length + "]  " + statusLine);

            int len = data.length;

            // the model is derived from the size of page code 0x33
            if ( len > 4000 )
            {
               device.setType("DF800");

            }
            else if ( len > 1700 )
            {
               device.setType("DF700");
               if(data[3] == 1 )
               {
                  device.setStatus(0x00000, 0x100000 );
               }
            }
            else if ( len > 1300 )
            {
               device.setType("DF600H");
            }
            else if ( len > 900 )
            {
               device.setType("DF600");
            }
            else if ( len > 400 )
            {
               device.setType("DF500");
            }
            else
            {
               LogEntry.add( 612, "FAILED TO DETERMINE TYPE BY PAGECODE33: "
                             + len + "[ 0x" + Util.fmtHexValue(data[21], 2) + ", 0x" + Util.fmtHexValue(data[22], 2)
                             + "] ");

               modelGot = false;
            }

         }
         else
         {
            LogEntry.add( 6211, "DF Device pc33 typeCheck Failed: 0x" + Util.fmtHexValue(rc, 4));
         }

      }


      // Stamped whether or not a model was found.
      port.setCommunicationDate();

      if ( !modelGot )
      {
         LogEntry.add(6526, "Type Not Determined");
      }


      return modelGot;

   }




   // inserts two zero bytes after the second byte of short messages
   private byte[] padRequest( byte[] buffer, byte flags )
   {
      // The bit tested has value 2, and the three-argument send passes commandFlags, where value 2
      // is COMMAND_FLAG_EXTENDED. Buffers over 10 bytes pass unchanged. For example, {0x26,0,0,0}
      // becomes {0x26,0,0,0,0,0}.
      if ( (flags & SESSION_FLAG_ILLEGAL ) == 0 )
      {
         return buffer;
      }

      if ( buffer.length > 10 )
      {
         return buffer;
      }

      byte[] expandedBuf = new byte[buffer.length + 2];

      int out = 0;
      for ( int i = 0; i < buffer.length; i ++ )
      {
         expandedBuf[out++] = buffer[i];
         if ( i == 1 )
         {
            expandedBuf[out++] = 0;
            expandedBuf[out++] = 0;
         }
      }

      return expandedBuf;

   }




   /**
    * Up to maxRetries sessions, waiting retryDelayMs before each retry. A FAILED result returns at
    * once, and an OK or zero result falls to the default case and returns. RETRY results keep
    * looping while their cause bits accumulate in mixedFlags. When the tries run out, the last
    * failure is reported and mixedFlags | RESULT_FAILED is returned.
    */
   private int runCommandsWithRetry( DF_StorageCommand[] commands )
   {
      int mixedFlags = 0;

      int tries = 0;

      for ( ; tries < maxRetries; tries ++ )
      {
         if( threadId.isInterrupted() )
         {
            throw new MonitorThreadTerminateException( false );
         }

         if ( tries != 0 )
         {
            // The log shows the first CDB byte of the command now at the head of the list.
            LogEntry.add( 6525, "Retry nr " + tries + " for command 0x" + Util.fmtHexValue(commands[0].getCDB()[0], 2));

            Util.sleep( retryDelayMs );
         }

         resultCode = runCommandSession( commands );

         device.setDate(7);


         switch ( resultCode & RESULT_MASK )
         {
            case RESULT_FAILED:
            {
               if ( (resultCode & STATUS_TYPE_MASK ) == STATUS_BIT_128 )
               {
                  // the device wants its sense data fetched
                  DF_StorageCommand[] tempCommands = new DF_StorageCommand[1];
                  tempCommands[0] = new DfscSense( device );
                  int failedResult = resultCode;
                  // The sense fetch runs its own retry loop, which overwrites resultCode, so the
                  // original failure is restored and returned instead.
                  runCommandsWithRetry(tempCommands);
                  resultCode = failedResult;
               }
               return resultCode;
            }


            case RESULT_RETRY:
            {
               if ( (resultCode & STATUS_TYPE_MASK) == STATUS_BIT_512 )
               {
                  // the session ended early: drop the finished command, this try is not counted
                  tries--;

                  // Drops commands[0], which LONG mode has already finished, and keeps the rest in
                  // order. The next session then starts at the first unfinished command.
                  DF_StorageCommand[] tempCommands = new DF_StorageCommand[commands.length - 1];

                  for ( int i = 0; i < tempCommands.length; i ++ )
                  {
                     tempCommands[i] = commands[i + 1];
                  }

                  commands = tempCommands;
               }

               mixedFlags |= resultCode & STATUS_TYPE_MASK;

               break;
            }

            default:
            {
               return resultCode;
            }

         }


      }


      // A single cause of 0x10, 0x20 or 0x40 keeps the last failReason. Any other mix becomes
      // "Multiple Errors": 0x20 and 0x100 give 0x120, and the method returns 0x122. Even a lone
      // 0x100 falls to the default case.
      switch ( mixedFlags )
      {
         case STATUS_BIT_16:
         case STATUS_BIT_32:
         case STATUS_BIT_64:
         {
            break;
         }

         default:
         {
            failReason = "Multiple Errors";
            failDetail = failReason;
         }
      }

      reportResult(RESULT_FAILED, failReason, failDetail);

      return mixedFlags | RESULT_FAILED;

   }




   /**
    * Each call opens a new connection and closes it when the loop ends. No connection returns
    * FAILED | 0x40, and a failed send returns RETRY | 0x20. Otherwise the returned resultCode
    * stays 0 until a message sets it, so an error from an earlier message survives the svpQuit at
    * the end.
    */
   private int runCommandSession( DF_StorageCommand[] commands )
   {
      byte opcode = 0;
      int commandCursor = 0;
      boolean collecting = false;
      boolean ok = false;

      DF_StorageCommand command;

      String errorMessage = "Unknown";


      port.setCommunicationDate();

      commandFlags = 0;

      resultCode = 0;

      if ( connectToDevice( port ))
      {
         running2 = true;

         alternateExpectedResponse = statusRcvRequest;

         // Example: sessionFlags 1 with model bits 0xb0 sends the long request. Model 0x90 with
         // sessionFlags 1 sends the short one unless the ILLEGAL flag is also set.
         if ( ((sessionFlags & SESSION_FLAG_SCSI) != 0)
              && (((device.getStatus() & STATUS_TYPE_MASK) == 0xb0)
                     || (sessionFlags & SESSION_FLAG_ILLEGAL) != 0 ))
         {
            ok = send( startRequestLong, CDBsendRequest);
         }
         else
         {
            ok = send( startRequestShort, CDBsendRequest);
         }

         while( running2 & ok)
         {

            if ( threadId.isInterrupted() )
            {
               throw new MonitorThreadTerminateException(false);
            }


            // Refreshed before each reply so the thread's watchdog time shows the session is still
            // moving.
            watchDog = (new Date()).getTime();


            // read(true) rejects any opcode other than expectedResponse or statusRcvRequest.
            if ( read(true))
            {
               opcode = readBuffer[0];


               switch ( opcode )
               {
                  case svpQuit:
                  {
                     running2 = false;
                     // Only fills in success when no earlier message recorded an error, such as a
                     // sense failure.
                     if ( resultCode == 0 )
                     {
                        resultCode = RESULT_OK;
                     }
                     break;
                  }

                  case CDBsendRequest:
                  {

                     // commandCursor points at the next command to send. A reply longer than one
                     // byte (byte 3 > 1) carries the device's command flags in byte 5.
                     command = commands[commandCursor];

                     if ( readBuffer[3] > 01 )
                     {
                        commandFlags = readBuffer[5];
                     }

                     // Tells buildCdb whether more commands follow so it can set the continuation
                     // bit.
                     ok = send( buildCdb( command, (commandCursor + 1 < commands.length) ), paramRcvRequest);

                     // Cleared so that a status without a preceding data phase neither advances
                     // the cursor nor processes stale data.
                     collecting = false;
                     break;
                  }

                  case paramRcvRequest:
                  {
                     ok = send(paramRcvPrepareMessage, paramSend, commandFlags);
                     break;
                  }

                  case paramSend:
                  {
                     collecting = true;


                     int len = 0;
                     int respCursor = 0;

                     // Total length is the header length field plus its header: a 2-byte field at
                     // offset 2 plus 4, or with EXTENDED a 4-byte field at offset 2 plus 6. A
                     // field value of 1000 gives 1004 or 1006 bytes.
                     if ( (commandFlags & COMMAND_FLAG_EXTENDED) == 0 )
                     {
                        len = (int) Util.byteArrayToNumber( readBuffer, 2, 2 );
                        len += 4;
                     }
                     else
                     {
                        len = (int) Util.byteArrayToNumber( readBuffer, 2, 4 );
                        len += 6;
                     }


                     if ( responseBuffer.length < len )
                     {
                        responseBuffer = new byte[len];
                        LogEntry.add(6132, "ReSize response buffer to " + len);
                     }

                     int respCur = 0;

                     // The first chunk, header included, is already in readBuffer. Further chunks
                     // are read without opcode checks because they are plain data.
                     while ( respCur < bytesRead )
                     {
                        responseBuffer[respCur] = readBuffer[respCur];
                        respCur++;
                     }

                     while ( respCur < len )
                     {
                        if ( !read(false))
                        {
                           // A failed continuation read ends the session. read has already set
                           // resultCode and the fail texts.
                           LogEntry.add(6627, "FAILED TO READ ADDITIONAL BYTES");
                           running2 = false;
                           break;
                        }
                        else
                        {
                           for ( int i = 0; i < bytesRead; i ++ )
                           {
                              responseBuffer[respCur++] = readBuffer[i];
                           }

                        }

                     }


                     ok = send(paramReceiveMessage, statusRcvRequest, commandFlags);
                     break;
                  }

                  case statusRcvRequest:
                  {
                     ok = send( statusRcvPrepareMessage, statusSend );
                     break;
                  }

                  case statusSend:
                  {
                     // Checked in order. Byte 1 equal to 0x40 is an interface error: RETRY |
                     // 0x100, and the loop ends after this message. Byte 6 equal to 0x70 takes the
                     // sense code from byte 8 and gives FAILED | 0x10 while the session goes on.
                     // Bytes 1, 3 and 4 equal to 0, 2 and 2 give FAILED | 0x80, asking for a sense
                     // fetch.
                     if ( readBuffer[1] == 0x40 )
                     {
                        byte errorInfo = readBuffer[4];

                        String typeStr;

                        switch ( errorInfo )
                        {

                           case 0x11:
                           {
                              typeStr = "Initiator Illegal";
                              break;
                           }

                           case 0x12:
                           {
                              typeStr = "Target Illegal";
                              break;
                           }

                           case 0x13:
                           {
                              typeStr = "LUN illegal";
                              break;
                           }

                           case 0x01:
                           {
                              typeStr = "Protocol Error";
                              break;
                           }

                           case 0x21:
                           {
                              typeStr = "Parameter Illegal";
                              break;
                           }

                           default:
                           {
                              typeStr = "Unknown";
                           }
                        }

                        running2 = false;

                        resultCode = RESULT_RETRY | STATUS_BIT_256;
                        failReason = typeStr;
                        failDetail = "SCP Send Failure [Interface Error]: " + typeStr;
                     }
                     else if ( readBuffer[6] == 0x70 )
                     {
                        byte  senseCode = readBuffer[8];
                        String typeStr = "";

                        switch ( senseCode )
                        {
                           // Sense code 0 still counts as a failure, but with an empty reason.
                           case 0:
                           {
                              break;
                           }

                           case 1:
                           {
                              typeStr = "Recovered Error";
                              break;
                           }

                           case 5:
                           {
                              typeStr = "Illegal Request";
                              break;
                           }

                           case 2:
                           {
                              typeStr = "Not Ready";
                              break;
                           }

                           case 6:
                           {
                              typeStr = "Unit Attention";
                              break;
                           }

                           case 4:
                           {
                              typeStr = "Hardware Error";
                              break;
                           }

                           default:
                           {
                              typeStr = "Unknown Sense( 0x" + Util.fmtHexValue(readBuffer[8], 2) + " )";
                           }

                        }

                        resultCode = RESULT_FAILED | STATUS_BIT_16;
                        failReason = typeStr;
                        failDetail = "SCP Send Failure: " + typeStr;

                     }
                     else if ( readBuffer[1] == 0x00 && readBuffer[3] == 02 && readBuffer[4] == 02 )
                     {
                        resultCode = RESULT_FAILED | STATUS_BIT_128;

                        failReason = "Sense Set";
                        failDetail = "Sense Codes Required";

                     }


                     // Only a status that followed a data phase delivers the buffer to its command
                     // and moves the cursor on.
                     if ( collecting )
                     {
                        command = commands[commandCursor++];
                        command.processRetrieved( responseBuffer, commandFlags );

                     }

                     // In LONG mode the device ends the session after each status. With no error
                     // recorded, the result is OK when every command is done, otherwise RETRY |
                     // 0x200 so the retry loop reconnects for the rest.
                     if ( (commandFlags & COMMAND_FLAG_LONG) != 0 )
                     {
                        running2 = false;
                        if ( resultCode == 0 )
                        {
                           resultCode = (commandCursor >= commands.length) ? RESULT_OK
                                                                           : RESULT_RETRY | STATUS_BIT_512;
                        }
                        break;
                     }


                     // With commands left the device should ask for the next CDB. Otherwise it
                     // should send svpQuit.
                     if ( commandCursor < commands.length )
                     {
                        ok = send( statusResponseMessage, CDBsendRequest);
                     }
                     else
                     {
                        ok = send( statusResponseMessage, svpQuit);
                     }

                     break;
                  }

                  default:
                  {
                     // Reached by an opcode that passed read's check but has no case here.
                     running2 = false;
                     LogEntry.add(6509, "BAD VALUE FROM DF - " + opcode);

                     failReason = "Protocol Error";
                     failDetail = "Unknown Response from DF - " + opcode;

                     resultCode = RESULT_RETRY | STATUS_BIT_256;
                     break;
                  }

               }

            }
            else
            {
               running2 = false;

            }
         }

         // Reached whenever the loop ends normally. The 0xf0 port status bits get 0x10 on failure;
         // collectPageCodes writes 0x20 after a successful batch.
         close();

      }
      else
      {
         LogEntry.add( 6530, "No Route to device at IP " + portName);

         port.setStatus( 0xf0, 0x10 );
         failReason = "No Route";
         failDetail = "Did Not Connect";

         return RESULT_FAILED | STATUS_BIT_64;
      }


      // A send failure wins over whatever resultCode holds, and it is reported from here as well
      // as by the callers.
      if ( !ok )
      {
         LogEntry.add( 6533, "Reporting Send Failure");
         reportResult( RESULT_FAILED, "Send Failure", "Transmit to Device failed");

			port.setStatus( 0xf0, 0x10 );

         return RESULT_RETRY | STATUS_BIT_32;
      }

      return resultCode;

   }




   /**
    * Does nothing unless debug bit 8 is on. Outgoing messages are logged by name unless debug bit
    * 1024 is also on. Everything else is a hex dump capped at the buffer length, and a negative
    * byte count prints no bytes.
    */
   private void logTraffic( byte[] buffer, int bytes, char mode )
   {
      if ( !Config.debug(8) )
      {
         return;
      }

      StringBuffer sb = new StringBuffer( bytes * 3 + 30);

      sb.append( mode );
      sb.append( ' ');

      if ( mode == '>' && !Config.debug(1024) )
      {
         switch ( buffer[0] )
         {

            case sendCDB:
            {
               sb.append("CDB Send CDB [0x" + Util.fmtHexValue(buffer[4], 2) + ']');
               break;
            }


            case paramRcvPrepare:
            {
               sb.append("Param Rx Prepare Response");
               break;
            }

            case paramReceive:
            {
               sb.append("Param Rx Response");
               break;
            }


            case utilityStartRequest:
            {
               sb.append("SVP Start Request");
               break;
            }

            case statusRcvPrepare:
            {
               sb.append("Status Rx Prepare Response");
               break;
            }

            case statusResponse:
            {
               sb.append("Status Rx Response");
               break;
            }

            default:
            {
               sb.append( Util.fmtHexValue(buffer[0], 2) );
               break;
            }

         }

         LogEntry.add( 420, sb.toString());

         return;

      }


      for ( int i = 0; i < bytes && i < buffer.length; i ++ )
      {
         sb.append(' ');
         sb.append(Util.fmtHexValue(buffer[i], 2));

      }

      LogEntry.add( 6420, sb.toString());

   }




   /**
    * Collects page codes 0x33, 48 and 0x3a, plus page code 0x3e for every model except 0x40. Model
    * 0x40 runs 3 commands, and all other models run 4. On success, date 8 is stamped (reportResult
    * reads it as the last successful poll), the port gets 0x20 in its 0xf0 bits, and the parsed
    * page code 0x33 is kept for processCollectedData.
    */
   private boolean collectPageCodes()
   {
      port = device.getPort(0);
      int pcNr = device.portSelect();
      char portLetter = pcNr == 1 ? 'A' : 'B';

      portName = port.getName();

      statusLine = device.getField(0) + '/' + device.getField(1) + '/' + portName
                   + " Port " + portLetter + " Status 0x" + Util.fmtHexValue(device.getStatus(), 8);


      if( threadId.isInterrupted() )
      {
         throw new MonitorThreadTerminateException( false );
      }

      int statusType = device.getStatus() & 0xff0;
      pageCode33 = null;

      LogEntry.add( 6104, "Check " + device.getModelText() + ": " + statusLine);

      int count = statusType != 0x40 ? 4 : 3;

      storageCommands = new DF_StorageCommand[ count ];
      DfscPageCode33 dfCommand33 = new DfscPageCode33( device, true);

      int commandNr = 0;

      storageCommands[commandNr++] = dfCommand33;
      storageCommands[commandNr++] = new DfscPageCodeXX( 48, device );
      storageCommands[commandNr++] = new DfscPageCodeXX( 0x3a, device );


      if ( count > 3 )
      {

         // Models 0xb0 and 0xc0 use their own page code 0x3e command. Others use the generic one
         // with an extra argument of 8.
         if ( statusType == 0xb0 || statusType == 0xc0 )
         {
            storageCommands[commandNr++] = new Dfsc700pc3e( device );
         }
         else
         {
            storageCommands[commandNr++] = new DfscPageCodeXX( 0x3e, 8, device);
         }

      }


      boolean isThere = (runCommandsWithRetry( storageCommands ) & RESULT_MASK) == RESULT_OK;

      if ( isThere )
      {
         device.setDate(8);
         port.setStatus(0xf0, 0x20);

         pageCode33 = dfCommand33.getPageCode33();
      }
      else
      {
         port.setStatus(0xf0, 0x10);
      }

      return isThere;

   }





   /**
    * Reloads only after the configuration changes. A missing DFport falls back to 2000, while a
    * missing NotifyCommError keeps its current value.
    */
   private void refreshConfig()
   {
      if ( !Config.changedSince( lastConfigRead ))
      {
         return;
      }

      lastConfigRead = new Date();

      notifyCommError = Config.getPString("NotifyCommError", notifyCommError);
      dfPort = Config.getPint("DFport", 2000);

   }




   /**
    * Clears SESSION_FLAG_ILLEGAL so each poll starts without the illegal-request workaround.
    * Probing runs only when hasKnownType is false, trying port A before port B. If collecting
    * fails and status bit 0x40000 is set, it switches port and collects once more. The last four
    * steps run on every path.
    */
   public void pollOverview( Device changedDevice )
   {
      boolean ok = false;

      this.device = (DeviceDF) changedDevice;

      refreshConfig();

      sessionFlags = sessionFlags & ~SESSION_FLAG_ILLEGAL;


      if ( ok = hasKnownType() || probePortAllowingIllegal( 'A' ) || probePortAllowingIllegal( 'B' ) )
      {
         pageCode48 = device.getPageCodeXX(48);

         // Copied element by element, so later changes to the array from getPageCodeXX(48) leave
         // the snapshot untouched.
         previousPageCode48 = new byte[pageCode48.length];
         for ( int i = 0; i < previousPageCode48.length; i ++ )
         {
            previousPageCode48[i] = pageCode48[i];
         }

         if ( !(ok = collectPageCodes()) && (device.getStatus() & 0x40000) != 0)
         {
            device.switchPort();
            ok = collectPageCodes();
         }

      }

      if ( ok )
      {
         processCollectedData();
      }
      else
      {
         reportResult( RESULT_FAILED, failReason, failDetail);
      }

      device.setDate(7);
      device.switchPort();
      device.reWriteAll();

      watchDog = (new Date()).getTime();

   }




   /**
    * Makes one read of up to readBuffer.length bytes. Timeouts, end of stream and I/O errors all
    * return false with resultCode FAILED | 0x10. An InterruptedIOException whose message lacks
    * "timed" and "out" ends the thread. With validate set, an unexpected opcode gives FAILED |
    * 0x100.
    */
   boolean read( boolean validate )
   {
      try
      {
         bytesRead = input.read(readBuffer);

         logTraffic( readBuffer, bytesRead, '<' );
      }
      catch (SocketTimeoutException ste)
      {

         LogEntry.add(6500, "Read Timed Out (2)");
         failReason = "Read Failure";
         failDetail = "Read Timed Out";
         resultCode = RESULT_FAILED | STATUS_BIT_16;

         return false;
     }
     catch ( InterruptedIOException iiio )
     {
         String temp = iiio.getMessage();

         if ( temp.indexOf("timed") >= 0 && temp.indexOf("out") >= 0 )
         {
            LogEntry.add(6500, "Read Timed Out");
            failReason = "Read Failure";
            failDetail = "Read Timed Out";
            resultCode = RESULT_FAILED | STATUS_BIT_16;

            return false;
         }
         else
         {
            throw new MonitorThreadTerminateException(true);
         }
      }
      catch ( IOException ioe )
      {
         LogEntry.add(6615, "FAILED TO READ SOCKET: " + ioe);
         bytesRead = -1;
      }

      if ( bytesRead < 1 )
      {
         LogEntry.add( 6208, "No more Data " + Util.fmtHexValue(lastSentOpcode, 2));

         failReason = "Read Failure";
         failDetail = "Device Terminated Connection";
         resultCode = RESULT_FAILED | STATUS_BIT_16;

         return false;
      }

      if ( !validate )
      {
         return true;
      }

      byte responseCode = readBuffer[0];

      if ( responseCode != expectedResponse && responseCode != alternateExpectedResponse )
      {
         LogEntry.add(6513, "Different response(0x" + Util.fmtHexValue(responseCode, 2)
                        + ") to expected(0x" + Util.fmtHexValue(expectedResponse, 2) + ")");

         failReason = "Protocol Error";
         failDetail = "Unexpected Response";

         resultCode = RESULT_FAILED | STATUS_BIT_256;

         return false;
      }

      return true;

   }




   /**
    * Updates device and port status, then may raise a report. Every outcome except plain
    * RESULT_FAILED writes the result into the status low nibble and field 4, and clears port bit
    * 0x100. A failure sets bit 0x100 before reporting, so only one report goes out per run of
    * failures. RESULT_OK and RESULT_RETRY return without reporting, while RESULT_FAILED |
    * RESULT_RETRY reports as RESULT_RETRY.
    */
   private void reportResult( int result, String reason, String alarmSrc )
   {
      DevicePort port = device.getPort(-1);
      int type = device.getModel();

      LogEntry.add( 6423, "Report (" + result + ") - " + reason);

      // When this.port is unset, it falls back to the port from getPort(-1), then port 1, then
      // port 2. Taking the getPort(-1) port nulls the local copy, and if all three are null the
      // method returns without doing anything.
      if ( this.port == null )
      {
         if ( port != null )
         {
            this.port = port;
            port = null;

            LogEntry.add( 6100, "Report: swap ports");
         }
         else
         {
            this.port = device.getPort(1);

            if ( this.port != null )
            {
               LogEntry.add( 6100, "Report: Use Port 'A'");
            }
            else
            {
               this.port = device.getPort(2);

               if ( this.port == null )
               {
                  LogEntry.add( 6100, "Report: could not resolve port");
                  return;
               }
               else
               {
                  LogEntry.add( 6100, "Report: Use Port 'B'");
               }

            }

         }
      }


      if ( result != RESULT_OK )
      {
         if ( alarmSrc != null )
         {
            device.setField(5, alarmSrc);
         }
         else
         {
            device.setField(5, "");
         }
      }

      if ( result != RESULT_FAILED )
      {
         device.setStatus( 0x0f, result);
         device.setField(4, reason);

         this.port.setStatus( 0x100, 0);
      }

      switch ( result )
      {
         case RESULT_FAILED:
         {
            long nowInMillis = (new Date()).getTime();

            // suppress the report while the last successful poll is recent
            if ( (nowInMillis - device.getDate(8).getTime())
                    < PollControl.commsFailureDelay * 1000L )
            {
               LogEntry.add(6144, "Report cancelled as last-successful(" + ((new Date()).getTime() - device.getDate(8).getTime()) / 1000L +
                              ") < CommsFailureDelay (" + PollControl.commsFailureDelay + ')');

                 reason += "(NoReport)";
            }

            this.port.setStatus( 0xf0, 0x10 );

            // The device status and reason change only when the port from getPort(-1) is absent or
            // lacks status bit 0x20.
            if ( port == null || port != null && (port.getStatus() & 0x20) == 0 )
            {
	    	      device.setStatus( 0x000f, result);
               device.setField(4, reason);

               if ( alarmSrc != null )
               {
                  device.setField(5, alarmSrc );
               }
            }

            if ( notifyCommError.equalsIgnoreCase("no") )
            {
               return;
            }

            if ( reason.endsWith("(NoReport)") )
            {
               return;
            }

            if ( (this.port.getStatus() & 0x100) != 0 )
            {
               return;
            }

            this.port.setStatus( 0, 0x100 );

            break;
         }

         case RESULT_OK:
         {
            // An "Okay" result while the getPort(-1) port's 0xf0 bits are not 0x20 shows "Single
            // Port" in field 4.
            if (  port != null && ((port.getStatus() & 0xf0) != 0x20) && "Okay".equalsIgnoreCase( reason ))
            {
               device.setField(4, "Single Port");
            }

            return;
         }

         case RESULT_OK | RESULT_FAILED:
         {
            return;
         }

         case RESULT_RETRY:
         {
            return;
         }

         case RESULT_FAILED | RESULT_RETRY:
         {
            result = RESULT_RETRY;

            device.setStatus( 0x000f, result);

            break;
         }

         default:
         {
            break;
         }

      }


      // CallHomeControl decides from the throttle list whether a new report is allowed. Accepted
      // entries are added to the list, so they count against later reports.
      List throttleList = device.getThrottle();
      CallHomeControl chc = new CallHomeControl( result != RESULT_FAILED );

      if ( !chc.isAllowed( throttleList ))
      {
         LogEntry.add(6118, "Call Home Throttled ! " + device.getField(-2));

         return;
      }

      throttleList.add(chc);


      try
      {

         // The 'I' report is skipped only for a communication failure when NotifyCommError is
         // "local". The email is sent in every case.
         if ( result != RESULT_FAILED || !notifyCommError.equalsIgnoreCase("local") )
         {
            device.produceReport('I');
            device.setDate(11);
         }

         EmailUser emailUser = new EmailUser(device);
         emailUser.report();


         // Only a retry-type result gathers a simple trace, and only when AutoSimpleTrace is
         // "yes". Models 0x90 and 0xa0 run it in this thread, while 0xB0 and 0xC0 start a fetch.
         if ( result == RESULT_RETRY )
         {
            String autoCollect = Config.getPString("AutoSimpleTrace", "yes");

            if ( autoCollect.equalsIgnoreCase("yes"))
            {
               switch ( type )
               {

                  case 0x90:
                  case 0xa0:
                  {
                     CGI_DFSimpleTrace simpleTrace = new CGI_DFSimpleTrace( new StringBuffer(), device );
                     simpleTrace.setIncident(true);
                     simpleTrace.process();

                     break;
                  }

                  case 0xB0:
                  case 0xC0:
                  {
                     device.startFetch("SIMPLETRACE");
                     break;
                  }


               }

            }

         }

      }
      catch ( Exception e )
      {
         // Interruption exceptions, matched by class name, end the thread. Any other exception is
         // logged and the poll goes on.
         String temp = e.getClass().getName();
         if ( "java.io.InterruptedIOException".equals(temp)  || "java.lang.InterruptedException".equals(temp))
         {
            throw new MonitorThreadTerminateException(true);
         }

         LogEntry.add(6619, "FAILED TO WRITE REPORT FILE - " + e);

      }


   }




   /**
    * With SENSE or WIDE set, the CDB is copied into a zero-filled array of 4 + 16 and/or + 32
    * bytes, and byte 3 holds the length minus 4. SENSE alone gives 20 bytes with byte 3 = 16, and
    * both give 52 bytes with byte 3 = 48. The continuation bit is bit 0 of byte 13, or of byte 19
    * with SENSE.
    */
   private byte[] buildCdb(DF_StorageCommand command, boolean moreCommands)
   {
      byte[] buffer = command.getCDB();

      int len = 4;

      if ( (commandFlags & COMMAND_FLAG_SENSE) != 0 )
      {
         len += 16;
      }
      if ( (commandFlags & COMMAND_FLAG_WIDE) != 0 )
      {
         len += 32;
      }

      if ( len > 4 )
      {
         byte[] temp = new byte[len];
         for ( int i = 0; i < temp.length; i ++ )
         {
            temp[i] = i < buffer.length ? buffer[i] : 0;
         }

         temp[3] = (byte) (len - 4);

         buffer = temp;
      }

      // flag that further commands follow in this session
      if ( moreCommands )
      {
         int index = 13;
         if ( (commandFlags & COMMAND_FLAG_SENSE ) != 0 )
         {
            index += 6;
         }

         buffer[index] |= 1;
      }

      return buffer;

   }




   /**
    * Records the expected reply before writing so the next read(true) can check it. An
    * InterruptedIOException ends the thread, while other write errors return false. lastSentOpcode
    * changes only after a successful write.
    */
   boolean send( byte[] buffer, byte expectedResponse_arg )
   {
      this.expectedResponse = expectedResponse_arg;

      try
      {

         logTraffic(buffer, buffer.length, '>');

         output.write(buffer);
         lastSentOpcode = buffer[0];
      }
      catch ( InterruptedIOException iiio )
      {
         throw new MonitorThreadTerminateException( true );
      }
      catch ( IOException ioe )
      {
         LogEntry.add( 6721, "FAILED TO WRITE BUFFER - " + ioe);
         return false;
      }

      return true;

   }




   boolean send( byte[] buffer, byte expectedResponse_arg, byte commandFlags_arg )
   {
      // Pads the request according to the flag bits passed in, then sends it as usual.
      buffer = padRequest( buffer, commandFlags_arg);

      return send( buffer, expectedResponse_arg );
   }




   private void validateResponseSize( byte[] data )
   {
      if ( data.length < 1900 )
      {
         return;
      }

      if ( data.length < 4000 )
      {
         return;
      }

   }




   /**
    * True only when field 15 holds a type and the model bits in 0xff0 are nonzero. pollOverview
    * then skips port probing.
    */
   private boolean hasKnownType()
   {
      return !device.getField(15).equals( "*unknown") && (device.getStatus() & 0xff0) != 0;

   }

}
