package hds.hitrack.dfmon;

/**
 * Run a specific script on a device and report whether it was started.
 */
final class CGI_RunScript extends Cgi
{

  // -----------------------------------------------------------------------------------------------
  // Member Data:
  private long deviceRef;
  private Device targetDevice;
  private String scriptName;
  
  // -----------------------------------------------------------------------------------------------
  // Constructors:
  /**
   * Create a new Run Script Object.
   */
  CGI_RunScript( HTTPService parent )
  {
    super( parent );
    deviceRef = Long.parseLong( pget( "ref" ) );
    targetDevice = Device.getDevice( deviceRef );
    scriptName = pget( "cmd" );
  }
  
  // -----------------------------------------------------------------------------------------------
  // Overriding Methods:
  /**
   * Return the command name of this handler.
   * @return		The name string.
   */
  protected String getCommand()
  {
    return "Run Script";
  }

  /**
   * This method is the entry point where the cgi process is called.
   * Runs the requested script and writes the result page.
   */
  void process()
  {
    parent.responseCode( 200 );
    out( "\r\n" );	
    
    out( "\n<html><head>\n<title>Hi-Track Monitor:" );
    out( "Script Request" );
    out( "</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n" );
    out( "<h2>Script Run Request</h2>" );
    String error = runScript();
    if( error == null )
    {
      out( "<p>Script was started successfully <br>The output will appear in the" );
      out( "Script Run Index when complete.  Use the <b>Script Index</b> menu tab to view</p>\n" );
    } else
    {
      out( "<p>Script failed to run:- " + escapeHtml( error ) + "</p>\n" );
    }
    out( "<hr>\n" );
    out( "</body></html>" );
  }

  /** Escape text so request values cannot inject markup into the page. */
  private static String escapeHtml( String text )
  {
    StringBuffer sb = new StringBuffer();
    for( int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt( i );
      switch( c )
      {
        case '&': sb.append( "&amp;" ); break;
        case '<': sb.append( "&lt;" ); break;
        case '>': sb.append( "&gt;" ); break;
        case '"': sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" ); break;
        default: sb.append( c );
      }
    }
    return sb.toString();
  }

  private String runScript()
  {
    if( targetDevice == null )
    {
      return "Invalid Device";
    }
    int mask = scriptMask( targetDevice.getStatus() );
    if( mask < 0 )
    {
      return "Invalid Device Type";
    }

    Script script = Script.getByName( scriptName, mask );
    if( script == null )
    {
      return "No Scripts Match \'" + scriptName + '\'';
    }
    script.setReason( "Demand" );
    script.run( targetDevice );
    return null;
  }

  /**
   * The Script device type flag for a device's status, -1 for a switch type no script serves.
   */
  static int scriptMask( int statusVal )
  {
    int mask = 0;
    // Pick the script mask from the device type bits of the status
    switch( statusVal & 0xf000 )
    {
      case 4096:
        mask = 8;
        break;
      case 8192:
        switch( statusVal & 0xff0 )
        {
          case 48:
            mask = 2;
            break;
          case 64:
            mask = 1;
            break;
          case 80:
            mask = 32;
            break;
          default:
            return -1;
        }
        break;
    }
    return mask;
  }
}
