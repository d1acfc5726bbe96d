/*
 * Exports the device list to a CSV file and rebuilds the device store from such a file. Export
 * walks devices from Device.getFirst through getNextAny, builds a model string from the kind and
 * model bits of each status, and writes one 13-column line per device. Import splits each line
 * into fields, picks the device kind from the model name or else from which fields are filled,
 * then creates a DeviceDF, DeviceSW_* or DeviceFibre and writes its records through DataStore. The
 * name and mask tables are shared, so fibre and vendor names written by export are the ones import
 * matches. Import empties DataStore first, loads with caching off, and finishes by storing
 * SecurityList, which the two resolve helpers extend while lines are read.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

//*******************************
// Import/Export Devices
//*******************************
final class ImpExport
{
    private final static int logBase = 46000;
    /**
     * Indexed in step with modelNames. Masks repeat, so export writes the first name whose mask
     * matches: model bits 80 export as "NetApp", while import also accepts "na" and "netapps" for
     * 80. The three names with mask 0 import as fibre devices with no model bits.
     */
    private final short[]    modelMasks =
    { 16, 32, 48, 64, 80,
      0 , 0 , 0 , 64, 80,
      80, 320, 272, 96, 576,
      112, 128
    };
    private final String[]   modelNames =
    { "Brocade", "Cisco", "Inrange", "McData", "NetApp",
      "fc"     , "gf"   , "MaXXan" , "mcd"   , "na",
      "netapps", "mcdeos", "BrocadeGeneric", "adic", "mcdnishan",
      "archivas", "titan"
    };

    /**
     * Indexed in step with vendorNames; "hirsa" and "software" share 16, so export always writes
     * "hirsa" for it.
     */
    private final short[]    vendorMasks =
    { 16, 16, 32 };
    private final String[]   vendorNames =
    { "hirsa", "software", "hic2nas" };


    public ImpExport()
    {
    }


    public void exportDevices(String fileName)
    {
        BufferedWriter   out    = null;
        DevicePort       port   = null;
        DevicePort       port2  = null;
        Device           dev    = null;
        String           model  = "";
        String           serial = "";
        int              status = 0;
        boolean          found;


        LogEntry.add(101, "exporting to: "+fileName);

        try
        {
            out = new BufferedWriter(new FileWriter(fileName));
            dev = Device.getFirst();
            while(dev != null)
            {
                model  = "";
                serial = "";   // only switches export a serial number
                port2  = null;
                // A low nibble of 3 marks an NM device; the "NM" prefix goes in front of the model
                // name, and import strips it and restores the nibble.
                if((dev.getStatus()&0xf) == 3)
            	    model += "NM";
                port = dev.getPort(1);

                status = dev.getStatus();
                // The top nibble picks the device kind: 8192 (0x2000) fibre, 4096 (0x1000) DF,
                // 12288 (0x3000) vendor software. Any other value leaves the model as "" or "NM"
                // and port2 null.
                switch(status&0xf000)
                {
                  case 8192:
                       serial  = dev.getField(15);
                       found = false;
                       // Keeps only the model bits, e.g. status 0x2140 gives 0x140 = 320, which
                       // matches "mcdeos"; bits that match no entry export as "fc".
                       status = status&0xff0;
                       for(int ii=0; ii<modelMasks.length; ii++)
                       {
                           if(status == modelMasks[ii])
                           {
                               model += modelNames[ii];
                               found = true;
                               break;
                           }
                       }
                       if(found == false)  model += "fc";
                       port2 = dev.getPort(2);
                       break;

                  case 4096:
                       // The cast relies on every device of kind 4096 being a DeviceDF, which is
                       // what import creates for that kind.
                       model += ((DeviceDF)dev).getModelText();
                       port2  = dev.getPort(2);
                       break;

                  case 12288:
                       found = false;
                       status = status&0xff0;
                       for(int ii=0; ii<vendorMasks.length; ii++)
                       {
                           if(status == vendorMasks[ii])
                           {
                               model += vendorNames[ii];
                               found = true;
                               break;
                           }
                       }
                       // Unmatched vendor bits fall back to the first vendor name, "hirsa".
                       if(found == false)  model += vendorNames[0];
                       break;
                } // switch


                // Write the device as one CSV line.

                out.write(csvQuote(dev.getField(0)));
                out.write(',');
                out.write(csvQuote(dev.getField(1)));
                out.write(',');
                out.write(csvQuote(dev.getField(2)));
                out.write(',');
                out.write(csvQuote(dev.getField(3)));
                out.write(',');
                out.write(csvQuote(dev.getPort(1).getName()));
                out.write(',');
               	if(port2 != null)
                   out.write(csvQuote(port2.getName()));
                out.write(',');
                out.write(',');
                out.write(csvQuote(model));
                out.write(',');
                out.write(csvQuote(port.getLocal()));
                out.write(',');
               	if(port2 != null)
                   out.write(csvQuote(port2.getLocal()));
                out.write(',');
                out.write(',');         // SNMPv3 user
                out.write(',');         // SNMPv3 password
                out.write(serial);      // serial #
                out.newLine();
                dev = dev.getNextAny();
            } // while DevIter

            // Flushes the queued log entries before the file is closed.
            LogEntry.writeOut();
            out.close();
        }
        catch(RuntimeException e)
        {
            // Runtime errors go to RecordStackAndExit, while I/O and other checked failures are
            // only logged.
            new RecordStackAndExit(e);
        }
        catch(Exception e)
        {
            LogEntry.add(602, "EXPORT FAILED! - "+e);
        }
    } // exportDevices


    public void importDevices(String fileName)
    {
        BufferedReader   in      = null;
        Device           dev     = null;
        DevicePort       port    = null;
        // Sized for the widest layout, 13 columns; the parse loop drops any columns beyond that.
        String[]         fields  = new String[13];
        String           line    = "";
        String[]         models  = new String[10];
        StringBuffer     wkbuf   = new StringBuffer(50);
        String           val     = "";
        boolean          inQuote = false;
        int              tmpVM   = 0;


        // Known DF model names, including the configured aliases.

        models[0] = "df500";
        // Even slots hold the fixed DF names and odd slots the configured aliases, lowercased
        // because the lookup below uses case-sensitive equals on an already lowercased value.
        models[1] = Config.getPString("DF500name", "9200").toLowerCase();
        models[2] = "df600";
        models[3] = Config.getPString("DF600name", "9500").toLowerCase();
        models[4] = "df600h";
        models[5] = Config.getPString("DF600hname","9580").toLowerCase();
        models[6] = "df700";
        models[7] = Config.getPString("DF700name", "AMS").toLowerCase();
        models[8] = "df800";
        models[9] = Config.getPString("DF800name", "SMS").toLowerCase();

        try
        {
            in = new BufferedReader(new FileReader(fileName));

            // Start from an empty DataStore with caching disabled while importing.

            DataStore.empty();
            // Caching is turned back on only after the last line, so every record written during
            // the load bypasses the cache.
            DataStore.cacheEnable(false);

            while((line=in.readLine()) != null)
            {
                if(Config.debug(16) == true)
                    LogEntry.add(406, "line: "+line);

                // Cleared on every line, so a short line never inherits values from the previous
                // one; fields it lacks read as "".
                for(int ii=0; ii<fields.length; ii++)  fields[ii] = "";

                // Parse line into fields.
                int  jj = 0;
                // A quote toggles inQuote and is not kept; a comma outside quotes ends a field.
                // E.g. a,"b,c",d gives fields a, b,c and d with jj = 3. Once 13 fields are filled,
                // the rest of the line is ignored.
                for(int ii=0; ( (ii<line.length()) && (jj<fields.length) ); ii++)
                {
                    char ch = line.charAt(ii);
                    if(ch == '"')
                    {
                        inQuote = inQuote == false;
                    }
                    else if(ch == ',' && inQuote == false)
                    {
                        if(jj < fields.length)
                        {
                            fields[jj] = wkbuf.toString();
                            jj++;
                            wkbuf.setLength(0);
                        }
                     }
                    else   wkbuf.append(ch);
                }
                // Stores the text after the last comma, so "a,b," yields three fields, the last
                // one empty.
                if(jj < fields.length)
                {
                    fields[jj] = wkbuf.toString();
                    jj++;
                }
                // Also discards text left over when parsing stopped at the field limit.
                wkbuf.setLength(0);

                // Five fields are enough; fields[5] then reads as "" because of the clearing
                // above.
                if(jj < 5)  continue;  // Need at least 5 fields for device

                val = fields[0];
                String appHost   = val;
                val = fields[1];
                String appName   = val;
                val = fields[2];
                String domain    = val;
                val = fields[3];
                String lstName   = val;
                val = fields[4];
                String hostName  = val;
                val = fields[5];
                String ipAddr    = val;
                // The default community "public" is non-empty, so a line whose column count does
                // not overwrite it can never reach the vendor branch below.
                String snmpObj   = "public";    // community
                String snmpUser  = "";
                String snmpAuth  = "";
                String name1     = "";
                String name2     = "";
                String secName   = "";
                String model     = "unknown";
                boolean nmFlag   = false;
                boolean changed  = false;       // device record needs writing

                // The column count selects the layout. Counts of 5, 6, 9 and 11 match no case and
                // keep the defaults, model "unknown" and community "public". With 7 columns,
                // column 6 is the model, while from 8 upward column 7 is the model.
                switch(jj)
                {
                  case 7:
                       val = fields[6];
                       model = val;
                       break;

                  case 8:
                       val = fields[6];
                       snmpObj = val;
                       val = fields[7];
                       model = val;
                       break;

                  case 10:
                       val = fields[6];
                       snmpObj = val;
                       val = fields[7];
                       model = val;
                       val = fields[8];
                       name1 = val;
                       val = fields[9];
                       name2 = val;
                       break;

                  case 12:
                       snmpUser = fields[10];
                       snmpAuth = fields[11];
                       val = fields[6];
                       snmpObj = val;
                       val = fields[7];
                       model = val;
                       val = fields[8];
                       name1 = val;
                       val = fields[9];
                       name2 = val;
                       break;

                  case 13:  // with security name
                       secName = fields[12];
                       snmpUser = fields[10];
                       snmpAuth = fields[11];
                       val = fields[6];
                       snmpObj = val;
                       val = fields[7];
                       model = val;
                       val = fields[8];
                       name1 = val;
                       val = fields[9];
                       name2 = val;
                       break;
                }

                // E.g. "NMBrocade" becomes "brocade", sets nmFlag and then matches mask 16, giving
                // tmpVM 0x2010.
                val = model.trim().toLowerCase();
                if(val.startsWith("nm") == true)
                {
                    val = val.substring(2);
                    nmFlag = true;
                }

                // Figure the vendor/model of the device being added.
                tmpVM = 0;
                // The first matching name wins, and the loop stops once tmpVM is non-zero; a fibre
                // name gives 0x2000 plus its model bits.
                for(int ii=0; ((tmpVM==0) && (ii<modelNames.length)); ii++)
                {
                    if(val.equalsIgnoreCase(modelNames[ii]) == true)
                    {
                        tmpVM = 0x2000|modelMasks[ii];
                    }
                }
                // Any DF name or configured alias gives kind 4096 with no model bits.
                for(int ii=0; ((tmpVM==0) && (ii<models.length)); ii++)
                {
                    if(val.equals(models[ii]) == true)
                    {
                        tmpVM = 4096;
                    }
                }
                // With no name match, a non-empty address or second port name means DF; otherwise
                // any SNMP or security value means fibre with model bits 0; only when all of these
                // are empty are the vendor names tried, and lines still unmatched are skipped.
                if(tmpVM == 0)
                {   // Figure Vendor based on the address, name2 and the SNMP/security fields
                    if( (ipAddr.length() > 0) || (name2.length() > 0) )
                    {   // DeviceDF
                        tmpVM = 4096;
                    }
                    else
                    if( (snmpObj.length() > 0) || (snmpUser.length() > 0) ||
                        (snmpAuth.length() > 0)|| (secName.length() > 0) )
                    {   // DeviceFibre
                        tmpVM = 8192;           // Fibre w/unknown model
                    }
                    else
                    {   // Vendor specific
                        for(int ii=0; ((tmpVM==0) && (ii<vendorNames.length)); ii++)
                        {
                            if(val.equalsIgnoreCase(vendorNames[ii]) == true)
                            {
                                tmpVM = 0x3000|vendorMasks[ii];
                            }
                        }
                    }
                    if(tmpVM == 0)
                    {
                        LogEntry.add(107, "Ignoring: "+line);
                        continue;
                    }
                }

                // Create the device for the vendor type.

                if( (tmpVM&0xf000) == 4096)
                {
                    // Receives the lowercased, NM-stripped model text, which may be a name that
                    // matched no table entry.
                    dev = new DeviceDF(appHost,appName,lstName,val,hostName,ipAddr);
                    if(name2.length() > 0)
                    {
                        port = dev.getPort(2);
                        if(port != null)
                        {
                            changed = true;
                            port.setLocal(name2);
                            DataStore.writeRecord(port);
                        }
                    }
                }
                else
                if( (tmpVM&0xf000) == 12288)
                {
                    // The vendor table yields only 0x3010 and 0x3020, so "software" also produces
                    // a DeviceSW_HiRsa.
                    switch(tmpVM)
                    {
                      case 0x3010:
                           dev = new DeviceSW_HiRsa(appHost,appName,lstName,hostName);
                           break;
                      case 0x3020:
                           dev = new DeviceSW_HiC2nas(appHost,appName,lstName,hostName,ipAddr);
                           break;
                      default:
                           LogEntry.add(107, "Ignoring!: "+line);
                           continue;
                    }
                }
                else
                {
                    // Keeps the model bits for the status. The security name comes from column 12
                    // when given, otherwise from the SNMPv3 user and password pair, otherwise from
                    // the community, and is "" when all are empty.
                    tmpVM &= 0xff0;
                    if(secName.length() < 1)
                        secName = resolveSnmpV3(snmpUser, snmpAuth);
                    if(secName.length() < 1)
                        secName = resolveCommunity(snmpObj);
                    dev = new DeviceFibre(appHost,appName,domain,lstName,hostName,ipAddr,secName);
                    dev.setStatus(0xff0, tmpVM);
                    changed = true;
                }

                // Set port names when they're not blank
                if(name1.length() > 0)
                {
                    port = dev.getPort(1);
                    if(port != null)
                    {
                        changed = true;
                        port.setLocal(name1);
                        DataStore.writeRecord(port);
                    }
                }

                // mark NM devices
                if(nmFlag == true)
                {
            	   dev.setStatus(0xf, 3);
            	   changed = true;
                }

                // Written here only when a port name, the NM flag or fibre status was set on this
                // line.
                if(changed == true)
                    DataStore.writeRecord(dev);
                // Flushes the log after each line, so progress is kept even if a later line fails.
                LogEntry.writeOut();
            }
            DataStore.cacheEnable(true);
            SecurityList.store();   // keep the communities and SNMPv3 users added above
            in.close();
        }
        catch(RuntimeException e)  // RunTimeException
        {
            // line still holds the line being processed, so the log names the input that failed.
            LogEntry.add(604, "RunTime Exception: "+line);
            new RecordStackAndExit(e);
        }
        catch(Exception e)  // JVM Exception
        {
            LogEntry.add(605, "Exception: "+line);
            System.out.println("EXCEPTION! " + e);
        }
    } // importDevices


    /**
     * Maps a community string to the name of a matching entry in security list 1, matched on field
     * 1 and returning field 0. An unknown string is added as a new SecurityCommunity and used as
     * its own name; empty input returns "". New entries persist only through the
     * SecurityList.store call at the end of import.
     */
    private String resolveCommunity(String comm)
    {
        String[]      list;
        SecurityCommunity sec = null;


        if(comm.length() < 1)
        return("");

        list = SecurityList.getList(1);
        for(int ii=0; ii<list.length; ii++)
        {
            sec  = (SecurityCommunity)SecurityList.getInstance(list[ii]);
            if(sec.field(1).equals(comm) == true)
            return(sec.field(0));
        }
        // Did not find in list, so add
        SecurityList.add(new SecurityCommunity(comm));
        return(comm);
    } // resolveCommunity


    /**
     * Looks in security list 4 for an entry whose field 1 and field 2 both match and returns its
     * field 0. If user or password is empty it returns "", so the caller falls back to the
     * community. An unknown pair is added under the user name, with the password in field 2.
     */
    private String resolveSnmpV3(String user, String passwd)
    {
        String[]      list;
        SecuritySnmpV3 user3 = null;


        if((user.length() < 1) || (passwd.length() < 1))
        return("");

        list = SecurityList.getList(4);
        for(int ii=0; ii<list.length; ii++)
        {
            user3  = (SecuritySnmpV3)SecurityList.getInstance(list[ii]);
            if( (user3.field(1).equals(user) == true) &&
                (user3.field(2).equals(passwd) == true) )
            return(user3.field(0));
        }
        // Did not find in list, so add
        user3 = new SecuritySnmpV3(user);
        user3.setField(2, passwd);
        SecurityList.add(user3);
        return(user);
    } // resolveSnmpV3


    /**
     * Wraps a value in quotes only when it contains a comma, e.g. a,b becomes "a,b"; import's
     * parser strips those quotes and keeps the comma.
     */
    private String csvQuote(String val)
    {
        StringBuffer   buf = null;

        if(val.indexOf(',') < 0)
            return(val);
        buf = new StringBuffer(val.length()+2);
        buf.append('"');
        buf.append(val);
        buf.append('"');
        return(buf.toString());
    } // csvQuote
} // Class ImpExport
