package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

//******************************************************************************
//  CLASS:
//      DialHome
//
//  DESCRIPTION:
//      This class handles the dial-up connection to Hi-Track.
//
//      Received data arrives through serial port events and is stored in a
//      receive buffer, so that the calling thread can pick up the responses to
//      commands (e.g. Modem Commands) and protocol messages.
//
//******************************************************************************

final class DialHome extends CallHomeAgent implements SerialPortEventListener
{
    static final int    cId            = 22000;

                                           /// Constants
    static final int    recvBufferSize = 4096;         // Size of receive buffer

                                           /// Message parsing states
    static final int    stateDiscard        = -1;
    static final int    stateCharCheckEcho  = 100;    // Check for echo of sent text
    static final int    stateCharReadCheckCR= 101;    // Read text until CR (aka 0x0D)
    static final int    stateCharReadCheckLF= 102;    // Post text message when LF (aka 0x0A) is read

    static final int    stateBinaryInput    = 200;    // Binary input stream state

    static final String myType              = "DialUp";

    //*************************************************************************
    //  Call type constants
    //*************************************************************************
    static final byte   CALLTYPE_INCIDENT  = (byte) 0x9B;
    static final byte   CALLTYPE_PERIODIC  = (byte) 0x9A;

    //*************************************************************************
    //  Fields
    //*************************************************************************
    private String          phoneNumber;            // Phone Number to Dial
    private String          comPort;                // Local Comm Port

    private String          initString;             // Modem Initialisation Command
    private String          termString;             // Call Termination command


    private String          sendText;               // Buffer used to send a text string


    private SerialPort      port;                   // The Serial Port
    private OutputStream    writer;                 // Port Output Stream
    private InputStream     reader;                 // Port Input Stream

    private Thread          thread;                 // The Comms thread
    private Date            startTime;

    private Object          receiveLock;            // Lock object for the receive buffer

    private Object          sendLock;

    /**
     * For text the state runs echo check, then CR, then LF, then discard; after CONNECT it stays
     * binary.
     */
    private int             state;                  // Receive handling state
    private int             echoIndex;              // Index into echo check string
    private int             writeIndex;             // Index in recvBuffer for next write
    private int             readIndex;              // Index in recvBuffer for next read
    private int             recvCount;              // Number of unread chars in buffer

    private int             speed;                  // Comms Speed (bits per second)

    private int             spare;
    /**
     * Set to -1 once serialEvent has posted, so there is one notify per request.
     */
    private int             waitCount;              // Number of bytes receiveBytes() waits for
    /**
     * Reset at each message start and before each reply.
     */
    private byte            checksum;               // XOR checksum of the bytes sent and received

    private byte[]          recvBuffer;             // Receive buffer used between threads

    private long            deadline;               // Receive Timeout time in mSecs

    private boolean         configured;             // true if the DialHome object is successfully configured; false otherwise


    //*************************************************************************
    //  Name: DialHome()
    //
    //  Description:
    //      This reads a config file to get the defaults...
    //
    //*************************************************************************
    DialHome()
    {
        //*************************************************************************
        //  Get Configuration
        //*************************************************************************
        try {


            phoneNumber = Config.getDefault("DialUpNumber");

            Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
            // Overwritten below by the first serial port found, so this value is used only when no
            // serial port is listed.
            comPort = Config.getDefault("DialUpComPort");

            //*************************************************************************
            //  Search the list of available Comms Ports, look for the first "Serial"
            //  port and assume that's OK!!
            //*************************************************************************
            while (portList.hasMoreElements())
            {
                CommPortIdentifier thisPortId = (CommPortIdentifier) portList.nextElement();
                if (thisPortId.getPortType() == CommPortIdentifier.PORT_SERIAL)
                {
                    comPort = thisPortId.getName();
                    break;
                }
            }

            //*************************************************************************
            //  Pick up various other comms-related config
            //*************************************************************************
            speed           = Integer.parseInt(Config.getDefault("DialUpSpeed"));

            initString      = Config.getDefault("DialUpInit");

            termString      = Config.getDefault("DialUpTerm");

            enabled         = Config.getDefault("CallHomeEnabled").equalsIgnoreCase("yes");

            initBuffers();

            // Reached only if every setting was read. On failure configured stays false and the
            // buffers are never created.
            configured      = true;

            return;

        }
        catch (DF_Exception e1)
        {
            //*************************************************************************
            //  General Failure
            //*************************************************************************
            LogEntry.add(22601, "FAILED TO CONFIGURE - " + e1);
            return;
        }
    }


    //*************************************************************************
    //  Name: DialHome(String dialUp)
    //
    //  Description:
    //      Construct a Dial Up Connection descriptor
    //
    //*************************************************************************
    DialHome(String dialUp)
      {
        String thisError;

        phoneNumber = dialUp;

        // Read the config files

        try {
            comPort =  Config.getPString("DialUpComPort");
            speed = Config.getPint("DialUpSpeed");
            initString = Config.getPString("DialUpInit");
            termString  = Config.getPString("DialUpTerm");
            enabled = Config.getPString("CallHomeEnabled").equalsIgnoreCase("yes");

            initBuffers();

            // As in the other constructor, a configuration failure leaves configured false and the
            // buffers uncreated.
            configured      = true;
            return;
        }
        catch (DF_Exception e) {
            thisError = "FAILED TO CONFIGURE -" + e;
        	LogEntry.add(22701, thisError);
            return;
        }
    }

    //*************************************************************************
    //  Name: initBuffers()
    //
    //  Description:
    //      Initialise and reset buffers/pointers etc...
    //
    //*************************************************************************
    private void initBuffers()
    {
        // Ring buffer rule: recvCount bytes are unread, starting at readIndex, and writeIndex is
        // the next free slot. All three change only under receiveLock.
        recvBuffer  = new byte[recvBufferSize];
        receiveLock = new Object();
        sendLock    = new Object();
        writeIndex  = 0;
        readIndex   = 0;
        recvCount   = 0;
        // Incoming bytes are dropped until sendCommand or openPort changes the state.
        state       = stateDiscard;
    }


    //****************************************************************************
    //  Name: bytesToInt
    //
    //  Description:
    //      convert bytes to an integer
    //
    //  Parameters:
    //      byte[] thisArray    byte array to convert
    //      int thisOffset      start character
    //      int thisLength      number of chars to convert
    //
    //  Returns:
    //      int
    //
    //*****************************************************************************
    private int bytesToInt(byte[] thisArray, int thisOffset, int thisLength)
    {
        // Reads thisLength bytes as an unsigned number, most significant first: 0x01 0x2C gives 1
        // * 256 + 44 = 300. Four bytes with the top bit set give a negative int.
        int     thisValue = 0;

        for (int arrayIndex = 0; arrayIndex < thisLength; arrayIndex++)
        {
            int thisByte = thisArray[thisOffset+arrayIndex];

            //*************************************************************************
            //  Convert negative value to 0-255 range
            //*************************************************************************
            if (thisByte < 0)
            {
                // Java bytes are signed, so 0xFF reads as -1 and becomes 255.
                thisByte += 256;
            }
            thisValue = (thisValue * 256) + thisByte;
        }
        return(thisValue);
    }


    //*************************************************************************
    //  Name: checkConfig()
    //
    //  Description:
    //      Apply configuration changes from the request
    //
    //  Parameters:
    //      HTTPService client      The Servlet service connection
    //
    //  Returns:
    //      DtaConfigReturn object with status
    //
    //*************************************************************************
    DtaConfigReturn checkConfig(HTTPService client)
    {
        String  cfgValue;
        int     intValue;
        boolean hasChanged = false;

        //*************************************************************************
        //  Strip out key settings
        //*************************************************************************
        cfgValue = client.getParam("cfg_duphone");
        // A missing parameter leaves the setting unchanged; only a differing value counts as a
        // change.
        if (cfgValue != null)
            if (!phoneNumber.equals(cfgValue))
            {
                phoneNumber = cfgValue;
                hasChanged  = true;
            }


        cfgValue = client.getParam("cfg_duport");
        if (cfgValue != null)
            if (!comPort.equals(cfgValue))
            {
                comPort = cfgValue;
                hasChanged  = true;
            }

        cfgValue = client.getParam("cfg_duspeed");
        if (cfgValue != null)
        {
            try {
                // A non-numeric speed keeps the current one.
                intValue = Integer.parseInt(cfgValue);
            }
            catch (Exception e) {intValue = speed;}

            if (intValue != speed)
            {
                speed   = intValue;
                hasChanged = true;
            }
        }

        cfgValue = client.getParam("cfg_duMinit");
        if (cfgValue != null)
            if (!initString.equals(cfgValue))
            {
                initString = cfgValue;
                hasChanged  = true;
            }

        cfgValue = client.getParam("cfg_duCterm");
        if (cfgValue != null)
            if (!termString.equals(cfgValue))
            {
                termString = cfgValue;
                hasChanged  = true;
            }


        // The base class settings are applied in the same request, and a change there also sets
        // hasChanged.
        DtaConfigReturn superRetval = super.checkConfig(client);

        if (superRetval.hasChanged)
        {
            hasChanged = true;
        }

        return new DtaConfigReturn(hasChanged);
    }


    //*****************************************************************************
    //  Name: connect
    //
    //  DESCRIPTION:
    //      override base method; not used for this agent.
    //
    //  PARAMETERS: none
    //
    //  RETURNS: true
    //
    //*****************************************************************************
    boolean connect()
    {
        // Dialling happens in openPort, called from sendFiles.
        return(true);
    }


    //****************************************************************************
    //  Name: getDestination
    //
    //  Description:    Get the destination (port and phone number), encoded
    //
    //  Parameters:     none
    //
    //  Returns:        String
    //
    //****************************************************************************
    String getDestination() {
        // Port and number are joined with ':' before encoding, e.g. "COM1:<number>".
        return(HTTPService.encode(comPort + ':' + phoneNumber));
    }

    //****************************************************************************
    //  Name: getDetailConfig
    //
    //  Description:
    //      Append the HTML for the detail configuration of this agent.
    //
    //  Parameters:
    //      StringBuffer buf        string for HTML code
    //
    //  Returns:
    //      void
    //
    //****************************************************************************
    void getDetailConfig(StringBuffer buf)
    {
        Enumeration<?>  portList;
        CommPortIdentifier thisPortId;
        String             portName;
        int i;
        //*********************************************************************
        //  For serial ports we need a valid port ID
        //*********************************************************************
        portList    = CommPortIdentifier.getPortIdentifiers();
        portName    = null;
        thisPortId  = null;
        int[] validSpeeds = { 115200,
                              57600,
                              38400,
                              28800,
                              19200,
                               9600,
                               2400
                             };

        buf.append("<p>Detail configuration for the Dial-Up Agent selected in list above.</p>");
        buf.append("<p><table>\n");

        //*********************************************************************
        //  Dial-up Phone Number configuration
        //*********************************************************************
        buf.append("<tr> <th>Hi-Track Phone Number:</th>");
        buf.append("<td><input type=\"text\" name=\"cfg_duphone\" value=\"");
        buf.append(HTTPService.encode(phoneNumber));
        buf.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");

        //*********************************************************************
        //  Local Comms port to use
        //*********************************************************************
        buf.append("<tr> <th>Local Comms Port</th>");
        buf.append("<td><select name=\"cfg_duport\">");
        // thisPortId is never set inside this loop, so every serial port is listed.
        while (portList.hasMoreElements() && thisPortId == null)
        {
            CommPortIdentifier nextPortId = (CommPortIdentifier) portList.nextElement();

            //*********************************************************************
            //   Serial Ports only, etc.
            //*********************************************************************
            if (nextPortId.getPortType() != CommPortIdentifier.PORT_SERIAL)
                continue;

            //*********************************************************************
            //   Get the port name so that we can match to the configured value
            //*********************************************************************
            portName = nextPortId.getName();

            buf.append("<option value=\"" + portName);
            // Exact-case match here, while openPort matches ignoring case.
            if (portName.equals(comPort))
                buf.append("\" selected>");
            else
                buf.append("\">");
            buf.append(portName + "</option>");

        }
        buf.append("</select></td></tr>\n");

        //*********************************************************************
        //  Comms Speed
        //*********************************************************************
        buf.append("<tr> <th>DTE-DCE Baud Rate</th>");
        buf.append("<td><select name=\"cfg_duspeed\">");

        for (i=0; i<validSpeeds.length; i++)
        {
            buf.append("<option value=\"" + validSpeeds[i]);

            // If the current speed is not in validSpeeds, nothing is selected and the browser
            // shows the first option, 115200.
            if (speed == validSpeeds[i])
                buf.append("\" selected>");
            else
                buf.append("\">");
            buf.append(String.valueOf(validSpeeds[i]) + "</option>");
        }

        buf.append("</select></td></tr>\n");

        //*********************************************************************
        //  Modem Initialisation
        //*********************************************************************
        buf.append("<tr> <th>Modem Initialisation</th>");
        buf.append("<td><input type=\"text\" name=\"cfg_duMinit\" value=\"");
        buf.append(HTTPService.encode(initString));
        buf.append("\" size=\"40\" maxLength=\"60\"></input></td></tr>\n");

        //*********************************************************************
        //  Call Termination
        //*********************************************************************
        buf.append("<tr> <th>Call Termination</th>");
        buf.append("<td><input type=\"text\" name=\"cfg_duCterm\" value=\"");
        buf.append(HTTPService.encode(termString));
        buf.append("\" size=\"40\" maxLength=\"60\"></input></td></tr>\n");

        super.getDetailConfig(buf);
    }



    //*************************************************************************
    //  Name: fileFor
    //
    //  Description:
    //      Return the report file named by the field of the given offset and
    //      length in the buffer. Surrounding whitespace and control characters
    //      are trimmed from the name.
    //
    //*************************************************************************
    private File fileFor(byte[] thisBuffer, int thisOffset, int thisLength)
    {
        String  thisName;

        thisName = new String(thisBuffer, thisOffset, thisLength);
        // trim removes all characters up to space, including NUL padding in the fixed-width name
        // field.
        thisName = thisName.trim();

        // Only the last path component of the requested name is kept, e.g. "logs/report.txt"
        // becomes "report.txt" where '/' is the separator.
        return(new File(directoryName + File.separatorChar + new File(thisName).getName()));
    }

    long getSpeed() {return((long) speed);}

    String getTarget() {return(phoneNumber);}

    //****************************************************************************
    //  Name: getType
    //
    //  Description:    Return the logical "type" of this agent
    //
    //  Parameters:     none
    //
    //  Returns:        "DialUp"
    //
    //****************************************************************************
    String getType() {return(myType);}


    //*************************************************************************
    //  Name: openPort
    //
    //  Description:
    //      Open the port as defined by comPort..., and then dial Hi-Track.
    //
    //  Returns:
    //      true if successful; false if failed
    //
    //*************************************************************************
    private boolean openPort()
    {
        Enumeration<?>          portList;
        CommPortIdentifier      thisPortId;
        CommPortIdentifier      useThisPort;
        String                  portName;

        //*********************************************************************
        //  Get the comms port ID
        //*********************************************************************
        portList    = CommPortIdentifier.getPortIdentifiers();

        portName    = null;

        thisPortId  = null;
        useThisPort = null;

        if (Config.debug(2))
            LogEntry.add(22406, "DialUp Starting:" + comPort + ", Number: " + phoneNumber);

        //*********************************************************************
        //   Check for null...
        //*********************************************************************
        if (portList == null)
        {
            LogEntry.add(22607, " *** NO PORTS AVAILABLE ON THIS SYSTEM!");
            return(false);
        }

        //*********************************************************************
        //  Look for the port
        //*********************************************************************
        while (portList.hasMoreElements() && useThisPort == null)
        {
            thisPortId = (CommPortIdentifier) portList.nextElement();

            //*********************************************************************
            //   Serial Ports only, etc.
            //*********************************************************************
            if (thisPortId.getPortType() != CommPortIdentifier.PORT_SERIAL)
                continue;

            //*********************************************************************
            //   Get the port name so that we can match to the configured value
            //*********************************************************************
            portName = thisPortId.getName();

            if (Config.debug(2))
                LogEntry.add(22408, "Check Port: " + portName);

            // Matched against the configured name ignoring case; the first matching serial port is
            // used.
            if (portName.equalsIgnoreCase(comPort))
            {
                useThisPort = thisPortId;
            }
        }

        if (useThisPort == null)
        {
            LogEntry.add(22609, "NO PORTS MATCH " + comPort);
            addLogEntry("DIAL FAILED", "No Ports Match", null);
            return(false);
        }

        //*********************************************************************
        //  Open and dial
        //*********************************************************************
        try
        {
            // Waits up to 2000 ms for the port if another application owns it.
            port        = (SerialPort) useThisPort.open("HitDFmon", 2000);
            writer      = port.getOutputStream();
            reader      = port.getInputStream();

            // The listener must be in place before the first command, because every response
            // arrives through serialEvent.
            port.addEventListener((SerialPortEventListener) this);
            port.notifyOnDataAvailable(true);

            //*********************************************************************
            //  Set Port config
            //*********************************************************************
            port.setSerialPortParams(speed, 8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

            // The response to the init string is not checked.
            sendCommand(initString);

            //***********************************************************************
            //  Send the dial string, and keep waiting while RING is reported
            //***********************************************************************
            boolean done = false;
            // The configured number is sent as the whole command, with CR LF added, so any modem
            // dial prefix must be part of it.
            String ditString = phoneNumber;
            String thisRetval;

            // RING is tested before CONNECT, so a response containing both keeps waiting. A
            // timeout reply fails the dial.
            while (!done)
            {
                //******************************************************************
                //  Send the dial string
                //******************************************************************
                thisRetval = sendCommand(ditString);

                //******************************************************************
                //  Subsequent entries send nothing and only wait for a response
                //******************************************************************
                ditString = "";

                //******************************************************************
                //  Got RING, so wait again
                //******************************************************************
                if (thisRetval.indexOf("RING") >= 0)
                    continue;

                //******************************************************************
                //  Got connect - yes!
                //******************************************************************
                if (thisRetval.indexOf("CONNECT") >= 0)
                    break;

                //******************************************************************
                //  Anything else - fail
                //******************************************************************
                port.close();

                LogEntry.add(22510, "Failed to Connect: " + thisRetval);
                addLogEntry("DIAL FAILED", "Failed to Connect: " + thisRetval, null);
                return(false);
            }
        }
        catch (Exception e)
        {
            //************************************************************************
            //  Wait for Response Interrupted
            //************************************************************************
            String      exceptionName;

            exceptionName = e.getClass().getName();

            // Only these exact classes end the monitor thread; any other exception closes the port
            // and fails the dial.
            if ("java.io.InterruptedIOException".equals(exceptionName) ||
                "java.lang.InterruptedException".equals(exceptionName))
            {
                throw(new MonitorThreadTerminateException(true));
            }
            LogEntry.add(22611, "FAILED TO OPEN: " + e);
            if (port != null)
                port.close();
            addLogEntry("DIAL FAILED", "Failed to Open Port", null);
            return(false);
        }

        // Switches to binary only after CONNECT. Bytes arriving before this are discarded, because
        // the CONNECT line left the receiver in stateDiscard.
        state = stateBinaryInput;

        // Bytes arriving during this pause are kept in the buffer for transferData.
        Util.sleep(2500);

        addLogEntry("Dial Successful", "Connected to Hi-Track", null);

        //*********************************************************************
        //  Successfully dialed
        //*********************************************************************
        return(true);
    }


    //*************************************************************************
    //  Name: disconnect
    //
    //  Description:
    //      Disconnect from Hi-Track
    //
    //  Returns:
    //      true
    //
    //*************************************************************************
    private boolean disconnect()
    {
        LogEntry.add(22134, "Disconnecting");
        try {
            // Pauses 2 s before and after the termination string. ATH0 then goes through
            // sendCommand, which can wait up to 2 minutes for a reply line.
            Thread.sleep(2000);
            sendBytes("Disconnect", termString.getBytes(), termString.length());
            Thread.sleep(2000);
            sendCommand("ATH0");

            // If one close throws, the later closes are skipped and the failure is only logged.
            writer.close();
            reader.close();
            port.close();
        } catch (InterruptedException e) {
            throw new MonitorThreadTerminateException(true);
        }

        catch (IOException e) {
        	LogEntry.add(22636, "FAILED TO CLOSE PORT STREAM: " + e.getMessage());
        }

        //*************************************************************************
        //  Add report to log
        //*************************************************************************
        addLogEntry("Disconnected", "Disconnect from Hi-Track", null);

        return(true);
    }


    //*****************************************************************************
    //  Name: logBytes
    //
    //  DESCRIPTION:
    //      Log bytes - only if comms debugging is enabled.
    //
    //  PARAMETERS:
    //      byte[] buffer       the buffer of bytes to be logged
    //      int    length       the number of bytes to log
    //      char   mode         mode character to log as part of message
    //      String message      status message
    //
    //*****************************************************************************
    private void logBytes(byte[] buffer, int length, char mode, String message)
    {

        if (!Config.debug(2))
            return;

        StringBuffer thisMessage = new StringBuffer((length * 3) + 30);

        //*************************************************************************
        //  Construct a message line
        //*************************************************************************
        thisMessage.append(mode);
        thisMessage.append(' ');

        thisMessage.append(message);
        thisMessage.append(": ");

        // Never reads past the end of buffer, even when length is larger.
        for (int i = 0; (i < length) && (i < buffer.length); i++)
        {
            thisMessage.append(' ');

            thisMessage.append(Util.fmtHexValue(buffer[i], 2));
        }

        LogEntry.add(22412, thisMessage.toString());

        return;

    }


    //*****************************************************************************
    //  Name: receiveBytes
    //
    //  DESCRIPTION:
    //      Receive a number of bytes from the serial port stream. The number of
    //      bytes to receive must be known.
    //
    //      The routine checks the deadline for the reception. If it has not yet
    //      been reached, the thread is put to sleep until the deadline is reached
    //      or it receives the required number of bytes.
    //
    //      The bytes received are logged in the log file (only if comms logging is
    //      enabled).
    //
    //  PARAMETERS:
    //      String message      message to be added to total message of logged line
    //      byte[] buffer       the buffer receiving the bytes
    //      int    length       the number of bytes to receive
    //
    //  RETURNS:
    //      true if all bytes were received; false on timeout
    //
    //*****************************************************************************
    private boolean receiveBytes(String message, byte[] buffer, int length)
    {
        int     receiveCount = 0;
        long    waitTime;
        Date    now = new Date();

        //*************************************************************************
        //  Calculate wait time before timeout
        //*************************************************************************
        waitTime = deadline - now.getTime();

        // deadline must be set before calling; once it has passed, nothing is taken from the
        // buffer.
        if (waitTime < 0)
        {
            LogEntry.add(22515, "Timeout! " + message);
            return(false);
        }

        //*************************************************************************
        //  Optional output - waiting message
        //*************************************************************************
        if (Config.debug(2))
            LogEntry.add(22413, "Waiting for " + waitTime / 1000 + " seconds; recvCount = " + recvCount);


        //*************************************************************************
        //  Wait for requested input to be received
        //*************************************************************************
        try
        {
            synchronized (receiveLock)
            {
                // Tells serialEvent how many buffered bytes should trigger the notify.
                waitCount = length;

                if (recvCount < length)
                {
                    // Waits only once. Whatever wakes the thread, it then drains what is buffered,
                    // and a short count is treated as a timeout.
                    receiveLock.wait(waitTime);
                }

                //*************************************************************************
                //  Empty receive buffer of bytes coming from serial port
                //*************************************************************************
                while ( (receiveCount < length) && (recvCount > 0))
                {
                    byte thisByte = recvBuffer[readIndex++];

                    if (readIndex >= recvBufferSize)
                    {
                        readIndex = 0;
                    }
                    recvCount--;
                    buffer[receiveCount++] = thisByte;

                    // Every byte taken here joins the running XOR used for the CRC check.
                    checksum ^= thisByte;
                }
            }
        }
        catch (InterruptedException e)
        {
            LogEntry.add(22614, "INTERRUPT EXCEPTION - " + e);
            throw new MonitorThreadTerminateException(true);
        }

        //*************************************************************************
        //  Need to check if timeout occurred, and log bytes
        //*************************************************************************
        if (receiveCount != length)
        {
            // Bytes already taken are not put back in the buffer, so a short read loses them.
            LogEntry.add(22515, "Timeout! " + message);
            return(false);
        }

        logBytes(buffer, length, '<', message);

        return(true);
    }

    //*****************************************************************************
    //  Name: sendBytes
    //
    //  DESCRIPTION:
    //      send a number of bytes as an array.
    //
    //      The bytes sent are logged in the log file (only if comms logging is
    //      enabled).
    //
    //  PARAMETERS:
    //      String message      message to be added to total message of logged line
    //      byte[] buffer       the buffer of bytes to be sent
    //      int    length       the number of bytes to send
    //
    //*****************************************************************************
    private void sendBytes(String message, byte[] buffer, int length)
    {
        logBytes(buffer, length, '>', message);

        // The checksum includes these bytes even if the write below fails.
        for(int i = 0; i < length; i++)
            checksum ^= buffer[i];

        try {
            writer.write(buffer, 0, length);
            writer.flush();
        }
        catch (InterruptedIOException e)
        {
            throw new MonitorThreadTerminateException(true);
        }
        catch (IOException e)
        {
            // Write failures are logged but not reported to the caller.
            LogEntry.add(22616, "SEND FAILURE: " + message);
        }

        return;

    }

    //*************************************************************************
    //  Name: transferData
    //
    //  Description:
    //      Handle the data transfer after the comms port has been
    //      opened and the modem connected.
    //
    //  Returns:
    //      true if the zip file was sent; false if failed
    //
    //*************************************************************************
    private boolean transferData()
    {
        //*************************************************************************
        //  Local protocol communications array
        //*************************************************************************
        byte[]  cmdBuf;                 // Commands sent by the Hi-Track host
        byte[]  respBuff;               // Responses to those commands
        byte[]  singleByte;             // One byte buffer (call type, sync and CRC)
        byte[]  paramBuf;               // Parameters of the received command
        byte[]  thisParam;              // Parameters of the response

        boolean msgOK;                  // true if incoming message is valid / processed
        short   msgType;
        short   length;

        //*************************************************************************
        //  Buffer to build as report list...
        //*************************************************************************
        RandomAccessFile    raf;        // Report File on Server
        File                reqFile;    // Requested File to send

        File                zipFile;    // Temp ZIP file
        int                 sendFlags;  // Bit 0: zip size requested; bit 1: zip data read

        int                 newDataVFlag; // Non-zero once the "New Data Avail" handshake succeeded


        sendFlags       = 0;

        raf             = null;
        reqFile         = null;

        // Frame layout in both directions: bytes 0-1 are the marker EA DB, byte 3 the message
        // type, and bytes 4-5 the parameter length, most significant first. Byte 2 is not checked
        // on receipt and is sent as 00. The parameters follow, then one byte holding the XOR of
        // header and parameters.
        cmdBuf          = new byte[6];
        respBuff        = new byte[6];
        singleByte      = new byte[1];

        zipFile         = new File(directoryName + File.separatorChar + zipFileName);

        newDataVFlag    = 0;

        // Run through comms protocol
        // First tell the host what sort of call it is

        singleByte[0] = (callType == 'I') ? CALLTYPE_INCIDENT : CALLTYPE_PERIODIC;

              // Sent once per call, before any header is read. The checksum it updates is reset at
              // the start of each message.
              sendBytes("Call Type", singleByte, 1);

        // Response header starts with the message marker bytes 0xEADB

        intToBytes(0xEADB00, respBuff, 0, 3);

        // The connection sent should be sent in 3 minutes, so let's set a
        // deadline there

        deadline    = new Date().getTime() + 180000;


        //*************************************************************************
        //  Message loop, until the link lost request (17) is received
        //*************************************************************************
        do
        {
            //*************************************************************************
            //  First, we get a header, but only if we get it in time
            //*************************************************************************
            startTime           = new Date();

            // checksum restarts for each message, so the received CRC is compared over this header
            // and its parameters only.
            checksum            = 0;
            length              = 0;
            msgOK               = false;

            paramBuf            = null;


            // The first header must arrive within 3 minutes of dialling, and later ones within 3
            // minutes of the last reply, since deadline is refreshed only after a reply is sent.
            if (!receiveBytes("command", cmdBuf, cmdBuf.length))
            {
                return(false);
            }

            do
            {
                if ((cmdBuf[0] == (byte) 0xEA) && (cmdBuf[1] == (byte) 0xDB))
                {
                    msgOK = true;
                }
                else
                {
                    //*************************************************************************
                    //  Shift the bytes like a sliding window in the hope we'll eventually
                    //  get the msg marker bytes 0xEADB when we're out of sync
                    //*************************************************************************
                    for (int thisIndex = 1; thisIndex < cmdBuf.length; thisIndex++)
                    {
                        // Shifts the header left by one so the next byte can be appended at the
                        // end. For example, two stray bytes before EA DB take two rounds, and the
                        // log then reports 2 lost bytes.
                        cmdBuf[thisIndex - 1] = cmdBuf[thisIndex];
                    }

                    if (!receiveBytes("SlidingWindow", singleByte, 1))
                    {
                        return(false);
                    }

                    cmdBuf[cmdBuf.length - 1] = singleByte[0];

                    // length is reused here as the count of bytes dropped while hunting for the
                    // marker; it is overwritten from the header below.
                    length++;
                }
            }
            while (!msgOK);

            //  Now, hopefully we'll be in sync. If we shifted, we need to calculate
            //  the CRC correctly
            if (length > 0)
            {
                LogEntry.add(22617, "PROTOCOL ERROR; Lost " + length + " bytes");
                // receiveBytes also XORed the discarded bytes into checksum, so it is rebuilt over
                // only the six realigned header bytes.
                checksum = 0;
                for (int crcIndex = 0; crcIndex < cmdBuf.length; crcIndex++)
                {
                    checksum ^= cmdBuf[crcIndex];
                }
            }

            //*************************************************************************
            //  Get command and length
            //*************************************************************************
            msgType = (short) bytesToInt(cmdBuf, 3, 1);
            // Byte 3 above is the message type (0-255). Bytes 4-5 hold the parameter length, most
            // significant first. Values above 32767 turn negative through the short cast, so no
            // parameters are read for them.
            length = (short) bytesToInt(cmdBuf, 4, 2);

            if (length > 0)
            {
                // Get rest of buffer
                paramBuf = new byte[length];
                // All reads of one message share the same deadline; a timeout at any point ends
                // the transfer with false.
                if (!receiveBytes("param", paramBuf, length))
                {
                    return(false);
                }
            }


            // Captured before the CRC byte is read, because receiveBytes XORs every byte it takes
            // into checksum, including the CRC byte itself.
            byte thisCRC = checksum;

            if (!receiveBytes("crc", singleByte, 1))
            {
                return(false);
            }

            // On a CRC mismatch no reply is sent and the deadline is not refreshed; the loop goes
            // on to read the next header.
            if (singleByte[0] != thisCRC)
            {
                LogEntry.add(22518, "CRC failure! local(" + Util.fmtHexValue(thisCRC, 1) + ")  remote(" + Util.fmtHexValue(singleByte[0], 1) + ")");
            }
            else
            {
                //*************************************************************************
                //  Only the new data message is handled until the handshake succeeded
                //*************************************************************************
                if ((cmdBuf[3] == 16) || (newDataVFlag != 0))
                {
                    // Reached only for type 16, or for any type once a type 16 handshake has
                    // matched. Other messages before that get no reply and no deadline check.
                    msgOK = true;

                    // The reply echoes the command's type byte; bytes 0-2 keep EA DB 00, set
                    // before the loop.
                    respBuff[3] = (byte) cmdBuf[3];

                    thisParam = null;

                    switch (msgType)
                    {
                      //*************************************************************************
                      //  New Data Available message: check the handshake bytes
                      //*************************************************************************
                      case 16:
                          thisParam = new byte[1];
                          // The three parameter bytes must match exactly. Only then is
                          // newDataVFlag set and the status byte 0x33 returned; otherwise the
                          // status is 0x55 and the gate stays closed.
                          if ((paramBuf[0] == (byte) 0xBE) && (paramBuf[1] == (byte) 0xEF) && (paramBuf[2] == 0x2D))
                          {
                              thisParam[0] = 0x33;
                              newDataVFlag = 1;
                              break;
                          }
                          thisParam[0] = 0x55;
                          break;

                      //*************************************************************************
                      //  REQUEST FOR COMMS BREAKDOWN
                      //*************************************************************************
                      case 17:
                          // The reply carries no parameters. The loop ends after this message
                          // because its test checks msgType 17, so a type 17 received before the
                          // handshake also ends it, but without a reply.
                          thisParam   = null;
                          break;

                      //*************************************************************************
                      //  Send Site ID...
                      //*************************************************************************
                      case 27:
                          // Fixed 64-byte field; bytes past the end of the site ID stay zero.
                          thisParam   = new byte[64];

                          byte[] sID = siteId.getBytes();
                          for (int i = 0; i < sID.length; i++)
                          {
                            thisParam[i] = (byte) sID[i];
                          }
                          break;

                      //*************************************************************************
                      //  Send a block of a file
                      //*************************************************************************
                      case 140:
                          int sendSize;
                          int sendOffset;
                          int fileListSize;

                          // Parameters: bytes 0-1 are the block size, 2-3 the block number, 4-5
                          // the number of bytes to read, and 6-55 the file name.
                          sendSize      = bytesToInt(paramBuf, 0, 2);
                          sendOffset    = bytesToInt(paramBuf, 2, 2);
                          fileListSize  = bytesToInt(paramBuf, 4, 2);

                          //*********************************************************************
                          //  Send data to the PC host
                          //*********************************************************************
                          try
                          {
                              raf     = null;

                              // Figure out the filename from 6-55 and open the file

                              reqFile = fileFor(paramBuf, 6, 50);

                              raf = new RandomAccessFile(reqFile, "r");
                              // The offset is block size times block number, e.g. 512 * 3 = 1536.
                              raf.seek(sendSize * sendOffset);
                              // Status byte 1, then the data. The reply always carries
                              // fileListSize data bytes: the count returned by read is not used,
                              // so if the file ends early the tail stays zero.
                              thisParam = new byte[fileListSize + 1];

                              thisParam[0] = (byte) 1;
                              raf.read(thisParam, 1, fileListSize);
                              raf.close();

                              // If it's the ZIP file, then mark the flags

                              if (zipFile.toString().equals(reqFile.toString()))
                              {
                                  // Bit 1 means the zip file was read. The comparison is by path
                                  // string, so it relies on fileFor building the same path form as
                                  // zipFile.
                                  sendFlags |= 2;
                              }

                          }
                          catch (IOException e)
                          {
                              LogEntry.add(22619, "FAILED TO READ " + reqFile.getName() + " - " + e);

                              try
                              {
                                  if (raf != null)            // Close the file if failed & open
                                  {
                                      raf.close();
                                  }
                              }
                              catch (IOException f)
                              {
                              }
                              // Any open or read failure replies with a single status byte 0.
                              thisParam    = new byte[1];
                              thisParam[0] = 0;
                          }
                          break;

                      //*************************************************************************
                      // Send size of a file
                      //*************************************************************************
                      case 141:
                          thisParam = new byte[4];
                          // Byte 0 gives the name length, and the name follows it.
                          reqFile   = fileFor(paramBuf, 1, bytesToInt(paramBuf, 0, 1));
                          if (reqFile.exists())
                          {
                              thisParam[0] = (byte) 1;

                              // The size goes into 3 bytes, most significant first: 70000
                              // (0x011170) is sent as 01 11 70. Sizes above 16777215 lose their
                              // high bits.
                              intToBytes((int) reqFile.length(), thisParam, 1, 3);

                              // If the requested file is the zip file, mark flag

                              if (zipFile.toString().equals(reqFile.toString()))
                              {
                                  sendFlags |= 1;
                              }
                          }
                          else
                          {
                              LogEntry.add(22540, "File " + reqFile.getName() + " does not exist!");
                              // For a missing file the reply is status 0, with the three size
                              // bytes left zero.
                              thisParam[0] = (byte) 0;
                          }
                          break;

                      // Unknown types get no reply; the transfer fails only once the 3-minute
                      // deadline has passed.
                      default:
                          //*********************************************************************
                          //  Failed to process Message
                          //*********************************************************************
                          msgOK   = false;
                    }

                    //*********************************************************************
                    //  Message processed, so send a response
                    //*********************************************************************
                    if (msgOK)
                    {
                        //*************************************************************************
                        //  Set the parameter length in the response header
                        //*************************************************************************
                        if (thisParam != null)
                        {
                            // The reply length counts only the parameters, not the header or CRC.
                            intToBytes(thisParam.length, respBuff, 4, 2);
                        }
                        else
                        {
                            respBuff[4] = (byte) 0;
                            respBuff[5] = (byte) 0;
                        }

                        //*************************************************************************
                        //  Send header
                        //*************************************************************************
                        checksum = 0;
                        // checksum was just reset and sendBytes XORs what it writes, so after
                        // these sends it holds the CRC of the reply header and parameters.
                        sendBytes("response", respBuff, respBuff.length);

                        //*************************************************************************
                        //  Send parameters if necessary
                        //*************************************************************************
                        if (thisParam != null)
                            sendBytes("sparam", thisParam, thisParam.length);

                        //*************************************************************************
                        //  Send the CRC
                        //*************************************************************************
                        singleByte[0] = checksum;
                        // Each reply restarts the 3-minute window for the next header.
                        sendBytes("CRC", singleByte, 1);

                        //******************************************************************
                        //  Update the deadline
                        //******************************************************************
                        deadline = new Date().getTime() + 180000;
                    }
                    else
                    {
                        //******************************************************************
                        //  Message not OK, so check if timeout exceeded
                        //******************************************************************
                        if (new Date().getTime() > deadline)
                        {
                            return(false);
                        }
                    }
                }
            }
        }
        while (msgType != 17);

        //******************************************************************
        //  Check results. The zip file must have been both sized and read
        //******************************************************************


        if (sendFlags != 0x03)
        {
            // Both bits must be set: the host asked for the zip size (1) and read from the zip
            // (2). A call that only asked for the size leaves 1 and counts as failed.
            LogEntry.add(22641, "SEND FLAGS " + sendFlags);
        }


        if (sendFlags != 0x03)
        {
            return(false);
        }
        else
        {
            return(true);
        }
    }

    //*****************************************************************************
    //  Name: sendFiles
    //
    //  DESCRIPTION:
    //      Compress the report files, open a connection to the Hi-Track site and
    //      send the Zip file. The reports in the zip list are deleted once sent.
    //
    //  RETURNS:
    //      true if successful; false otherwise
    //*****************************************************************************

    boolean sendFiles()
    {
        if (Config.debug(2))
            LogEntry.add(22420, "Starting DialUp");

        //*****************************************************************************
        //  If DialHome is not enabled, return immediately.
        //*****************************************************************************
        if (!enabled)
        {
            return(false);
        }

        // Files are compressed before dialling, and the report files are deleted only after
        // transferData returns true.
        if (!compressFiles())
        {
            return(false);
        }

        // openPort closes the port itself on its failure paths, so no disconnect is needed here.
        if (!openPort())
        {
            return(false);
        }

        //*****************************************************************************
        //  Send what we have
        //*****************************************************************************
        if (!transferData())
        {
            // Hangs up on failure as well, so the port is released.
            disconnect();
            addLogEntry("Send Failed", "Could not send ZipFile to Hi-Track", null);
            return(false);
        }

        disconnect();

        LogEntry.add(22122, "ZipFile successfully sent");

        //*****************************************************************************
        //  Step through zip list and remove all files.
        //*****************************************************************************
        for (ReportFile thisFile : (List<ReportFile>) zipList)
        {
            addLogEntry("Report Sent", "Compressed", thisFile);

            thisFile.delete();
        }

        addLogEntry("Send Successful", "ZipFile sent to Hi-Track", null);

        return(true);
    }

    //*************************************************************************
    //  Name: sendCommand()
    //
    //  Description:
    //      Send a command and wait for a response.
    //      End up with a text string that will be logged
    //
    //  Parameters:
    //      String command - the command, or an empty string to only wait
    //
    //  Returns:
    //      String - response to command
    //
    //*************************************************************************
    private String sendCommand(String command)
    {

        //*********************************************************************
        //  Wait for some return data to come in ...
        //*********************************************************************
        try
        {
            synchronized (receiveLock)
            {
                // Set under receiveLock because serialEvent reads these on the port's event
                // thread.
                echoIndex = 0;
                state     = stateCharCheckEcho;
            }

            // An empty command sends nothing and only waits for the next line, as while RING is
            // reported.
            if (command.length() > 0)
            {
                //*****************************************************************
                //  Append CR-LF to the command before sending it
                //*****************************************************************

                if (Config.debug(2))
                    LogEntry.add(22424, "Sending: " + command);

                sendText    = new String(command + "\r\n");

                sendBytes("SendText", sendText.getBytes(), sendText.length());
            }

            //*****************************************************************
            //  Wait for a maximum of 2 minutes
            //*****************************************************************
            synchronized (receiveLock)
            {
                // A single wait: the state test below, not the wakeup, decides whether a line
                // arrived.
                receiveLock.wait(2 * 60 * 1000);
            }

            //*********************************************************************
            //  Check that something happened
            //*********************************************************************
            if (state != stateDiscard)
            {
                // serialEvent sets stateDiscard only after CR LF has ended a line, so any other
                // state means no complete line came within 2 minutes.
                String noAnswer = "Timed out !";
                LogEntry.add(22525, noAnswer);
                return(noAnswer);
            }
        }
        catch (InterruptedException e)
        {
            LogEntry.add(22626, "SENDRECEIVE: INTERRUPTEDEXCEPTION! ");
            // The interrupt is not rethrown; openPort treats this text as a failed dial.
            return("Interrupted");
        }

        //*********************************************************************
        //  (Assume) Have result now. Let's check if we have read
        //  any of the data yet...
        //*********************************************************************
        StringBuffer    thisResult = new StringBuffer(100);
        char            thisChar;

        synchronized (receiveLock)
        {

            // Empties the whole buffer and drops control characters, so the result is the line
            // without its CR LF.
            while (recvCount > 0)
            {
                thisChar = (char) recvBuffer[readIndex++];

                if (readIndex >= recvBufferSize)
                {
                    readIndex = 0;
                }
                recvCount--;

                //********************************************************************
                //  Strip out control chars
                //********************************************************************
                if (thisChar < 32)
                    continue;

                //********************************************************************
                //  Add this char to the return string
                //********************************************************************
                thisResult.append(thisChar);

            }
        }

        //*********************************************************************
        //  Return what we got
        //*********************************************************************
        if (Config.debug(2))
            LogEntry.add(22427, "Receive: " + thisResult);

        return(thisResult.toString());

    }

    //*************************************************************************
    //  Name: serialEvent
    //
    //  Description:
    //      Receive data from the serial port input stream.
    //
    //  Parameters:
    //      SerialPortEvent ev      event describing reason for call
    //
    //  Returns:
    //      void
    //
    //*************************************************************************
    public void serialEvent(SerialPortEvent ev)
    {
        switch (ev.getEventType())
        {
        case SerialPortEvent.DATA_AVAILABLE:
            try {
                    // Drains everything available in a single event.
                    while (reader.available() > 0) {
                        int thisInt     = reader.read();
                        byte thisChar   = (byte) (thisInt & 0x7F);   // Turn off parity bit...

                    	//******************************************************************
                        //  We have got something to do.
                        //******************************************************************
                        if (thisInt >= 128) {
                            // Together with the 0x7F mask above, this restores the full 8-bit
                            // value instead of dropping bit 7. For example, 0x85 masks to 0x05,
                            // and 0x05 - 128 wraps back to (byte) 0x85. The binary protocol needs
                            // all 8 bits, since the marker 0xEA has bit 7 set.
                            thisChar -= 128;
                        }

                        if (Config.debug(0x80))
                            LogEntry.add(22442, "Received: " + Util.fmtHexValue(thisInt, 2) + '/' + Util.fmtHexValue(thisChar, 2) + ", State:" + state);

                        switch (state) {
                        //*******************************************************************
                        //  Currently discarding characters
                        //*******************************************************************
                        case stateDiscard:
                            if (Config.debug(2))
                                LogEntry.add(22443, "Discarding char: " + Util.fmtHexValue(thisChar, 2));
                            break;

                        //*******************************************************************
                        //  Comparing Echo text
                        //*******************************************************************
                        case stateCharCheckEcho:
                            // sendText is the last text sent by sendCommand; after an empty
                            // command it still holds the previous one. The first character that
                            // differs, or any character past its end, ends the echo check and is
                            // itself not stored.
                            if (echoIndex >= sendText.length() ||
                                (char) thisInt != sendText.charAt(echoIndex))
                            {
                                //*****************************************************************
                                //  No match; set state to CharRead
                                //*****************************************************************
                                state = stateCharReadCheckCR;

                            }
                            else
                            {
                                echoIndex++;
                            }
                            break;

                        //*******************************************************************
                        //  Reading text, adding chars, until CR
                        //*******************************************************************
                        case stateCharReadCheckCR:
                            //*******************************************************************
                            //  Simply ignore the CR/LF chars if they're the first ones received
                            //*******************************************************************
                            if (thisInt < 32 && recvCount == 0)
                                break;

                            // CR is not stored; it only arms the LF check. Control characters that
                            // arrive before any text is stored are dropped just above, so a
                            // leading CR LF does not end the line.
                            if (thisInt == 13)
                            {
                                state = stateCharReadCheckLF;
                            }
                            else
                            {
                                synchronized (receiveLock)
                                {
                                    recvBuffer[writeIndex++] = thisChar;

                                    if (writeIndex >= recvBufferSize)
                                    {
                                        writeIndex = 0;
                                    }
                                    recvCount++;
                                }
                            }
                            break;

                        //*******************************************************************
                        //  Reading text, adding chars, and checking for LF
                        //*******************************************************************
                        case stateCharReadCheckLF:
                            //**************************************************************
                            //  Handle case of LF ...
                            //**************************************************************
                            if (thisInt == 10)
                            {
                                synchronized (receiveLock)
                                {
                                    // A full line has arrived. This wakes sendCommand and stops
                                    // storing, and stateDiscard is how sendCommand knows a line
                                    // came in.
                                    receiveLock.notify();
                                    if (Config.debug(2))
                                        LogEntry.add(22429, "Posting Text");
                                    state = stateDiscard;
                                }
                            }
                            else
                            {
                                synchronized (receiveLock)
                                {
                                    // A character following a bare CR is stored and text reading
                                    // resumes; the CR itself is dropped.
                                    recvBuffer[writeIndex++] = thisChar;

                                    if (writeIndex >= recvBufferSize)
                                    {
                                        writeIndex = 0;
                                    }
                                    recvCount++;

                                    //***********************************************************
                                    //  Maybe we got a CR without LF...go back to charRead state
                                    //***********************************************************
                                    state = stateCharReadCheckCR;
                                }
                            }
                            break;

                        //*******************************************************************
                        //  Binary Input
                        //*******************************************************************
                        case stateBinaryInput:
                            synchronized (receiveLock)
                            {
                                // At most recvBufferSize - 1 (4095) unread bytes are kept; bytes
                                // beyond that are dropped.
                                if (recvCount < (recvBufferSize - 1))
                                {
                                    recvBuffer[writeIndex++] = thisChar;

                                    if (writeIndex >= recvBufferSize)
                                    {
                                        writeIndex = 0;
                                    }
                                    recvCount++;
                                }

                                //****************************************************************
                                //  Check if sufficient data has come in
                                //****************************************************************
                                if (waitCount > 0 && recvCount >= waitCount)
                                {
                                    if (Config.debug(2))
                                        LogEntry.add(22429, "Posting " + recvCount + " bytes");
                                    receiveLock.notify();
                                    // With waitCount at -1 there is only one notify per
                                    // receiveBytes request, until it sets waitCount again.
                                    waitCount = -1;
                                }
                            }
                            break;
                        default:
                            LogEntry.add(22635, "Bad State: " + state + "  Lost Char: " + Util.fmtHexValue(thisChar, 2));
                            break;
                        }
                    }
            } catch (InterruptedIOException e) {
                throw new MonitorThreadTerminateException(true);
            }

            catch (IOException e) {}
        	break;
        //******************************************************************
        //  Only log all the rest ...
        //******************************************************************
        case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
        case SerialPortEvent.CTS:
        case SerialPortEvent.DSR:
        case SerialPortEvent.RI:
        case SerialPortEvent.CD:
        case SerialPortEvent.OE:
        case SerialPortEvent.PE:
        case SerialPortEvent.FE:
        case SerialPortEvent.BI:
            if (Config.debug(2))
                LogEntry.add(22428, "SerialPortEvent: " + ev.getEventType());
            break;
        default:
            break;
        }
    }


    //**************************************************************************
    //  Name: intToBytes
    //
    //  Description:
    //      Convert certain bytes of an integer into a byte array.
    //
    //  Parameters:
    //      int    value     - value to store in the byte array
    //      byte[] buf       - byte array receiving the number
    //      int    offset    - first byte in array to be set
    //      int    numBytes  - number of low order bytes of the value to store
    //
    //**************************************************************************
    private void intToBytes(int value, byte[] buf, int offset, int numBytes)
    {
        // Stores the low numBytes bytes of value at buf[offset], most significant first; 0xEADB00
        // with numBytes 3 writes EA DB 00. Negative values are stored as 0, and higher bytes
        // beyond numBytes are dropped. With numBytes above 4, the extra leading bytes of buf keep
        // their old contents.
        byte[]      tempBuf     = new byte[4];
        final int[] PowerArray  = { 0x01000000, 0x00010000, 0x00000100, 0x00000001 };
        int         power;

        //******************************************************************
        //  sort out any wrap-around reporting values
        //******************************************************************
        if (value < 0)
            value = 0;

        //******************************************************************
        //  Get basic array
        //******************************************************************
        for (int i = 0; i < 4; i++)
        {
            // Splits the value into four bytes, most significant first. The first quotient is at
            // most 127, since value is not negative here.
            power = value / PowerArray[i];
            value -= power * PowerArray[i];
            // Quotients of 128-255 become their negative byte equivalent, e.g. 0xEA (234) becomes
            // -22.
            if (power > 127)
                power -= 256;
            tempBuf[i] = (byte) power;
        }

        //******************************************************************
        //  Now, move to the expected location
        //******************************************************************
        for (int i = 3, j = numBytes - 1; (i >= 0) && (j >= 0); i--, j--)
            buf[offset + j] = tempBuf[i];
    }


    //**************************************************************************
    //  Name: writeConfig
    //
    //  Description:
    //      Writes out the configuration information for this agent.
    //
    //**************************************************************************
    void writeConfig(Vector cfgFile)
    {
        // The keys written here match those read by the constructors, so a written file configures
        // the agent the same way.
        String  thisStatus  = null;


        if (enabled)
            thisStatus  = "yes";
        else
            thisStatus  = "no";

        //******************************************************************
        //  Add variables in
        //******************************************************************
        cfgFile.addElement("DialUpComPort    = " + comPort);
        cfgFile.addElement("DialUpSpeed      = " + speed);
        cfgFile.addElement("DialUpInit       = " + initString);
        cfgFile.addElement("DialUpTerm       = " + termString);
        cfgFile.addElement("CallHomeEnabled  = " + thisStatus);
        cfgFile.addElement("DialUpNumber     = " + phoneNumber);
    }
}
