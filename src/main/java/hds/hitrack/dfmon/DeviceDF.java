package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;

/**
*  Use to both save/restore data record contents from DB,
*  and also provide functional methods for describing a device state (model, name, status),
*  and it's data (pcdata and portdata).
*/
final class DeviceDF extends Device
{
private static final int LOG_BASE_CODE = 17000;

  // static data, defining status byte fields
  // statusTypeXX are UV fields within the status Integer.
  static final int statusTypeDF500 = 0x40;
  static final int statusTypeDF600 = 0x90;
  static final int statusTypeDF600H = 0xA0;
  static final int statusTypeDF700 = 0xB0;
  static final int statusTypeDF800 = 0xC0;
  static final int statusPortActive = 0x40000;  // set while port B exists
  static final int statusPort2Current = 0x80000;
  static final int statusDF700Hdiff = 0x100000;

	/**
	 * Field 15; fields 12, 13 and 14 hold the port A, port B and page-code-33 links and are
	 * reached as INQDATA-3, INQDATA-2 and INQDATA-1.
	 */
	static final int INQDATA = 15;             // Report header, and port A inquiry data
  static final int MAX_FIELD= 16;
	static final int DATE_SIMPLETRACE = -10;                        // virtual field number for simple trace timer

  // the DIFFERENCE between a NAME and a DESCRIPTION: name is used for determining the Device.model when
  // the piece of data(probably PC33) being received is known to be from a non-unique controller (DF500).
  // The difference between a DESCR and a TYPE: we always give the NAME of  the controller(DF500, DF600),
  // but frequently describe the TYPE of this particular controller(Fibre Channel, iSCSI, Ethernet).
  private static String nameDF500;                                 // set when Config data is read
  private static String nameDF600;
  private static String nameDF600H;
  private static String nameDF700;
  private static String nameDF800;

  /**
   * A DF500 skips 0x3E, so it produces three report files and every other model produces four.
   */
  private static int[] reportPageCodes= {0x30, 0x33, 0x3a, 0x3e};   // page codes written by produceReport()
  private static char[] deviceTypeCode= {'\u0101'};             // Value for DataStore.getNext()

  // device instance data
  private DevicePort portA, portB;
  private PageCode33 pageCode33;
	private Date simpleTraceDate;
    private DFfileFetch fileFetch;

  /**  For creating a new DF entry in the Database.
  *  @param recordDescription the controller type or model name, used to set the type.
  */
	DeviceDF(String SN, String ID, String IP, String recordDescription, String addrA, String addrB)
	{
	  // Same type code as deviceTypeCode, so DataStore.getNext finds this record when walking DF
	  // entries.
	  super('\u0101');
    // Port A is always created for a new entry, with a placeholder name when no address is given;
    // port B only when a non-blank address is given.
    if (addrA == null || addrA.trim().length()<1)
      addrA = "NOT_SET";
    portA = new DevicePort(addrA, 1);
    if (addrB != null &&  addrB.trim().length()>0)
      portB = new DevicePort(addrB, 1);

    // Holding the lock from findSpace through writeRecord keeps the space this record was given
    // from being handed out again before the record is written.
    synchronized(DataStore.lock)
    {
	    this.startAddress = DataStore.findSpace(type);
      initDefaults();
        // assign required fields
	    this.dBFields[0].set(SN);
	    this.dBFields[1].set(ID);
	    this.dBFields[3].set(IP);
	    this.dBFields[4].set("New Entry");
	    this.dBFields[15].set("*unknown");
	    ((FieldLong)this.dBFields[12]).set(portA.getStartAddress());              // link to port address
	    ((FieldLong)this.dBFields[14]).set(0L);                          // a NULL link to PageCode33 data
	    ((FieldInt)this.dBFields[6]).set(4101);
      if (recordDescription!=null && recordDescription.length()>0)
        setType(recordDescription);
      // A new DF700 starts with the H-difference bit cleared, which selects the "htdf7p" report
      // prefix and is passed to PageCode33_DF700 as zero.
      if ((getStatus()&0x0FF0)==DeviceDF.statusTypeDF700)
        setStatus(DeviceDF.statusDF700Hdiff, 0);
      if (portB!=null)
      {
        setStatus(0, DeviceDF.statusPortActive);
  	    ((FieldLong)this.dBFields[13]).set(portB.getStartAddress());             // link the port if it exists!
      }
      DataStore.writeRecord(this);
    }
		// Run after the record is written so the collector is attached only once the model bits
		// are final.
		initFileFetch();
	}

	DeviceDF(RandomAccessFile beingRead)  throws IOException
	{
	  // Field values come from the file in array order; ports and page code 33 are not read here
	  // but fetched later by getPort, getPageCode33 or readAll through the stored links.
	  super('\u0101');
	  initDefaults();
    for (int i=0; i<this.dBFields.length; i++)
      dBFields[i].read(beingRead);
		initFileFetch();
	}


  /** add a second port.  Null or blank removes port B.
  */
  void addPort(String address)
  {
  	String strData;

    if (address==null)
      address="";
    strData = address.trim();
    if (strData.length()<1)
    {
      // Clears the port-active bit and zeroes the port B link so later getPort(2) calls do not
      // reload the deleted record.
      if ((getStatus()&statusPortActive)!=0)
      {
        setStatus(statusPortActive, 0);
        if (getPort(2)!=null)
          portB.delete();
        portB=null;
        ((FieldLong)this.dBFields[13]).set(0L);
        DataStore.writeRecord(this);
      }
    }
    else if ((getStatus()&statusPortActive)!=0)
      getPort(2).setName(strData);
    else
    {
      setStatus(0, statusPortActive);
      portB = new DevicePort(strData, 1);
      ((FieldLong)this.dBFields[13]).set(portB.getStartAddress());
      DataStore.writeRecord(this);
    }
  }

  private void initDefaults()
  {
    super.assign(MAX_FIELD);
	  // Replaces the generic field 15 created by assign with an 8-character text field that
	  // buildReportBytes copies into every report.
	  this.dBFields[INQDATA] = new FieldString("Inquiry Data", 8);    //INQUIRY line

    // The model names are static and read from Config only once, by the first instance created;
    // xlateNameToType has the same guard because it may run before any instance exists.
    if (DeviceDF.nameDF500==null)
    {
      DeviceDF.nameDF500  = Config.getPString("DF500name",  "9200");    // values from config file, or defaults
      DeviceDF.nameDF600  = Config.getPString("DF600name",  "9500");
      DeviceDF.nameDF600H = Config.getPString("DF600Hname", "9580");
      DeviceDF.nameDF700  = Config.getPString("DF700name",  "AMS");
      DeviceDF.nameDF800  = Config.getPString("DF800name",  "SMS");
    }
    this.simpleTraceDate = new Date(0);
    this.metrics = new DeviceMetrics();
  }

    private void initFileFetch()
    {
    // pop a collector for this device
    switch ((this.getStatus()&0x0FF0))
    {
        // Only a DF800 gets a collector here; a DF700 gets one later from setType or switchPort.
        case DeviceDF.statusTypeDF800:   // fetch DF800 auto-gather files
            if (fileFetch==null)
                fileFetch = new DFfileFetch(this);
    }
    }


    void delete()
    {
        // Linked records are deleted before this record's own storage.
        if (this.portB!=null) portB.delete();
        if (this.portA!=null) portA.delete();
        if (this.pageCode33!=null)  pageCode33.delete();
        super.delete();
    }

    /** DELETE a port.
    * @param portNum 1 for A, 2 for B.
    */
    void deletePort(int portNum)
    {
      if (portNum==1)
        {getPort(1).delete(); portA=null; ((FieldLong)this.dBFields[12]).set(0L);}
      else if (portNum==2)
        {getPort(2).delete(); portB=null; ((FieldLong)this.dBFields[13]).set(0L);}
      DataStore.writeRecord(this);
    }

    /**  user may want to delete only pageCode33.
    */
    void deletePc33()
    {
        if (pageCode33!=null)
            pageCode33.delete();
        pageCode33 = null;
        ((FieldLong)this.dBFields[14]).set(0L);
        DataStore.writeRecord(this);
    }

    Date getDate(int id)
    {
	  	// The simple trace date is kept only in memory, starts at the epoch from initDefaults and
	  	// is not among the stored fields.
	  	if(id == DATE_SIMPLETRACE) return simpleTraceDate;
		return super.getDate(id);
	}


    /**
     * Returns which port letter belongs to controller CPU 0 and CPU 1. Bit 0 of a model-dependent
     * byte in page code 33 picks the CPU the data came from. Example: bit set, fromPort 'A' and
     * port B present gives {'B', 'A'}. A slot stays blank when its port is absent or no page code
     * 33 exists.
     */
    char[] determineControllerPortMap()
    {
      char[] portArray= {' ', ' '};
      int offset= 5;
      int devCPU= 0;
      switch (getStatus()&0x0FF0)
      {
      // DF500 page data keeps the CPU byte at 0x183; every other model keeps it at offset 5.
      case statusTypeDF500:
          offset= 0x183;
      }
      PageCode33 thisPC33= getPageCode33();
      if (thisPC33!=null)
      {
          devCPU= (thisPC33.getData()[offset]&0x01);
          portArray[devCPU]= thisPC33.fromPort;
          if (portArray[devCPU]=='A')
          {
              if (portB!=null)
                  portArray[devCPU^1]= 'B';
          }
          else if (portA!=null)
              portArray[devCPU^1]= 'A';
      }
      return portArray;
    }

    static Device getFirst()
    {
      return (DeviceDF)DataStore.getNext(null, deviceTypeCode);
    }

    Device getNext()
    {
      return (DeviceDF)DataStore.getNext(this, deviceTypeCode);
    }

    int getModel()
    {
    	// Masked with the same 0x0FF0 mask used for the status model bits, so the result compares
    	// directly with the statusTypeXX constants.
    	return ((int)this.dBFields[6].toNumber()) & 0x0FF0;
    }


    String getModelText()
    {
    	switch (getModel())
    	{
        case DeviceDF.statusTypeDF700: return nameDF700;
        case DeviceDF.statusTypeDF800: return nameDF800;
        case DeviceDF.statusTypeDF600: return nameDF600;
        case DeviceDF.statusTypeDF600H: return nameDF600H;
        case DeviceDF.statusTypeDF500: return nameDF500;
        default: return "unknown";
      }
    }

    PageCode33 getPageCode33()
    {
        long pointer;

      // Cached after the first call; later calls return the same object.
      if (pageCode33!=null) return pageCode33;

      pointer= this.dBFields[14].toNumber();
      // A zero link means no page code 33 was stored, so an empty one of the matching model class
      // is created and linked; only the in-memory field is set here, and the record is saved by a
      // later writeRecord such as reWriteAll.
      if (pointer==0)
      {
        switch (getModel())   // determine controller type, create the right PC33 instance
        {
            case DeviceDF.statusTypeDF500: pageCode33= new PageCode33_DF500(); break;
            case DeviceDF.statusTypeDF600: pageCode33= new PageCode33_DF600(); break;
            case DeviceDF.statusTypeDF600H: pageCode33= new PageCode33_DF600H(); break;
            case DeviceDF.statusTypeDF700: pageCode33= new PageCode33_DF700(this.getStatus()&DeviceDF.statusDF700Hdiff); break;
            case DeviceDF.statusTypeDF800: pageCode33= new PageCode33_DF800(); break;
            default:
                // Reached when no model has been set, for example a new entry still holding the
                // 4101 default.
                LogEntry.add(17601, "LOGIC ERROR! getPageCode33(): "+getStatus());
                return null;
        }
        ((FieldLong)this.dBFields[14]).set(pageCode33.getStartAddress());           // set 33 pointer!
      }
      else pageCode33= (PageCode33)DataStore.getSpecific(pointer);
      return pageCode33;
    }

    byte[] getPageCodeXX(int pageCodeNumber)
    {
        PageCode33 pc33= getPageCode33();
        ByteRecord pageCode;

        if (pc33==null)
            return null;
        // Page code 33 is the record itself; other page codes hang off it, and null is returned
        // when either is missing.
        if (pageCodeNumber==0x33)
            return pc33.getData();

        pageCode= pc33.getPageCodePointer(pageCodeNumber);
        if (pageCode==null)
            return null;
        return pageCode.getData();
    }



  /** @param id send a SPECIFIC port, or -1 to request the port that is not current.
  */
    DevicePort getPort(int id)
    {
      // Example: with the port-2-current bit set, -1 becomes 1, the port that is not current. Any
      // id other than 1, 2 or -1 falls back to the current port.
      if (id==-1)
    	  if ((getStatus()&statusPort2Current)!=0)
    	    id = 1;
    	  else
    	    id = 2;
      if (id!=1 && id!=2)   // illegal port number, return primary
    	if ((getStatus()&statusPort2Current)!=0)
    	  id= 2;
    	else id= 1;
      if (id==1)
      {
        // Loaded from the stored link on first use; a zero or stale link leaves whatever
        // DataStore.getSpecific returns.
        if (this.portA==null)
          this.portA= (DevicePort)DataStore.getSpecific(this.dBFields[INQDATA-3].toNumber());
        return this.portA;
      }
      if (this.portB==null)
        this.portB= (DevicePort)DataStore.getSpecific(this.dBFields[INQDATA-2].toNumber());
      return this.portB;
    }

    int portSelect()    { return  (getStatus()&statusPort2Current)!=0 ? 2 : 1; }


    void produceReport(char priority)
    {
        // Every exit from this method, including the invalid-type return, calls stopHold so the
        // hold is released.
        CallHomeAgent.startHold();
        String reportPath;
        String pathFrags;
        ReportFile reportFile;
        boolean reportWritten= false;
        int pageCode;

        for (int i=0; i<reportPageCodes.length; i++)
        {
            pageCode= reportPageCodes[i];
            if (pageCode==0x3E && (this.getStatus()&0x0FF0)==statusTypeDF500)
                continue;

            switch (this.getStatus()&0x0FF0)
            {
            case DeviceDF.statusTypeDF500:
                pathFrags= "htdf5p";
                break;
            case DeviceDF.statusTypeDF600:
                pathFrags= "htdf6p";
                break;
            case DeviceDF.statusTypeDF600H:
                pathFrags= "htdf6hp";
                break;
            case DeviceDF.statusTypeDF700:
            	if ((this.getStatus()&statusDF700Hdiff)==0)
                    pathFrags= "htdf7p";
            	else
                    pathFrags= "htdf7hp";
                break;
            case DeviceDF.statusTypeDF800:
                pathFrags= ((PageCode33_DF800)getPageCode33()).getReportName();
                break;
            default:
                LogEntry.add(17502, "Invalid Device Type: 0x"+Util.fmtHexValue(this.getStatus()&0x0FF0, 8));
                CallHomeAgent.stopHold();
                return;
            }
            // Example: a DF600 and page code 0x33 give the path "htdf6p" followed by the two hex
            // digits of 0x33. A DF800 takes its prefix from its page code 33 record.
            reportPath= pathFrags+Util.fmtHexValue(pageCode, 2);
            reportFile= new ReportFile(this, reportPath, priority);      // open, write, submit!  check results.
            // Reset before each page so a page whose bytes are not built passes -1 rather than the
            // previous page's offset.
            xferTypeOffset= -1;
            try
            {
                byte[] pcData= getPageCodeXX(pageCode);
                if (pcData!=null)
                {
                    reportFile.write(buildReportBytes(pcData));
                    reportWritten= true;
                }
            }
            catch (IOException wbExc)
            {
                LogEntry.add(17603, "FAILED TO WRITE REPORT ["+reportFile+"]: "+wbExc);
                reportWritten= false;
            }
            reportFile.setXferTypeOffset(xferTypeOffset);    // stays -1 if the report bytes were not built
            reportFile.close(reportWritten);
        }
        CallHomeAgent.stopHold();
    }

    void readAll()
    {
       if (this.portA==null)
         this.portA= (DevicePort)DataStore.getSpecific(this.dBFields[INQDATA-3].toNumber());
       if (this.portB==null)
         this.portB= (DevicePort)DataStore.getSpecific(this.dBFields[INQDATA-2].toNumber());
       if (this.pageCode33==null)
       {
         this.pageCode33= (PageCode33)DataStore.getSpecific(this.dBFields[INQDATA-1].toNumber());
       }
    }

    void reWriteAll()
    {
      if (this.pageCode33!=null)  DataStore.writeRecord(this.pageCode33);
      DataStore.writeRecord(this.portA);
      if (this.portB!=null) DataStore.writeRecord(this.portB);
      DataStore.writeRecord(this);
    }


    /**
     * Builds one fixed-width report line. Layout: 12-byte date, 7 bytes of field 3, port letter,
     * page data, field 2, 11 blank bytes, fields 0 and 1 at 16 bytes each, two 40-byte port names,
     * 8 bytes of inquiry data, 'F', one indicator byte, 14-byte timestamp, CR LF. Short DF500
     * reports drop the names and timestamp.
     */
    private byte[] buildReportBytes(byte[] pc)
    {
      byte[] retval;
      int dataIndex, loopIndex, bufIndex, bufLength;
      boolean writeBlankTime= false,
              ONLY_USE_SCSI_ADDRESS_TO_PRINT_PCxxFILENAME;

    // short DF500 reports carry no port names and no timestamp
    if ((getStatus()&0x0FF0)==statusTypeDF500)
    {
        // The first data byte is treated as the page code; 0x30 and 0x3A keep the full layout, and
        // other pages become short only at 0x01D0 bytes.
        switch (pc[0])
        {
        case 0x30:
        case 0x3A:
            break;
        case 0x33:
            writeBlankTime= true;
            break;
        default:
            if (pc.length==0x01D0) writeBlankTime= true;
        }
    }

    // Short reports start the data one byte later, so the port letter lands at index 22 instead of
    // 21, with blanks between field 3 and it.
    dataIndex= 22;                   // offset of the page code data
      if (writeBlankTime)  dataIndex+= 1;

      // Sizes match the layout exactly: full report is 22+pc+8+11+32+80+8+2+14+2 = pc+179
      // (22+60+97), short report is 23+pc+5+11+32+8+2+2 = pc+83 (23+60).
      bufLength= pc.length+dataIndex+60;
      ONLY_USE_SCSI_ADDRESS_TO_PRINT_PCxxFILENAME= "yes".equalsIgnoreCase
                (Config.getPString("HideIPaddresses", "no"));
      if (!writeBlankTime)                                      // port names and timestamp
        bufLength+= 97;
      retval= new byte[bufLength];
      // Any slot left unwritten, such as a missing port name, stays blank.
      Arrays.fill(retval, (byte)' ');                                // default report is blanks

      Util.storeBytes(Util.date2String(new Date(), Util.dateFormatReport), retval, 0, 12);

      storeFieldText(3, retval, 12,  7);
      bufIndex= dataIndex-1;
      retval[bufIndex]= ((this.getStatus()&statusPort2Current)!=0) ? (byte)'B' : (byte)'A';

      for (loopIndex=0; loopIndex< pc.length; loopIndex++)
      {
          retval[dataIndex+loopIndex]= pc[loopIndex];
      }
      // Field 2 gets 5 bytes in a short report and 8 in a full one, keeping the totals above.
      bufIndex= storeFieldText(2, retval, dataIndex+pc.length, writeBlankTime ? 5 : 8);
          bufIndex+=11;                    // skip Port,pad

      bufIndex= storeFieldText(0, retval, bufIndex, 16);
      bufIndex= storeFieldText(1, retval, bufIndex, 16);
      if (!writeBlankTime)
      {
          // With HideIPaddresses set to "yes", the configured hidden text fills both 40-byte
          // port-name slots instead of the real port names.
          if (ONLY_USE_SCSI_ADDRESS_TO_PRINT_PCxxFILENAME)
          {
              String tmpString= Config.getPString("HiddenIPtext", "(hidden)");
              bufIndex= Util.storeBytes(tmpString, retval, bufIndex, 40);
              bufIndex= Util.storeBytes(tmpString, retval, bufIndex, 40);
          }
          else
          {
              bufIndex= storePortName(1, retval, bufIndex);
              bufIndex= storePortName(2, retval, bufIndex);
          }
      }
      bufIndex= storeFieldText(DeviceDF.INQDATA, retval, bufIndex, 8);          // attach inquiry data
      // make another (predictable) hole in the string where the page code value would go.
      xferTypeOffset= bufIndex;
      retval[bufIndex]= (byte)'F';
      bufIndex+=1;
      // status type 2: copy the port indicator after it
      if ((this.getStatus()&0x000F)==2)
        {retval[bufIndex]= retval[dataIndex-1]; }
      bufIndex+=1;
      if (writeBlankTime==false)
      {
        bufIndex= Util.storeBytes(Util.date2String(this.getDate(7), Util.fullTimestamp), retval, bufIndex, 14);    // TimeStamp
      }
          // CR LF take the last two bytes of the buffer in both layouts.
          retval[bufIndex]= (byte)'\r';
          retval[bufIndex+1]= (byte)'\n';

      return retval;
    }

    private int storeFieldText(int fno, byte[] buffer, int offset, int length)
    {
      Util.storeBytes(this.dBFields[fno].toString(),
                        buffer, offset, length);
      // Always advances by the full width, so every following field keeps its fixed position
      // whatever the text length.
      return offset+length;
    }

    private int storePortName(int portInt, byte[] buffer, int offset)
    {
      DevicePort xp= getPort(portInt);
      // A missing port still advances 40 bytes, leaving its slot blank.
      if (xp!=null)
        Util.storeBytes(xp.getName(), buffer, offset, 40);
      return offset+40;
    }

    void setDate(int id)
    {
            if (id == DATE_SIMPLETRACE) simpleTraceDate= new Date();
        else  super.setDate(id);
    }
    void setDate(int id, Date tmDate)
    {
            if (id == DATE_SIMPLETRACE) simpleTraceDate= tmDate;
    }

  /** to set pointer to the pageCode33 instance.  NULL pointer tolerated!
  */
    void setPageCode33(PageCode33 pc33)
    {
      // Giving the record that is already linked does nothing, so it is not deleted.
      if (pc33==null) return;
      if (pc33==pageCode33) return;

      // The old page code 33 is deleted before the new one is linked; only field 14 changes here,
      // and callers such as setType write the record.
      if(pageCode33!=null) pageCode33.delete();
      pageCode33 =   pc33;
      ((FieldLong)this.dBFields[INQDATA-1]).set(pageCode33.getStartAddress());        // link to PageCode33
    }


  /** standard "set type" from string.
  */
    void setType(String publicDescription)
    {
        // Prefix tests come first and ignore case; "DF600H" is tested before "DF600" because it
        // also starts with "DF600". Otherwise the configured model names are matched exactly,
        // ignoring case.
        String str= publicDescription.toUpperCase();
        int typeBit=0;

        if (str.startsWith("DF800")) typeBit= statusTypeDF800;
        else if (str.startsWith("DF700")) typeBit= statusTypeDF700;
        else if (str.startsWith("DF600H")) typeBit= statusTypeDF600H;
        else if (str.startsWith("DF600")) typeBit= statusTypeDF600;
        else if (str.startsWith("DF500")) typeBit= statusTypeDF500;
        else if (publicDescription.equalsIgnoreCase(DeviceDF.nameDF800)) typeBit= statusTypeDF800;
        else if (publicDescription.equalsIgnoreCase(DeviceDF.nameDF700)) typeBit= statusTypeDF700;
        else if (publicDescription.equalsIgnoreCase(DeviceDF.nameDF600H)) typeBit= statusTypeDF600H;
        else if (publicDescription.equalsIgnoreCase(DeviceDF.nameDF600)) typeBit= statusTypeDF600;
        else if (publicDescription.equalsIgnoreCase(DeviceDF.nameDF500)) typeBit= statusTypeDF500;

        if (Config.debug(8)) LogEntry.add(17104, "New Type "+publicDescription
            +", 0x"+Util.fmtHexValue(typeBit, 8)+", replaces 0x"+Util.fmtHexValue(getModel(), 8));

        // getModel still returns the old model here, so an existing page code 33 is replaced only
        // when the model actually changes; with no page code 33 yet, getPageCode33 creates the
        // right class later.
        switch (typeBit)
        {
        case statusTypeDF700:
            if (getModel()!=statusTypeDF700 && pageCode33!=null)
            {
                setPageCode33(new PageCode33_DF700());
                DataStore.writeRecord(this);
            }
            // create the file fetcher if it didn't exist before
            if (fileFetch==null)
                fileFetch= new DFfileFetch(this);
            break;
        case statusTypeDF800:
            if (getModel()!=statusTypeDF800 && pageCode33!=null)
            {
                setPageCode33(new PageCode33_DF800());
                DataStore.writeRecord(this);
            }
            // create the file fetcher if it didn't exist before
            if (fileFetch==null)
                fileFetch= new DFfileFetch(this);
            break;
        case statusTypeDF600:
            if (getModel()!=statusTypeDF600 && pageCode33!=null)
            {
                setPageCode33(new PageCode33_DF600());
                DataStore.writeRecord(this);
            }
            break;
        case statusTypeDF600H:
            if (getModel()!=statusTypeDF600H && pageCode33!=null)
            {
                setPageCode33(new PageCode33_DF600H());
                DataStore.writeRecord(this);
            }
            break;
        case statusTypeDF500:
            if (getModel()!=statusTypeDF500 && pageCode33!=null)
            {
                setPageCode33(new PageCode33_DF500());
                DataStore.writeRecord(this);
            }
            break;
        default:
            LogEntry.add(17604, "TYPE UNKNOWN: "+publicDescription);
        }
        // Rewrites only the model bits; an unrecognised description leaves typeBit 0 and so clears
        // the model.
        this.setStatus(0x0FF0, typeBit);
    }

    String showLogFetchTable()
    {
        if(this.fileFetch==null) return "<p>No Log Files Available.</p>";
        return this.fileFetch.htmlTable();
    }

    void showStorage()
    {
        LogEntry.add(17210, "");
        LogEntry.add(17211, this.showAddress()+" Device DF: "+this.toString());
        this.getPort(1);
        this.getPort(2);
        // Calling getPort and getPageCode33 first loads linked records, so the report shows stored
        // data; with a zero page-code-33 link this creates a new empty one.
        this.getPageCode33();
        if (this.portA!=null)
          this.portA.showStorage("Port A");
        if (this.portB!=null)
          this.portB.showStorage("Port B");
        if (this.pageCode33!=null)
          this.pageCode33.showStorage("PageCode 33");
        else LogEntry.add(17212, "  No PageCode 33");
    }


    void startFetch(String name)
    {
        // Needs a collector, which exists only for DF700 and DF800 devices.
        this.fileFetch.startFetch(name);
    }


  /**  UI can change which port is "active", but when UNKNOWN, happens from Collector.mapResult(),
  *  or when file being fetched anyway.
  */
    void switchPort()
    {
        // A DF700 gets its collector here if needed and told to collect before the port changes.
        if ((getStatus()&0x0FF0)==DeviceDF.statusTypeDF700)
        {
            if (fileFetch==null)
                fileFetch = new DFfileFetch(this);
            fileFetch.setCollection();
        }
        // Switching to port B needs portB set on this object; switching back to port A is always
        // allowed.
        if ((this.getStatus()&statusPort2Current)!=0)
            this.setStatus(statusPort2Current, 0);
        else if (portB!=null)
            this.setStatus(0, statusPort2Current);
    }


    
    static String xlateNameToType(String pcName)
    {
    	String modelName;
    	
        if (nameDF500==null)                    // bring up the model-names to translate
        {
          nameDF500  = Config.getPString("DF500name",  "9200");    // values from config file, or defaults
          nameDF600  = Config.getPString("DF600name",  "9500");
          nameDF600H = Config.getPString("DF600Hname", "9580");
          nameDF700  = Config.getPString("DF700name",  "AMS");
          nameDF800  = Config.getPString("DF800name",  "SMS");
        }
    	// The last two characters of the name are the page code, e.g. "htdf6p33" becomes the DF600
    	// name followed by " PC 33", "9500 PC 33" with default Config.
    	modelName = " PC "+pcName.substring(pcName.length()-2, pcName.length());
    	// Any "htdf8" prefix maps to DF800 because DF800 report names come from
    	// PageCode33_DF800.getReportName rather than a fixed prefix.
    	if(pcName.startsWith("htdf8"))           return nameDF800+modelName;
    	else if (pcName.startsWith("htdf7p"))    return nameDF700+modelName;
    	else if (pcName.startsWith("htdf7hp"))   return nameDF700+modelName;
    	else if (pcName.startsWith("htdf6hp"))   return nameDF600H+modelName;
    	else if (pcName.startsWith("htdf6p"))    return nameDF600+modelName;
    	else if (pcName.startsWith("htdf5p"))    return nameDF500+modelName;
    	else if (pcName.startsWith("dfst"))      return "Simple Trace";    // simple trace
    	else if (pcName.startsWith("dfn"))       return "DF NAS Log Normal "+pcName.substring(9,13);
    	else if (pcName.startsWith("dfd"))       return "DF NAS Log Detail "+pcName.substring(9,13);
    	else                                     return "Unknown"+modelName;
    }

}
