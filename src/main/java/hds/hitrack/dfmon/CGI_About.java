/*
 * Builds the About page as HTML written through the inherited out() method. It shows the running
 * version and start time read from Config, the logged-on user, the JVM version, the host OS and
 * heap figures. When the FeatureSet setting contains hdstrc (any case), it also appends a form
 * that posts device selections to /CGI-SHOWLAYOUTS. The constructor sets the static trc flag that
 * showLayouts checks, so the flag reflects the most recently built instance.
 */
package hds.hitrack.dfmon;

/**
* CGI_About - Class for serving About Hi-Track page
*/

final class CGI_About extends Cgi {

//   Data Area
   
   private String      version =
         Config.getPString("Version", "*unknown*");
   /**
    * Like version above, this is read from Config when the instance is created, falling back to
    * *unknown* when the setting is absent.
    */
   private String      startTime =
         Config.getPString("StartTime", "*unknown*");
         
   static final String unknown = "*unknown*";

// Private static variables

   static boolean trc = false; 

//   Class Constructor
   
   CGI_About(HTTPService tcp) {
      super(tcp);
      String fSet = Config.getPString("FeatureSet", "");
      // trc is static, so every construction overwrites it for all instances; an empty FeatureSet
      // leaves it false and hides the layouts form.
      trc = (fSet.toLowerCase().indexOf("hdstrc") >= 0);
   }

//--------------------------------------------------------------------------
                   
   protected String getCommand() {return "About";}
   
//--------------------------------------------------------------------------
                   
   void process() {

      parent.responseCode(200); // respond success
      // The empty line ends the HTTP header section, so everything written after it is the
      // response body.
      out("\r\n");              // blank line
      
      out("\n<html><head>\n<title>Hi-Track Monitor:");
      out(getCommand());
      out("</title>\n");
      out("<LINK REL=STYLESHEET TYPE=\"text/css\" ");
      out("HREF=\"dfStyle.css\">\n");
      out("</head><body>\n");

      out("<h2>About Hi-Track Monitor</h2>\n");
      out("<hr><table border=\"0\">\n");
      
   // Display Hi-Track Version startup time
      out("<tr><th>Hi-Track Monitor Version</th><td>"+version+"</td></tr>\n");
      out("<tr><th>Monitor Started</th><td>"+startTime+"</td></tr>\n");
   
   //Display logged on user Id
      SecurityLogonUser usr = parent.getUser(); 
      // With no logged-on user the row shows *unknown*; otherwise it shows field 1 of the user
      // record.
      String luid = unknown;
      if (usr != null) {
         luid = usr.field(1);
      }
      out("<tr><th>User ID</th><td>"+luid+"</td></tr>\n");

   // Display Java Runtime
      String jrt = System.getProperty("java.vm.version");
      out("<tr><th>Java VM</th><td>"+jrt+"</td></tr>\n");

   // Display Host Operating System version
      String host = 
        System.getProperty("os.name") + " " +
        System.getProperty("os.version");
      out("<tr><th>Host OS</th><td>"+host+"</td></tr>\n");

   // Display Storage (memory) available
      Runtime jvm = Runtime.getRuntime();
      StringBuffer amb = new StringBuffer();
      // Heap sizes come back in bytes and are divided by 1048576 with integer division, so
      // 52428800 free and 134217728 total bytes show as 50Mb/128Mb.
      amb.append(jvm.freeMemory()/(1024L*1024L));
      amb.append("Mb/");
      amb.append(jvm.totalMemory()/(1024L*1024L));
      amb.append("Mb");
      out("<tr><th>Storage (free/total)</th><td>"+amb.toString()+"</td></tr>\n");
      
      out("</table><hr></body></html>\n");
     
      showLayouts();
          
      out("<p>Copyright Acme Storage Corp, 2001-2007</p>");
    
      return;
   }      

// --------------------------------------------------------------------------

   private void addCheckbox(String valueId, String text) {
      // The checkbox has no value attribute, and the label text follows the element without
      // escaping; valueId becomes the name of the form field posted when the box is ticked.
      out("<input type=\"checkbox\" name=\""+
            valueId+"\"></input>"+
      text +                 
          "\n");
   }      

//-----------------------------------------------------------------------------

   private void showLayouts() {
      
      // Without the hdstrc feature this method writes nothing.
      if (!trc) return;

      out("<h2>Show Layouts</h2>"+"\n");
      out("<p>Show Report File formats (layouts) "+
         "for the selected device types"+"\n");
      out("<br>Select devices using the check-boxes "+
         "and then clicking 'Show'.</p>"+"\n");

      out("<p>Alternately, DataStore record formats may be shown.</p>\n");
      
      out("<form method=post action=\"/CGI-SHOWLAYOUTS\">\n");
      out("<p>");
      addCheckbox ("datastore", "DataStore Format");
      out("</p><p>");
      addCheckbox ("adic", "Adic");
      addCheckbox ("archivas", "Archivas");
      addCheckbox ("brocade", "Brocade");
      addCheckbox ("cisco", "Cisco");
      addCheckbox ("inrange", "CNT / Inrange");
      addCheckbox ("mcdata", "McData");
      addCheckbox ("mcd10k", "MCD10K");
      addCheckbox ("mcdips", "McData IPS (Nishan)");           
      addCheckbox ("netapp", "NetApp");
      addCheckbox ("titan", "Titan");

      out("</p><p>");
      // Each label comes from Config with a fallback, so with DF700name unset the label is the
      // default name followed by (DF700).
      addCheckbox ("df700",Config.getPString("DF700name", "AMS") + " (DF700)");
      addCheckbox ("df600h",Config.getPString("DF600Hname", "9580") + " (DF600H)");
      addCheckbox ("df600",Config.getPString("DF600name", "9500") + " (DF600) ");
      addCheckbox ("df500",Config.getPString("DF500name", "9200") + " (DF500) ");
  
      out("</p><p><input type=\"submit\" value=\"Show\"></input>"+"\n");
      out("<input type=\"reset\" value=\"Reset\"></input>"+"\n");
      out("</p></form>"+"\n");

      out("<hr>\n");

   }      

//-----------------------------------------------------------------------------


}
