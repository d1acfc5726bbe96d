package hds.hitrack.dfmon;

import java.util.TimeZone;

/**
    Html handler for the tag "jlTimeZone".
    <pre>
    Creates a select box listing all available timezones (name+offset+DST?)
    Highlights the currently selected timezone value
    Adds a select box choosing between the host OS timezone and the listed one
    </pre>
**/
final class jlTimeZone extends baseJLfilter
{

    /**
    Constructor.
    Creates the handler for <jlTimeZone> </jlTimeZone>
    @param   p   owning parent baseJLfilter to this jlTimeZone
    @param   d   device (not used)
    @param   eAr tag arguments (not used)
    **/
    jlTimeZone (baseJLfilter p, Device d, String eAr)
    {
        myEndTag = new String ("</jltimezone");
        parent = p;
    } /* jlTimeZone constructor */

    private static final int DEFAULT_TIMEOUT_MS = ( 90 * 1000);

    void processEndTag ()
    {
        String c_tzdefault  = null;
        String tzname  = null;
        Object line = null;
        StringBuffer outtext = null;
        int n = 0;

        try {
            tzname = Config.getPString("TimeZoneName");
        } catch (Exception e) {
            tzname = "" ;
        }
        String [] tzs = TimeZone.getAvailableIDs();
        if ((tzname == null) || ( tzname.length() < 1)) {
            tzname = TimeZone.getDefault().getID();
        }
        final String outTable = "<p><table>\n";
        handleChar (outTable);
        final String FormatStart = "<tr> <td>TimeZone: (Offset from UTC/GMT)</td> <td><select name=";
        handleChar (FormatStart+"\"cfg_TimeZoneName\">");
        for (int tzi = 0; tzi < tzs.length; tzi++) {
            TimeZone tz = TimeZone.getTimeZone( tzs[tzi] );
            handleChar( "<option value=\""+tzs[tzi]+'"');
            if ( tzname.equals( tzs[tzi]) ) {
                handleChar( " selected ");
            }
            handleChar( '>');
            handleChar( tzs[tzi] +"  (" + (tz.getRawOffset()/(1000*60*60)) +')');
            if ( tz.useDaylightTime() ) {
                handleChar( " uses DST");
            }
            handleChar( '\n');
        }
        handleChar ("</select></td></tr></table>\n");
        c_tzdefault = Config.getPString ("TimeZoneName", "");
        handleChar ("<table><tr>\n");
        handleChar ("<td>Use Value from Host OS?</td>");
        final String sl_ = "<select name=\"cfg_";
        handleChar ("<td>"+sl_+"tzdefault\">");
        handleChar ("<option value=\"yes\"");
        if (c_tzdefault.length () < 1) handleChar (" selected");
        handleChar (">Yes, Use Host OS Timezone</option>");
        handleChar ("<option value=\"no\"");
        if (c_tzdefault.length () > 0) handleChar (" selected");
        handleChar (">No, Use Timezone from above list</option>");
        handleChar ("</select></td></tr></table>\n");
        parent.deleteChild();
    } /* jlTimeZone processEndTag */
} /* class jlTimeZone */
