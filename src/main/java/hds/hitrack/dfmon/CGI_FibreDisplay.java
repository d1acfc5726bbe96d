package hds.hitrack.dfmon;

abstract class CGI_FibreDisplay extends Cgi
{   
    private static final int timeout = 90000;
    
    protected DeviceFibre device;
    protected FibreSystemData sys;
    protected int color;                //Color of last cell added
    protected long devReference;        //Reference to display
    protected String headerText;        //Text to display as the header
    protected TriState showMetrics;
    protected boolean defaultSystemTable;
  
    CGI_FibreDisplay (HTTPService parent, int deviceType)
    {
        super(parent);
        devReference = Long.parseLong(pget("ref"));
        device = (DeviceFibre)DataStore.getSpecific (devReference);
        if ((device.getStatus() & 0xff0) != deviceType)
        {
            device = null;
            LogEntry.add(90601, "(CGI_FibreDisplay) REFERENCE INVALID: "+
                                    devReference);
        }
        showMetrics = TriState.notSet;
        defaultSystemTable=true;
    }
    CGI_FibreDisplay (StringBuffer targetURL, DeviceFibre d, int deviceType)
    {
        super(targetURL);
        device = d;
        if(device == null)
            return;
        if ((device.getStatus() & 0xff0) != deviceType)
        {
            device = null;
            LogEntry.add(90601, "(CGI_FibreDisplay) REFERENCE INVALID: "+
                                    d.getStartAddress() );
        }
        showMetrics = TriState.notSet;
        defaultSystemTable=true;
    }
    
    /**
     * Write the tables specific to the device type.
     */
    protected abstract void deviceSpecificTables();
    
    //Add cell (data item) to the table line. The table must have
    //been started with the tableStart() method.
    //Set the color before the call.
    //This method may be called successively
    protected void cellOut (String cellValue)
    {
        switch(color)
        {
          case 1: //good
           out("<td class=statusGood>");
           break;
          case 2: //warning
           out("<td class=statusWarn>");
           break;
          case 3: //error
           out("<td class=statusError>");
           break;
          case 0: //no color
          default:
           out("<td>");
           break;
        }//end switch        
        out(cellNotEmpty(cellValue)+"</td>"+"\n");
    }//end cellOut() 
      
    protected void deviceTable()
    {
        final String [] deviceFields =
        {
            "Name",
            "Location",
            "Site ID.",
            "IP Address",
            "Local Interface",        
            "Security ID.",
            "Status" 
        };
        final String [] timeFields =
        {
            "Created",
            "Modified",
            "Last Reported Failure",
            "Last Communication"
        };
        DevicePort dp = device.getPort(1);
        int status;
    
        tableStart("Device", deviceFields);

        out("<tr><td>"+cellNotEmpty(device.getField(0))+
            "</td>"+"<td>"+cellNotEmpty(device.getField(1))+"</td>");

        out("<td>"+cellNotEmpty(device.getField(3))+"</td>");

        out("<td>"+cellNotEmpty(dp.getName())+"</td>");   //IP Address
        out("<td>"+cellNotEmpty(dp.getLocal())+"</td>");  //Local interface
        
        out("<td>"+cellNotEmpty(device.getField(15))+"</td>");

        status = device.getStatus() & 0xf;
        switch (status)
        {
          case 1:
           out("<td class=goodStatus>");
           break;
          case 2:
          case 5:
           out("<td class=badTime>");
           break;
          case 3:
           out("<td class=notMonitored>");
           break;
          case 4:
           out("<td class=badStatus>");
           break;
          default:
           out("<td>");
           break;
        }//end switch
        out(cellNotEmpty(device.getField(4))+"</tr>");
        out("</table></p>\n");
        
        tableStart("Timestamps", timeFields);
        
        out("<tr><td>"+
            Util.date2String(device.getDate(9),Util.displayTimestamp)+
            "</td><td>"+
            Util.date2String(device.getDate(10),Util.displayTimestamp)+
            "</td><td>"+
            Util.date2String(device.getDate(11),Util.displayTimestamp)+
            "</td>");
        if ((device.getStatus() & 0xf) == 3)
           out("<td class=notMonitored>");
        else
           out("<td>");
        out(Util.date2String(device.getDate(7),Util.displayTimestamp)+
            "</td>"+"</tr>");
        
        out("</table></p>\n");
        
        final String repType = device.getField(5);
        if ( repType!=null && repType.length()>0)
        {//-- Add the last report trigger when present
            out("<p><table border>");
            out("<tr><th>Last Report Trigger: </th>");
            out("<td>"+repType+"</td>");
            out("</tr>");
            out("</table></p>\n");
        }//end if
    }//end deviceTable() 
    
    //Figure out the command for the document title line 
    @Override
    protected String getCommand()
    {
        return headerText;
    }//end getCommand()    
    
    //Build the page for the device
    @Override
    void process ()
    {
        color=0;
        sys = device == null ? null : device.getDataRecord();
        //--Display what we've collected and know
        header(headerText);
        if (device==null)
        {
            out("<p> <strong>" +
                "LOGIC ERROR!</strong>\n");
                out("<br>Supplied reference was invalid.</p>\n");
        }//end if
        else
        {//Display device parameters
            deviceTable();
            switch(showMetrics)
            {
              default:    //TriState.notSet:
                //First time accessed - does the feature set say to show metrics?
                showMetrics =
                    Config.getPString("featureSet","").indexOf("dismetrics")>=0
                        ?TriState.setTrue:TriState.setFalse;
                if(showMetrics == TriState.setFalse)
                    break;
              case setTrue:
                out(device.metrics.showHtml());
                break;
              case setFalse:
                break;
            }//end switch

            //Only when data has been collected
            if (device.getDate(8).getTime()!=0)
            {//Remaining tables with data
            
                if (defaultSystemTable)    
                    systemTable();
    
                deviceSpecificTables();
                scriptButtons();           
                emailTestButton(devReference);
            }//endif
        }//end else       
        out("<hr>\n");     
        out("</body></html>");
    }//end process()

//Section: BUTTON(s) FOR RUNNING SCRIPTS

    //Create buttons for any applicable Scripts
    private void scriptButtons()
    {
        String [] scripts = Script.getNames(CGI_RunScript.scriptMask(device.getStatus()));
   
        if(scripts==null)
            return;
        switch(scripts.length)
        {
         case 0:
            return;
         case 1:
            out("<p>The following Script may be run to this device\n");
            break;
         default:
            out("<p>Click any of the following buttons to run the Script to this device\n");
            break;
        }
        out("<form method=\"post\" action=\"CGI-RUNSCRIPT\">\n");
        out("<input type=\"hidden\" name=\"ref\" value=\""+
            devReference+"\""+">\n");
        //Create buttons to run all Scripts
        for(int i=0; i< scripts.length; i++)
            out("<input type=\"submit\" name=\"cmd\" value=\""+
                   scripts[i]+"\""+">\n");
        out("</form>\n");
    }
    
    /**   
      * Display a table of sub-objects. 
      *
      * @param tableTitle is the label for the table given by the caller.
      * @param fields the indexes of the fields of interest in the sub-object;
      *        their names are taken from the first sub-object as column heads.
      * @param address index of the device sub-element being examined.
      *        Not range tested!
      * @param showAll when true shows every row, otherwise rows whose
      *        fields are all empty are hidden.
     **/
    protected void subObjectTable
    (
     String tableTitle, 
     int[] fields,
     int address, 
     boolean showAll
    )
    {
        Integer [] index;        
        FibreSubObject sub;
        int i,j,k;  //record,column,hide test
        index = sys.getSet(address,true);
        if (index.length < 1) {
         out("<p>"+"<strong>No "+tableTitle+" Entries.</strong>"+"</p>\n");
         return;
        }//end if
        //The first record gives the column names
        sub = sys.getSub(address,index[0]);
        
        String [] v = new String[fields.length];

        for (i=0; i<v.length; i++)
            v[i] = sub.getFieldView(fields[i]).name;
        
        tableStart(tableTitle,v);
        
        for (i=0; i<index.length; i++)
        {//Add each record
            sub = sys.getSub(address,index[i]);
            if (sub==null)
                break;
            
            //Decide if record should be hidden
            boolean v1 = showAll;

            for (k=0; v1==false && k<fields.length; k++)
                if (sub.getFieldView(fields[k]).value.trim().length() > 0)
                    v1=true;
            if ( !v1 )
                continue;
                
            
            out("<tr>");
            for (j=0; j<fields.length; j++)
            {
                FieldView fv = sub.getFieldView(fields[j]);
                color = fv.color;
                cellOut(fv.value);
            }//end for
            out("</tr>");
        }//end for
        out("</table></p>\n");
    }//end subObjectTable()
    
    
    //Display table for the system attached to this device
    //Assumes that the device exists!
    private void systemTable()
    {   
        FieldView f;
        int x;
        out("<p><table border><caption><strong>System</strong></caption>");
        out("<tr><th>Field Name</th>"+"<th>Value</th></tr>");
        


        for (x=0; x<sys.fieldNum(-5); x++)
        {
            f = sys.getFieldView(x);
            if (f!=null)
            {//Include a valid field
                out("<tr><th>"+f.name+"</th>");
                
                color = f.color;
                
                if(f.name.equals("Up Time"))
                {
                cellOut(sys.field(x));
                }
                else
                {
                cellOut(f.value);
                }
                
                out("</tr>");
            }//end if 
        }//end for

        out("</table></p>\n");
    }//end systemTable()  
    
    //Whether metrics are shown; notSet until first decided
    enum TriState
    {
        notSet,
        setTrue,
        setFalse
    }
 
}//end class CGI_FibreDisplay
