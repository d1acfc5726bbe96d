/*
 * Handles the logon request: with no user name or password in the request it clears any current
 * session and serves a logon form, otherwise it checks the credentials against the security list.
 * The form posts back to the same path, and its SecretId, ListId and pword fields are what the
 * constructor reads. process() is the entry point and decides between the two paths. The user name
 * is matched against field(1) of each logon user, and success yields a session whose cookie is
 * sent to the browser along with a frameset page.
 */
package hds.hitrack.dfmon;

final class CGI_Logon extends Cgi
{   
    private static final int timeout = 18000;
    private static final String cookieName = "Maryland";

    private String userName;            //Temporary, if present
    private String password;
    
    private String savedCookie;
    
    CGI_Logon(HTTPService parent)
    {
        super(parent);

        // The typed SecretId box takes precedence, and the ListId selection is used only when that
        // box is missing or empty; this is why the form tells the user to clear the box before
        // picking from the list.
        userName = pget("SecretId");
        if( (userName == null) || (userName.length() < 1) )
        {//try the selection list
            userName = pget("ListId");
        }//end if
        password = pget("pword");
        savedCookie = null;
    }//end constructor
        
    //Build the logon page using the security list    
    void buildLogonPage()
    {
        int i, hiddenCount;        
        String [] hiddenList;
        String [] gridList;
        
        // Replacing the cookie value with DELETE means the browser stops presenting the previous
        // session cookie once the logon page is shown.
        StringBuffer cookie = new StringBuffer();
        cookie.append(cookieName).append("=DELETE");   //Logoff action
        cookie.append("; expires Mon, 01-Jan-01 01:01:01 GMT");
        String cookieText = new String( cookie );
        
        // Showing the logon page always ends the caller's current session, if there is one, so
        // reaching this page acts as a logoff.
        SessionId sessionId = parent.getSession();
        if (sessionId!=null)
            sessionId.delete(); //Logoff current page
        
        parent.responseCode(200);
        
        parent.responseHeader("Set-Cookie:", cookieText);
        
        parent.responseHeader("cache-control:","no-cache");
        
        out("\n<html><head>\n");
        out("<title>Hi-Track Monitor: Logon</title>\n");
        out("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n");
        out("<meta http-equiv=\"Content-Script-Type\" content=\"text/javascript\">\n");
        out("<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n");
        out("<script language=\"JavaScript\">\n");
        out("<!--\n");
        // If the page has been loaded inside a frame, the whole window is sent back to CGI-LOGON,
        // so after a logoff the logon form replaces the old frameset rather than sitting inside
        // it.
        out("  function checkNoFrames() {\n");
        out("  if ( top.length != 0 )\n");
        out("    top.location.href = \"CGI-LOGON\"\n");
        out("  }\n");
        out("// -->\n");
        out("</script>\n");
        out("</head>\n");

        out("<body onLoad=\"checkNoFrames()\">\n");

        out("  <noscript>");
        out("<b>Javascript must be enabled for this application.</b>");
        out(" </noscript>\n");

        out("<DIV class=Project>\n");
        out("<h1><img src=\"hdslogo.gif\" height=22 width=87>\n");
        out("&nbsp;&nbsp;&nbsp;\n");
        out("Hi-Track Monitor</h1>\n"); 
      
        
        out("</DIV>\n");
        
        out("<h2>Logon to Hi-Track Monitor</h2>\n");
        
        //--Build the userName list
        hiddenCount=0;
        // Two passes over the same list: the first only counts users whose status has the 0x100000
        // bit set, so that both arrays can be sized exactly before the second pass fills them;
        // hidden users never appear in the selection list.
        String [] nameList = SecurityList.getList(2);
        for (int j=0; j<nameList.length; j++)
        {//Count the hidden users
            long status = 
                ((SecurityLogonUser)SecurityList.getInstance(nameList[j])).fieldNum(8);
             
            if( (status & 0x100000L)!=0L )
            {//Hidden
                hiddenCount++;
            }//endif
        }//end for
        gridList = new String[nameList.length - hiddenCount];
        hiddenList = new String[hiddenCount];
        int hide=0;
        int unhide=0;
        for (int i1=0; i1<nameList.length; i1++)
        {//Place in proper list
            long status = 
                ((SecurityLogonUser)SecurityList.getInstance(nameList[i1])).fieldNum(8);
             
            if( (status & 0x100000L)!=0L )
            {//Hidden
                hiddenList[hide++]=nameList[i1];
            } else
            {//Shown
                gridList[unhide++]=nameList[i1];
            }//end if
        }//end for
        
        // Example: with 3 users and 1 hidden, gridList has 2 entries, so an empty text box and a
        // selection list are both shown. With 1 visible and 0 hidden, only the text box appears,
        // prefilled with that user. With 3 visible and 0 hidden, only the list appears. With no
        // users at all, neither appears and the form carries only the password.
        boolean makeHiddenText = (hiddenCount>0) || (gridList.length==1);
        boolean makeSelection = gridList.length>1;
        boolean textSelected = gridList.length==1;
        
        out("<form name=\"Logon\" method=\"POST\" action=\"/CGI-LOGON\" >\n");
        
        if(makeHiddenText || textSelected)
        {
           if(textSelected)
           {
             out("<p>Accept this default UserId, or enter a different UserId");
           }
           else
           {
             out("<p>Enter a UserId");
           }
           out("<br><input type=\"text\" name=\"SecretId\" value=\"");
           if(textSelected)
            out(gridList[0]);
           out("\" size=\"30\" >");
           out("</input></p>\n");
           
        }//end if
        
        if(makeSelection)
        {//--The following part builds the pulldown selection list
            if(makeHiddenText)
            {
              out("<p>Alternatively, make sure the above UserId box is empty, and select");
            }
            else
            {
              out("<p>Select");
            }
            out(" one of the following UserIds\n");
            out("<br><select name=\"ListId\">\n");
   
            // Each option uses field(1) as both its value and its label, which is the same field
            // process() compares the submitted name against; users passing checkRights(2097152)
            // are marked selected.
            for (i=0; i<gridList.length; i++)
        {//Add userName to the list
                SecurityLogonUser iSec = 
                    (SecurityLogonUser)SecurityList.getInstance (gridList[i]);
            
                String s = iSec.field(1);               
                out("  <option value=\""+s+'"');
                if ( iSec.checkRights (2097152) )
                    out(" selected ");
                out(">"+s+'\n');

        }//end for
        
        out("</select>\n");
        }//endif
        
        out("<p>Enter the corresponding password and click the 'Logon' button.\n");

        out("<br><input type=\"password\" name=\"pword\" value=\"\">");
        out("</input></p>\n");
        
        out("<p><input type=\"submit\" name=\"submit\" value=\"Logon\">");
        out("</p>\n");
        
        out("</form>\n");
        
        
        out("</body></html>\n");

    } //end buildLogonPage

    //Figure out the command for the document title line 
    @Override
    protected String getCommand()
    {
        return "Logon";
    }//end getCommand()    
    
    //Check the supplied credentials and open the frame set,
    //or show the logon page when none were supplied
    @Override
    void process()
    { 
        // A null field means the form was not submitted, so the form is served instead; empty but
        // present fields still go on to the lookup and are rejected there.
        if(userName==null || password==null)
        {//No credentials supplied
            
            buildLogonPage();
            return;            
        }//end if
        String[] lst;
        int i;
        SecurityLogonUser secList = null;
        //---look it up
        lst = SecurityList.getList(2);
        // Linear search that stops at the first user whose field(1) equals the name, so if two
        // users share a name the earlier one in the list wins.
        for (i=0; i<lst.length && secList==null; i++)
        {
            SecurityLogonUser secListi = 
                (SecurityLogonUser)SecurityList.getInstance(lst[i]);
            if (userName.equals(secListi.field(1)))
            {//Found the user
                secList=secListi;
            }//end if
        }//end for
        if(secList==null)
        {//Unrecognized userId
         //Show result
            parent.responseForm("LogonRejected");
            LogEntry.add(18501,
                "User Name "+userName+" is not known");
            return;
        }//end if
        //Check password
        if( !secList.checkPassword(password) )
        {
         //Show result
            parent.responseForm("LogonRejected");
            LogEntry.add(18502,
                "User Name "+userName+
                " wrong password");
            return;
        }//end if
        //Create a session for the user; reject the logon if that fails
        SessionId iSessionId = SessionId.getInstance(
            secList, parent.getClientAddress()
                    );
        if (iSessionId==null)
        {//Failed to create SessionId - Generally an internal error
         //Show result
            parent.responseForm("LogonRejected");
            LogEntry.add(18503,
                "User Name "+userName+
                " cannot create new session");
            return;
        }//end if
        
        // The session cookie is written to the log alongside the name, so that log lines for this
        // session can be tied to the logon.
        LogEntry.add(18105,
            "Logon User "+userName+'('+iSessionId.getCookie()+')');
        
        //Do page setup
        parent.responseCode(200);
        // The browser returns this cookie under the same name that buildLogonPage overwrites with
        // DELETE, so logging off and logging on act on one cookie.
        parent.responseHeader("Set-Cookie:",
                cookieName+
                "="+iSessionId.getCookie());
        out("\r\n");
        
        out("<html><head>\n");
        out("<TITLE>Hi-Track Monitor: "+userName+"</TITLE>\n");
        out("<script src=\"HitMonClient.js\"></script>");
        // The frames load CGI-MENUHEAD and CGI-ABOUT, and the browser requests them with the
        // cookie set above.
        out("<FRAMESET ROWS=\"95,*\" BORDER=0>\n");
        out("  <FRAME NAME=\"headFrame\" SRC=\"CGI-MENUHEAD\" SCROLLING=NO>\n");
        out("  <FRAME NAME=\"bodyFrame\" SRC=\"CGI-ABOUT\">\n");
        out("<NOFRAMES>\n");
        out("<P>HTML FRAMES ARE REQUIRED !</P>\n");
        out("</NOFRAMES>\n");
        out("</FRAMESET>\n");
        out("</head></html>\n");
        return;
    }//end process()
        
}//end class CGI_Logon
