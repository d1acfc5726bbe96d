package hds.hitrack.dfmon;

/**
 * This class is the handler domain part of the CGI domain header 
 * frame (ie links to global controls etc)
 */
final class CGI_MenuHead extends Cgi {
    // -----------------------------------------------------------------------
    // Member Data:
    private SecurityLogonUser user;

    // -----------------------------------------------------------------------
    // Constructors:
    
    /**
     * Creates the menu heading handler for the current user.
     * @param     service         The service control object.
     */
    CGI_MenuHead( HTTPService service ) {
      super( service );
      user = service.getUser();
    }
    
    // -----------------------------------------------------------------------
    // Private methods:
    
    /** Write out the menu item with the button style */
    private void addMenuItem( String label, String action, String info ) {
      addMenuItem( label.toLowerCase(), label, action, info );
    }

    /** Write out the menu item with the button style and a different 
     *  label to the action */
    private void addMenuItem( String command, String label, String action, String info ) {

      out( "<TD><Input type=\"button\", Name=\"" + command + "\" Value=\"" + label + "\"" + "\n" );
      out( "onClick=\"menuSelect( this, \'" + action + "\' );\"" + "\n" );
      out( "onMouseOver=\"window.status=\'" + info + "\'; return true\"" + "\n" );
      out( "onMouseOut=\"window.status=\'\';return true\"></TD>" + "\n" );
      out( " \n" );
    }

    /** This method writes the bottom of the head frame (the menu bar) */
    private void writeFooter() {
      out( "</TABLE> </TD>" + "\n" );
      out( "<TD> <TABLE ALIGN=RIGHT >" + "\n" );
      out( "<TR><TD><Input Type=\"button\" Name=\"logoff\" Value=\"Log Off\"" + "\n" );
      out( "onClick=\"termSession()\"" + "\n" );
      out( "onMouseOver=\"window.status=\'Log Off / Change User ID.\'; return true\"" + "\n" );
      out( "onMouseOut=\"window.status=\'\'; return true\"> </TD></TR>" + "\n" );
      out( "</TABLE> </TD></TR>" + "\n" );
      out( "</TABLE></FORM>" + "\n" );
      out( "</body></html>" + "\n" );
    }

    /** This method writes the top of the head frame (all the javascript etc) */
    private void writeHeader() {
      out( "\n<html><head>\n" );
      out( "<TITLE>Hi-Track Monitor: Page Manager</TITLE>\n" );
      out( "<script language=\"JavaScript\">\n" );
      out( "<!--" + "\n" );
      out( "var currentSelect = null" + "\n" );
      out( "function termSession() {" + "\n" );
      out( "  top.location.href = \'CGI-LOGON\'" + "\n" );
      out( "}\n" );
      out( "function menuSelect" );
      out( "( menuItem" );
      out( ", url )" + "\n" );
      out( "{" + "\n" );
      out( "  if ( currentSelect != null )" + "\n" );
      out( "    currentSelect.style.backgroundColor = \"#d0d0d0\"" + "\n" );
      out( "  menuItem.style.backgroundColor = \"#CCFFFF\"" + "\n" );
      out( "  currentSelect = menuItem;" + "\n" );
      out( "  parent.frames[1].location.href = url;" + "\n" );
      out( "}" + "\n" );
      out( "//-->" + "\n" );
      out( "</script>\n" );
      out( "<style type=\"text/css\">\n" );
      out( "  a{ text-decoration:none; }\n" );
      out( "  Input{ background-color:#d0d0d0; border-style: none;  }" + "\n" );
      out( "  .mainTab {font-family:verdana; font-size:10pt; position: absolute; top:52; }" + "\n" );
      out( "  h1 {color:red; text-align:center; }\n" );
      out( "</style>\n" );
      out( "</head><body>\n" );
      out( "<H1><IMG SRC=\"hdslogo.gif\" height=22 width=87>" + "\n" );
      out( "&nbsp;&nbsp;&nbsp;Hi-Track Monitor</H1>" + "\n" );
      out( "<FORM name=\"me\">" + "\n" );
      out( "<TABLE class=\"mainTab\" WIDTH=100% CellPadding=\"0\">" + "\n" );
      out( "<TR><TD> <TABLE ALIGN=\"LEFT\" CellPadding=\"3\" CellSpacing=\"0\" > <TR>\n" );
    }
    
    // -----------------------------------------------------------------------
    // Handler Section:    
    
    /**
     * Returns the cgi command line field of the request eg. Menu Head, Menu Bar etc
     */
    protected String getCommand() {
      return "Menu Head";
    }

    /**
     * This method is the entry point where the cgi process is called.
     * Writes the menu heading frame for the current user.
     */
    void process() {
      if (user == null) {
        LogEntry.add(190,"CGI_MenuHead: No User Defined !");
        return;
      }
      parent.responseCode( 200 );
      out( "\r\n" );

      // write the page HEADER, start of the CGI section
      writeHeader();

      /*
       *  As each menu item is added the buttons are compared to the list
       *  of user rights and only added to the menu list if the user has the
       *  correct access rights.
       */
      if( user.checkRights( 16 ) )
        addMenuItem( "Summary","CGI-SUMMARY","Status Summary for ALL Devices" );
      if( user.checkRights( 16 ) )
        addMenuItem( "scriptIndex","Script Index","CGI-SCRIPTINDEX","Output of the Scripts run to devices" );
      if( user.checkRights( 256 ) )
        addMenuItem( "Configuration","configFrame.html","Display / Edit Configuration Variables" );
      if( user.checkRights( 8192 ) )
        addMenuItem( "callhome","Transport History","CGI-CALLHOMEHISTORY", "History of Transport Events" );
      if( user.checkRights( 131072 ) )
        addMenuItem( "userManage","User Management","CGI-USERMANAGE","Add / Modify Delete User Accounts" );

      out( "<TD> | </TD>"+"\n" );
      
      // Output the About item
      addMenuItem( "About", "CGI-ABOUT", "About Hi-Track Monitor" );
      // write the page TAILER, end of the CGI section
      writeFooter();
      }

  }
