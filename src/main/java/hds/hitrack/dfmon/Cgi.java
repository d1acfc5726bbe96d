package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

//=========================================
// This class is the Abstract base for CGI DataBean
// classes which will be used to generate the
// HTML pages in response to Browser command
// and response interaction with this monitor.
//=========================================
abstract class Cgi
 {
 // --------------------------------------------------------------
 // private and protected constants
 // --------------------------------------------------------------
 static final int	cId						= 90;

 static final String	badCell					= "<td class=badStatus>";
 static final String	blankCell					= "<td></td>";
 static final String	CRLF					= "\r\n";
 static final String	captionEnd				= "</strong></caption>";
 static final String	captionStart			= "<caption><strong>";
 static final String	cellRowEnd				= "</td></tr>";
 static final String	cellDivision			= "</td><td>";
 static final String	cellDivRA				= "</td><td align=\"right\">";
 static final String	cellEnd					= "</td>";
 static final String	cellStart				= "<td>";
 static final String	docEnd					= "</body></html>\n";

 static final String	entryDiv				= "</td><td>";

 static final String	headEnd					= "</th>";
 static final String	headStart				= "<th>";
 static final String	noData					= "<br>";
 static final String	normal					= "Normal";
 static final String	rowEnd					= "</tr>";
 static final String	rowStart				= "<tr>";
 static final String	tableEnd				= "</table></p>\n";
 static final String	tableStart				= "<p><table border>";
 // Style Sheet Related definitions
 static final String	head1					= "\n<html><head>\n<title>Hi-Track Monitor:";
 static final String	head2					= "</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\""
														  						  +" HREF=\"dfStyle.css\">\n</head><body>\n";
 
 static final String notInstall_Undefined		= "dtcnu";
 static final String installed_Undefined			= "dtciu";
 static final String notInstall_Defined			= "dtcnd";
 static final String colNormal					= "dtcnormal";
 static final String blocked						= "dtcblock";
 static final String standby						= "dtcstandby";
 static final String statusGood					= "statusGood";
 static final String statusWarn					= "statusWarn";
 static final String statusError					= "statusError";

 // --------------------------------------------------------------
 // Private and protected instance variables
 // --------------------------------------------------------------
 private static String styleSheetPath = null;   // Static Path to the Style Sheet (read only once)
 protected   HTTPService	parent;				// Reference to IP connection
 protected	 StringBuffer		buffer;             // Alternative Output Buffer
 protected   boolean			paramsOK;			// Set to false if param,null
 
 
 //========================================================================
 // Constructors
 // These either store a reference to the HTTPService class from the
 // actual incoming connection, or to a StringBuffer if the HTTP Response
 // is being Faked
 //========================================================================
 Cgi (HTTPService input)
  {
  parent = input;
  buffer = null;
  paramsOK = false;
  }

 Cgi (StringBuffer input)
  {
  buffer = input;
  parent = null;
  }

 // -------------------------------------------------------------------
 // Request the HTTPService instance to check the rights of the
 // current user.
 // If permission is denied, generate an "NotAllowed" form response
 // and return false, otherwise return true.
 // -------------------------------------------------------------------
 protected boolean checkUserRights (int permissionType)
	{
	return (checkUserRights(permissionType,true));
	}
	
 protected boolean checkUserRights (int permissionType, boolean responseNotAllowed)
	{
	if (parent == null) return(false);
	if (!parent.getUser().checkRights(permissionType))
		{
		if (responseNotAllowed)
			{
			parent.responseForm("NotAllowed");
			parent.getSession().delete();
			}
		return(false);
		}
	return(true);
	}


  // --------------------------------------------------------------
  // cellNotEmpty - return <br> tag if no text is passed.
  // --------------------------------------------------------------
String cellNotEmpty(String in) 
 {
 String rVal = noData;
 if (in == null) return(rVal);
 if (in.trim().length() < 1) 
  {
  return (rVal);
  }
 else 
  {
  rVal = in;
  }
 return(rVal);
}

 // --------------------------------------------------------------------------
 // Method to add an email Test button
 // --------------------------------------------------------------------------
 protected void emailTestButton (long reference)
  {
  String destination;
  String userList;
  if (parent == null) return;
  destination = Config.getPString("MailUser_Destination","");
  userList	  = Config.getPString("MailUser_UserList","");
  if (destination.length() < 1 || userList.length() < 1) return;
  
  out("<p><form method=\"post\" action=\"CGI-TESTEMAIL\">\n");
  out("<input type=\"hidden\" name=\"ref\" value=\"" + reference + "\">\n");
  out("<input type=\"submit\" name=\"cmd\" value=\"Test Email\">\n");
  out("</form></p>\n");
  out("<p>You may test the email interface by clicking the above button.");
  out("<br>This will send the current device details as an email to the users");
  out(" specified in the configuration.</p>\n");
  
  
  }


 // --------------------------------------------------------------
 // Method to embed the dfStyle.css style sheet in this buffered
 // output
 // --------------------------------------------------------------
 protected void embedStyle()
 	{
 	out("</title>\n");
 	out("<style>\n");
 	BufferedReader ip = null;
 	String line = null;
 	try
 		{
 		if (styleSheetPath == null)
 			{
 			styleSheetPath = Config.getPString("HTMLdocRoot","ftpDir") 
 											+ File.separatorChar + "dfStyle.css";
 			}
 		ip = new BufferedReader(new FileReader(styleSheetPath));
 		while ((line = ip.readLine()) != null)
 			{
 			out(line);
 			}
 		}
 	catch (IOException e)
 		{
 		LogEntry.add(691,"Cgi: FAILED TO EMBED STYLE SHEET ! - " + e.getMessage());
 		}
 	finally
 		{
 		try
 			{
 			if (ip != null) ip.close();
 			}
 		catch (IOException ig) { }
 		}
 	out("</style>\n");
 	out("<head><body>\n");
 	return;
 	}

 // ---------------------------------------------------------------
 // Method which returns the command for this command
 // ---------------------------------------------------------------
 protected String getCommand()
  {
  return("Not Defined");
  }

 // --------------------------------------------------------------------------
 // Method to obtain a non-Null parameter, logging an error message
 // and clearing paramsOK if a Null Value is returned
 // --------------------------------------------------------------------------
 protected String getNotNullParam (String params)
  {
  String ret = pget(params);
  if (ret != null) return(ret);
  LogEntry.add(692, "Cgi: Parameter '" + params + "' was null");
  paramsOK = false;
  return("null");
 }

 // -------------------------------------------
 // Method to write the response start, the
 // HTML head and the page title heading
 // -------------------------------------------
 protected void header (String title)
  {
  StringBuffer save = null;
  if (parent != null) 
  	{
   	parent.responseCode(200);
  	out(CRLF);               		// Indicate no more headers
  	}
  if (buffer != null)
  	{
  	save = new StringBuffer();
  	save.append(buffer);
  	buffer.setLength(0);
  	}
  out(head1);
  out(title);
  if (parent != null)
  	{
  	out(head2);
  	}
  if (buffer != null)
  	{
  	embedStyle();
  	}
  if (save != null)
  	{
  	buffer.append(save);
  	}
  out("<HR>\n");
  out("<h2>");
  out(title);
  out("</h2>\n");
  }

 // -------------------------------------------
 // The following method is used for output
 // -------------------------------------------
 protected void out(String line)
  {
  if(parent != null) parent.send(line);
  if(buffer != null) buffer.append(line);
  }

 // ---------------------------------------------------------------------------
 // Method to get a parameter for the current command, using the parent reference
 // ---------------------------------------------------------------------------
 protected String pget(String paramName)
  {
  return(parent.pget(paramName));
  }


 // -------------------------------------------
 // The following method is implemented by the
 // derived class to process the command and
 // send the response.
 // -------------------------------------------
 abstract void process();

 // ------------------------------------------------------------------------------
 // Method to write a table header row from an Array of header Strings
 // ------------------------------------------------------------------------------
 protected void tableHeader (String[] headers)
  {
  int		loop;
  String	entries = rowStart;

  for (loop=0; loop < headers.length; loop++)
   {
   entries += headStart + headers[loop] + headEnd;
   }
  entries += rowEnd + "\n";
  out(entries);
  }

 // ------------------------------------------------------------------------------------
 // Method to write the Table Header and Table Start strings
 // ------------------------------------------------------------------------------------
 protected void tableStart (String caption, String[] headers)
  {
  out(tableStart + captionStart + caption + captionEnd);

  tableHeader(headers);
  }

}
