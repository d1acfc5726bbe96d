/*
 * Serves a page for viewing and changing the debug/trace category bits, and applies a posted form
 * back to the configuration. Each request runs process, which checks rights and calls
 * saveDebugFlags to fold any submitted checkboxes into one bit mask. It then writes the page: a
 * script block carrying per-category weights and names, followed by one checkbox per shown
 * category whose checked state comes from Config.debug. The three static arrays are parallel and
 * indexed by category. The static weightSet is decided on the first construction and then shared
 * by every later request.
 */
package hds.hitrack.dfmon;

import java.util.Date;

final class CGI_Debug extends Cgi {
  /**
   * Parallel with categoryFlags and categoryWeights, so index i in each describes the same
   * category. Each name is also the checkbox's form field name, which saveDebugFlags reads back.
   */
  private static final String categoryNames[]   = {"GENERAL", "CALLHOME", "HTTP", "MONITOR", "DATASTORE", "SMTP", "SNMP", "SERIAL", "JLFILTERS", "SCRIPT", "SOFTMON"};
  private static final int    categoryFlags[]   = {        1, 2,           4,    8,         0x10,          0x20,   0x40,   0x80,     0x100,       0x200,    0x1000};
  /**
   * Emitted into the page's weights script array in this order, unless weightSet is Set.
   */
  private static final int    categoryWeights[] = {        10, 20,         60,   30,          60,           10,     70,     75,       80,          80,        20};

  // Set: every category weight is reported as 1, Reset: the default weights are used.
  private enum WeightSet { notSet, Set, Reset };
  /**
   * Static, so the FeatureSet lookup in the constructor happens only while this is still notSet,
   * on the first instance. A later change to FeatureSet is not seen by this class once the value
   * is decided.
   */
  private static WeightSet   weightSet = WeightSet.notSet;
  private static Date        epoch = new Date(0);  // Jan 1, 1970.

  CGI_Debug (HTTPService httpService) {
    super (httpService);
    
    if  (weightSet == WeightSet.notSet) {
    	// Case-insensitive substring match: a FeatureSet such as "Foo,TraceWeight" lowercases to
    	// contain "traceweight" and selects Set. An empty or missing value (default "") selects
    	// Reset.
    	if  (Config.getPString("FeatureSet","").toLowerCase().indexOf("traceweight") >= 0)
    		weightSet = WeightSet.Set;
    	else
    		weightSet = WeightSet.Reset;
    }
  }

  /*******************************************************************************************************/
  /***** Form Write Methods **************************************************************************/
  /*******************************************************************************************************/
  private void writeCheckbox (int categoryFlag, String categoryName, String description) {
    out ("<p><strong><input type=\"checkbox\" name=\"" + categoryName + "\"");
    // call a JScript function each time the checkbox state changes.
    out (" onChange=\"top.localWeight(this,weights,names)\"");
    // The box reflects the in-memory debug mask, so after a save it shows the bits just applied by
    // Config.setDebug.
    if  (Config.debug(categoryFlag)) {
      out (" checked>");
    } else {
      out (" >");
    }
    out ("</input>"+description+"</strong>\n");
  }

  /*******************************************************************************************************/
  /***** Form Processing Methods **************************************************************************/
  /*******************************************************************************************************/
  private void saveDebugFlags ( ) {
    /* Check that this form was called from ourself */
    if  (!"PROCESS".equals (pget("PROCESS"))) return;
    // Every category starts cleared and only fields posted as "on" set their bit. For example,
    // GENERAL and HTTP checked give 1|4 = 5. Any category not posted ends up zero in the new mask.
    int configSum = 0;

    ConfigValue changedValue = null;
    for (int jj=0; jj<categoryNames.length; jj++) {
      String value = pget(categoryNames[jj]);
      if  (value != null && value.equalsIgnoreCase ("on"))
        configSum |= categoryFlags[jj];
    }

    /* Get current Setting */
    int original = 0;
    // A missing DebugFlags item aborts the save entirely, while a non-numeric file value is
    // compared as if it were 0.
    try {
      changedValue = (ConfigValue)Config.getItem("DebugFlags");
      original = Integer.parseInt(changedValue.getFileValue());
    } catch (DF_Exception ee) {
      /* DebugFlags not found! */
      return;
    } catch (NumberFormatException ee) {
      /* DebugFlags file value NOT a number! */
      /* Treat the same as 0 */
      original = 0;
    }

    /* Anything changed? */
    if  (configSum == original)
    	return; /* No changes */

    /* Update the in memory config */
    changedValue.setFileData(String.valueOf(configSum));
    // A failure from setValue is ignored, and the fast copy and the file are still updated below.
    try {
      changedValue.setValue(configSum);
    } catch (Exception ee) {}

    /* Update the in memory 'fast' copy */
    Config.setDebug(configSum);

    /* overwrite the configuration file */
    Config.writeFile( );
  }

  protected String getCommand ( ) { return "Debug/Trace"; }
  
  void process ( ) {    
    // Stops here, before saving or building the page, when the rights check fails.
    if  (!checkUserRights(256)) return;

    /* Save change to Debug Config */
    saveDebugFlags( );

    // The save has already run, so the checkboxes written below read the updated mask.
    parent.responseCode (200);
    out ("\r\n");

    out ("\n<html><head>\n");
    // Java-Script for "Weighted Boxes"
    out ("<script type=\"text/javascript\">\n");
    out ("  <!--\n");
    out ("    var weights = new Array( ");
    // Emits one number per category, comma-separated. With weightSet Set this is eleven 1s;
    // otherwise it is the defaults 10, 20, 60, ... 20 in array order.
    for  (int ii=0;ii<categoryWeights.length; ii++) {
      if  (ii>0) 
        out(", ");
      if  (weightSet == WeightSet.Set)
    	  out("1");
      else
          out(String.valueOf(categoryWeights[ii]));
    }
    out (" );\n");
    
    out ("    var names   = new Array( ");
    // Names go out in the same order as the weights, so the page script can pair the two arrays by
    // index.
    for  (int ii=0;ii<categoryNames.length; ii++) {
      if  (ii>0) out(", ");
      out("\""+categoryNames[ii]+"\"");
    }
    out (" );\n");
    out ("  //-->\n");
    out ("</script>\n");
    
    out("<title>Hi-Track Monitor:Debug / Trace Settings");
    out("</title>\n" +
    		"<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n" +
    		"</head><body>\n");
    out ("<h3>Debug / Trace Settings</h3>\n");

    out ("<p>All debug/trace options should be disabled for normal use.\n");
    out ("Each option should be enabled only when requested by Acme Technical Support.\n");
    out ("Output from the debug/trace calls is output to the regular log files.</p>\n");
    // The form posts back to this same page. The return value of top.checkWeight, which receives
    // the weights and names arrays, decides whether the form submits.
    out ("<FORM METHOD=\"POST\" ACTION=\"/CGI-DEBUG\" onSubmit=\"return top.checkWeight(this,weights,names)\">\n");
    // saveDebugFlags requires this hidden marker before it changes anything, so a request without
    // it only displays the page.
    out ("<INPUT TYPE=\"HIDDEN\" NAME=\"PROCESS\" VALUE=\"PROCESS\"></INPUT>\n");

    writeCheckbox (categoryFlags[0], categoryNames[0], "General");
    out ("<br><ul>\n");
    out ("<li> Main-Thread activity.\n");
    out ("<li> 'Expired' file deletion.\n");
    out ("<li> Configuration.\n");
    out ("</ul></p>\n");

    writeCheckbox (categoryFlags[1], categoryNames[1], "Transport Activity");
    out ("<br><ul>\n");
    out ("<li> All transport activity (fault reporting or daily reports).");
    out ("<li> FTP transport, or");
    out ("<li> Dial-Up transport.");
    out ("</ul></p>\n");

    writeCheckbox (categoryFlags[2], categoryNames[2], "HTTP Server Actvity");
    out ("<br>HTTP Server activity, including 'CGI's\n");
    out ("<ul>\n");
    out ("<li>All data received by the server.\n");
    out ("<li>All data transmitted by the server.\n");
    out ("<li>Processing details.\n");
    out ("</ul></p>\n");

    writeCheckbox (categoryFlags[3], categoryNames[3], "DF Monitor");
    out ("<br>Additional log entries for DF Storage products.\n");
    out ("</ul></p>\n");

    writeCheckbox (categoryFlags[4], categoryNames[4], "Data Store");
    out ("<br>Data transfers to/from the Data-Store.</p>\n");

    writeCheckbox (categoryFlags[5], categoryNames[5], "Email Interface");
    out ("<br>Activity between this monitor and the Email server.</p>\n");

    writeCheckbox (categoryFlags[6], categoryNames[6], "Fibre-Channel SNMP");
    out ("<br>SNMP activity between this monitor and Fibre-Channel devices.</p>\n");

    writeCheckbox (categoryFlags[7], categoryNames[7], "Serial Device");
    out ("<br>Individual characters received on serial (transport) links.</p>");
    
    // Index 10 pairs the SOFTMON name with flag 0x1000.
    writeCheckbox (categoryFlags[10], categoryNames[10], "Software Monitor");
    out ("<br>Polling of Monitored Acme Software Products.</p>");
    
    out ("<INPUT TYPE=\"SUBMIT\" VALUE=\"Modify\" </INPUT>\n");
    out ("<INPUT TYPE=\"RESET\" VALUE=\"Reset\"></INPUT>\n");
    out ("</FORM>\n");
    out ("</p><hr>\n");
    out ("</body></html>\n");
  }
}
