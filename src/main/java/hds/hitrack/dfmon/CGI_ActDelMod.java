/*
 * Handles the posted device form for adding, modifying or deleting a monitored device. process
 * first requires user right 1, then parseParams copies the request parameters into fields shared
 * by the other methods. An add is routed by the hidden FORM value to addDF, addFibre or
 * addSoftware. Any other SUBMIT value looks up the record named by REF and either deletes it or
 * rewrites its fields, ports and enabled state. Each path that completes sets the device field,
 * which showSuccessPage reads to build the follow-up link.
 */
package hds.hitrack.dfmon;

//-----------------------------------------------------------------------------

/**
* CGI_ActDelMod - Handles Add Device Form Response
*/
               
final class CGI_ActDelMod extends Cgi {
   
   private static final int TIMEOUT_MS = 3000;
   
//-------------------
   
   private String name, location, serial, siteId, ip1, ip2;
   private String submit, enabled, securityId;
   private String nic1, nic2, form;
   private int    count = 0;
   private long   ref;
   private boolean flag,  changed;
   private String[] messages;
   private Device device;
   private DevicePort port;
   
//-------------------------------------------------------------------------

   CGI_ActDelMod(HTTPService s) {
      super(s);
      return;
   }

//-------------------------------------------------------------------------

   private boolean addDF() {
      
      // changed records whether applyStatus altered the new device; addDF writes the record
      // whatever its value.
      changed = false;
      
      try {
         // The fourth constructor argument is always empty here, so the serial from the form is
         // not used for this type.
         device = new DeviceDF(name, location, siteId, "", ip1, ip2);
         
         setPortLocal(1, nic1);
         setPortLocal(2, nic2);
         applyStatus();
         
         DataStore.writeRecord(device);
      } catch (MonitorThreadTerminateException mtte) {
         // This is rethrown before the general Exception catch, so a thread termination is not
         // logged and turned into an add-failure page.
         throw mtte;
      } catch (Exception ex) {
         LogEntry.add(3601,"FAILED TO CREATE ENTRY - "+ex);
         messages = new String[2];
         messages[1] = ex.toString();
         parent.responseForm("addFailed", messages);
         return false;
      }
      return true;

   }

//-------------------------------------------------------------------------

   private boolean addFibre() {
      
      changed = false;
      
      device = new DeviceFibre(name, location, serial, siteId, ip1, ip2,
                  securityId);
      
      setPortLocal(1, nic1);
      setPortLocal(2, nic2);
      applyStatus();
               
      // For this type the record is written here only when applyStatus has disabled the device.
      if (changed) {
         DataStore.writeRecord(device);
      }
      return true;

   }

//-------------------------------------------------------------------------

   private boolean addSoftware() {
      
      changed = false;
      String devType = getNotNullParam("DEVTYPE");
      // An empty DEVTYPE defaults to HiRSA; an unrecognised value is logged with 3606 and returns
      // false, which process reports as a failed add.
      if (devType.length() < 1) {
         devType = "HiRSA";
      }
      
      if (devType.equals("HiRSA")) {
         device = new DeviceSW_HiRsa(name, location, siteId, ip1);
      } else if (devType.equals("C2NAS")) {                   
         device = new DeviceSW_HiC2nas(name, location, siteId, ip1, ip2);
      } else {
         LogEntry.add(3606,"BAD DEVICE TYPE: "+devType);
         return false;
      }
         
      applyStatus();
      if (changed) {
         DataStore.writeRecord(device);
      }
      return true;

   }

//-------------------------------------------------------------------------

   private boolean parseParams() {
   
   // Validate all parameter values

      paramsOK = true;
   
      submit = getNotNullParam("SUBMIT");
      name = getNotNullParam("NAME");
      location = getNotNullParam("LOCATION");
      siteId = getNotNullParam("SITE_ID");
      ip1 = getNotNullParam("IP1");
      ip2 = getNotNullParam("IP2");
      // ENABLED is read with pget, unlike the others, so it may be null; applyStatus and process
      // treat null as not enabled.
      enabled = pget("ENABLED");
      serial = getNotNullParam("SERIAL");
      nic1 = getNotNullParam("NIC1");
      nic2 = getNotNullParam("NIC2");
      securityId = getNotNullParam("SECURITYID");
      form = getNotNullParam("FORM"); //hidden
      
      // SUBMIT is compared ignoring case, so Add and ADD both take the add path and skip REF.
      if (!submit.equalsIgnoreCase("add")) {
      // not Add Device, so we must have device reference
         String refStr = getNotNullParam("REF");
         try {
            ref = Long.parseLong(refStr); //number
         } catch (NumberFormatException nfe) {
            LogEntry.add(3612,
             "INVALID DEVICE REFERENCE: "+refStr);
            // An unparseable REF becomes 0, which the ref < 12 test below rejects; for example,
            // REF=abc and REF=11 both produce the formError page, while 12 passes on to the record
            // lookup.
            ref = 0;
         }
      }

      // paramsOK is reset at the top and nothing in this method clears it, so this branch depends
      // only on the inherited parameter reads.
      if (!paramsOK) {
      // found a parameter error
         parent.responseForm("formError");
         return false;
      }
      if (!submit.equalsIgnoreCase("add") &&
             ref < 12) {
      // Not an Add operation, so must have valid reference
          LogEntry.add(3702,"BAD REFERENCE - "+pget("REF"));
          parent.responseForm("formError");
          return false;
       }
       
      return true;
   }   

//--------------------------------------------------------------------------
                   
   protected String getCommand() {
      return "Device Management";
   }
   
//--------------------------------------------------------------------------
                   
   void process() {
   
      boolean added = false;
      
   // stop unless the user has the required rights
      if (!checkUserRights(1)) return;

      if (!parseParams()) return;

   // If processing Add Device, simply route the function
      if (submit.equalsIgnoreCase("add")) {
         // Upper-casing makes the FORM match case-insensitive, so addFibre selects ADDFIBRE.
         if (form == null) {
            form = "(null)";
         }
         form = form.toUpperCase();
         
         if ( form.equals("ADDDF")) {
            added = addDF();
         } else if ( form.equals("ADDFIBRE")) {
            added = addFibre();
         } else if ( form.equals("ADDSOFTWARE")) {
            added = addSoftware();
         } else {
            LogEntry.add(3610,"BAD FORM NAME: "+form);
         }
         // This covers both an unknown FORM name and an add method that returned false.
         if (!added) {
           parent.responseForm("addFailed");
           return;
         }
         
         LogEntry.add(3103, "Add Device Name(" +name+ ")"
         + " Location("+location+")"); 
          
      } else {   
      // Handle other (modify or delete) Device request
         DataStoreEntry dse = DataStore.getSpecific(ref);
         // The lookup must return an entry whose class name starts with hds.hitrack.dfmon.Device,
         // which guards the casts to Device below.
         if ((dse == null) ||
                (!dse.getClass().getName().startsWith(
                  "hds.hitrack.dfmon.Device"))) {
            LogEntry.add(3611,"BAD DEVICE REFERENCE: "+ref);
            parent.responseForm("FormError");
            return;
         }
   
         if (submit.equalsIgnoreCase("delete")) {
         // Delete Device Operation
            device = (Device)dse;
            device.setStatus(15,0);
            LogEntry.add(3104, "Delete Device: "+device.getField(-2)); 
            dse.delete();
         } else {          
         // MODIFY DEVICE Operation
         
            device = (Device)dse;
            device.setField(0,name);
            device.setField(1,location);
            device.setField(3,siteId);
            
         //Fibre device: update security id, flag status if serial changes 
            if ((device.getStatus() & 0xf000) == 8192) {
               device.setField(15,securityId);
               // This comparison has to run before setField(2, serial) below overwrites the old
               // value; a different serial sets status flag 524288.
               if (!device.getField(2).equals(serial)) {
                  device.setStatus(524288,0);
               }
            }
            device.setField(2,serial);
   
            DevicePort port = device.getPort(1);
            // The NIC of port 1 is changed only when IP1 is not empty, but the port name is always
            // replaced with IP1, even an empty one.
            if (ip1.length() > 0) {
               port.setLocal(nic1);
            }
            port.setName(ip1);
            
            // The top status nibble picks the device class: 4096 is cast to DeviceDF, 8192 to
            // DeviceFibre and 12288 to DeviceSoftware; any other value leaves the second port
            // untouched.
            if ((device.getStatus() & 0xf000) == 4096) {
         //Handle different Device Types
               ((DeviceDF)device).addPort(ip2);
               DevicePort port1 = device.getPort(2);
               // getPort(2) is checked for null, so a device that still has no second port after
               // addPort is left as it is.
               if (port1 != null) {
                  port1.setLocal(nic2);
                  DataStore.writeRecord(port1);
               }
            } else if ((device.getStatus() & 0xf000) == 8192) {
               ((DeviceFibre)device).addPort(ip2);
                  DevicePort port1 = device.getPort(2);
                  if (port1 != null) {
                     port1.setLocal(nic2);
                     DataStore.writeRecord(port1);
                  }
            } else if ((device.getStatus() & 0xf000) == 12288) {
               ((DeviceSoftware)device).addPort(ip2);
                  DevicePort port1 = device.getPort(2);
                  if (port1 != null) {
                     port1.setLocal(nic2);
                     DataStore.writeRecord(port1);
                  }
            }
         
            // Enabling changes the state only when the low status nibble is 3, the value
            // applyStatus uses to mark a device disabled. For example, a low nibble of 3 becomes 5
            // and field 4 is set to Re-Enabled, while any other state is kept.
            if ((enabled != null) &&
               (enabled.equalsIgnoreCase("enabled"))) {
            // Device is intended to be enabled
               if ((device.getStatus() & 0xf) == 3) {
               // Re-enable device
                  device.setStatus(15,5);
                  device.setField(4,"Re-Enabled");
               }
            } else {
            // Device is intended to be disabled
               device.setStatus(15,3);
            }

            device.setDate(10);
            DataStore.writeRecord(device);
            LogEntry.add(3105, "Modify Device: "+device.getField(-2)); 
         }
      }
      
      // Only the successful add, delete and modify paths reach this point; each failure path above
      // has already sent a form and returned.
      showSuccessPage();
      return;
   }      

//--------------------------------------------------------------------------

   private boolean setPortLocal(int index, String nicParm) {
   
      port = device.getPort(index);
      // A device without a port at this index is skipped; an existing port is written only when
      // its NIC assignment differs from the form value.
      if (port == null) return true;
      
      if (!nicParm.equals(port.getLocal())) {
      // change the NIC assignment to this port
         port.setLocal(nicParm);
         DataStore.writeRecord(port);
         return true;
      }
      return true;

   }

//--------------------------------------------------------------------------

   private boolean applyStatus() {
   
      // When ENABLED is enabled (any case), the device status and changed are left untouched.
      if ((enabled != null) && (enabled.equalsIgnoreCase("enabled"))) {
         return false;
      }
      
   // not enabled, so mark the device disabled
      device.setStatus(15,3);
      changed = true;
      return true;
   }
   
//--------------------------------------------------------------------------

   private void showSuccessPage() {
         
      parent.responseCode(200);
      out("\r\n");
      out("\n<html><head>\n<title>Hi-Track Monitor:");
      out("Response (Success)");
      out("</title>\n");
      out("<LINK REL=STYLESHEET TYPE=\"text/css\" ");
      out("HREF=\"dfStyle.css\">\n");
      out("</head><body>\n");

      // SUBMIT is escaped with htmlText because it is echoed back from the request.
      out("<h2>"+htmlText(submit)+" Successful</h2><hr>\n" );
      out("<P> The requested "+htmlText(submit)+
         " operation on the Device database was completed successfully.</p>");
      out("<p>Use the Menu Buttons to add another device, or select another function.");

   // If it is appropriate to do so, allow user to re-visit 
   // the modify panel with a menu

      if (!submit.equalsIgnoreCase("delete")) {
         out("<br>Goto <A Href=\"");
         // Apart from DF types, bits 4 to 11 of the status choose the page. For example, status
         // 0x2070 gives 0x2000 in the top nibble and 112 from the 0xff0 mask, so the link goes to
         // ModDelInrange.
         if ((device.getStatus() &
               0xf000) == 4096) {
         // DF
            out("ModDel");
         } else {
         // Default other device type
          switch (device.getStatus() &
                  0xff0) {
         // Vary according to it's model
             case 16:
             case 32:
             case 64:
             case 320:
             case 576:
                out("ModDelFibre"); break;
             case 48:
             case 112:
                out("ModDelInrange"); break;                
             // Any model value not listed, including 0, falls through to ModDelSerial.
             default: out("ModDelSerial");
          }
       }
       out(".jlml?ref="+device.getField(-4));
       out("\">add a similar device</A>"+"\n");
      }

      out("</p><HR></BODY></HTML>\n");
   
      return;
   }      

//--------------------------------------------------------------------------

   private static String htmlText(String text) {
      // Replaces the five HTML-significant characters with entities and copies all others, so
      // Add<b> becomes Add&lt;b&gt;; an empty string gives an empty result.
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         switch (c) {
            case '<':  sb.append("&lt;"); break;
            case '>':  sb.append("&gt;"); break;
            case '&':  sb.append("&amp;"); break;
            case '"':  sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default:   sb.append(c);
         }
      }
      return sb.toString();
   }

//--------------------------------------------------------------------------

}
