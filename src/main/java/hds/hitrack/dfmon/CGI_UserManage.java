package hds.hitrack.dfmon;

// ---------------------------------------------------------
// User Management Page (Administration to manage User Details)
// ---------------------------------------------------------
final class CGI_UserManage extends Cgi
	{
	// Persitent values for current settings and selection
	private static final String		displayTypeKey		= "UM displayType";
	private static final String		detailUserKey		= "UM detailUser";
	private static final String		addNewUserLabel		= "-Add New User Here-";
	private SecurityInterface		selectedSecurity;		// Currently displayed Security Object
	private String				selectedName;			// The name of the displayed User Object
	private SessionId				session;				// Current session ID
	private String				typeDescription		= "";	// Current Displayed Type Description
	private int					currentType			= 0;	// Currently Displayed Type
	private int					displayType;			// Persistent Current Display Type

	// Constructor uses the HTTPService object for I/O, session and command parameters
	CGI_UserManage (HTTPService httpInput)
		{
		super(httpInput);
		session			= httpInput.getSession();
		if (session != null)
			{
			// Without a stored value the page opens on type 2, the user type table.
			displayType 	= (int)session.getPersistentLong(displayTypeKey,2);
			selectedName	= session.getPersistentString(detailUserKey,null);
			}
		}
   
    // Method to decode an encoded name string (see encodeName below)
    // Sequence of tokens - L = following character is Lower case, U = following is Upper case
    private String decodeName (String encoded)
    	{
    	StringBuffer decoded;
    	char		loop;
    	decoded		= new StringBuffer(encoded.length());
    	for (int i=0; i < encoded.length(); i++)
    		{
    		loop		= encoded.charAt(i);
    		switch (loop)
    			{
    			case 'L':
    				i++;
    				decoded.append(Character.toLowerCase(encoded.charAt(i)));
    				break;
    			case 'U':
    				i++;
    				decoded.append(encoded.charAt(i));
    				break;
    			default:
    				decoded.append(loop);
    				break;
    			}
    		}
    	return(decoded.toString());
    	}
    	
    // Method to encode a name so that it contains no lower case letters,
    // used in the names of the delete parameters (see above decode)
    private String encodeName (String decoded)
    	{
    	StringBuffer encoded;
    	char		loop;
    	encoded	= new StringBuffer(decoded.length()*2);
    	for (int i=0; i < decoded.length(); i++)
    		{
    		loop		= decoded.charAt(i);
    		if (Character.isUpperCase(loop)) encoded.append('U');
   			if (Character.isLowerCase(loop)) encoded.append('L');
   			encoded.append(Character.toUpperCase(loop));
  			}
    	return(encoded.toString());
    	}

	// ---------------------------------------------------------------
	// The details of this command
	// ---------------------------------------------------------------
	protected String getCommand()
		{
		return("User Management");
		}

	// ---------------------------------------------------------------------
	// Method to process the send and CGI command parameters and send the response
	// ---------------------------------------------------------------------
	void process()
		{
		handleParams();
		// handleParams may already have sent a response, and a second page must not be written
		// after it.
		if (parent.isResponseSent()) return;
		header("User Management");
		out("<p><form name=\"userform\" method=\"post\" action=\"/CGI-USERMANAGE\"");
		out("onSubmit=\"return top.passwordCheck(this)\">\n");
		// Must run before either table is written, because it sets currentType and typeDescription
		// from displayType. If no type matches displayType, both keep their previous values.
		writeTypeSelector();
		// Type 2 gets the user type table; every other type gets the security table with delete
		// fields and the add row.
		if (currentType == 2)
			{
			writeUserTypeTable();
			}
		else writeSecurityTable();
		writeDetail();
		out("</form><hr>\n");
		out(docEnd);
		}

	// ------------------------------------------------------------------------------------
	// Method to handle the parameters for this page, handling deletions and entry changes
	// GET method, only ID parameter is passed - default values are displayed.
	// POST method, rows may be deleted or added, or the current selected row is processed.
	// ------------------------------------------------------------------------------------
	private void handleParams()
		{
		boolean changeMade		= false;
		String thisSec			= null;
		int    newType			= 0;
		String parmData[];
		String theParam;
		
		//----------------------------------------------------------------
		// Get Method - test for the command
		//----------------------------------------------------------------
		if (parent.getHttpCmd().equalsIgnoreCase("get"))
			{
			theParam = parent.getParam("id");
			if (theParam == null) return;
			for (int i=0; i< SecurityList.displayDescriptions.length; i++)
				{
				// The id matches a description with its spaces replaced by underscores, e.g. "A B"
				// is matched by "A_B".
				if (theParam.equals(SecurityList.displayDescriptions[i].replace(' ','_')))
					{
					currentType = SecurityList.displayTypes[i];
					displayType = currentType;
					session.storePersistent(displayTypeKey, new Long(displayType));
					return;
					}
				}
			return;
			}
			
		
		//----------------------------------------------------------------
		// If any Delete parameters - process them..
		//----------------------------------------------------------------
		parmData 		= parent.pSearch("delete_");
		for (int i=0; parmData != null && i < parmData.length; i++)
			{
			// A row is deleted only when its field holds "delete" in any case; an empty or other
			// value leaves it alone.
			if ("delete".equalsIgnoreCase(parent.pget(parmData[i])))
				{
				// Skips the 7 characters of "delete_" so that only the encoded security name is
				// decoded.
				SecurityList.delete(decodeName(parmData[i].substring(7)));
				changeMade = true;
				}
			}
		thisSec = selectedName;	
			
		//----------------------------------------------------------------
		// Now handle the current entry change
		//----------------------------------------------------------------
		SecurityInterface currentEntry = SecurityList.getInstance(thisSec);
		if (currentEntry != null)
			{
			// Deletions are handled before the selected entry's form. If processForm changes the
			// name in field(0), the entry is removed under its old name and added again under its
			// new one.
			if (currentEntry.processForm(parent))
			 	{
			 	changeMade = true;
			 	if (!thisSec.equals(currentEntry.field(0)))
			 		{
			 		SecurityList.delete(thisSec);
			 		SecurityList.add(currentEntry);
			 		}
				}
			}
			
		//----------------------------------------------------------------
		// Now handle additional entries entered in the blank row OR new Selection
		//----------------------------------------------------------------
		theParam = parent.pget("detail");
		String addNew = parent.pget("newUser");
		if (theParam != null && !theParam.equals(selectedName))
			{
			selectedName = theParam;
			session.storePersistent(detailUserKey, selectedName);
			}
		// The blank row always submits its label text, so only a changed value adds a user. The
		// user gets the type in effect before this request's typelist choice, which is applied
		// below.
		if (addNew != null && !addNew.equals(addNewUserLabel))
			{
			SecurityList.add(displayType,addNew);
			selectedName = addNew;
			session.storePersistent(detailUserKey, selectedName);
			changeMade = true;
			}
		newType = (int)Util.xlateLong(parent.pget("typelist"));
		// Only positive type numbers are taken, so a missing or zero typelist keeps the current
		// type.
		if (newType > 0 && newType != displayType)
			{
			displayType = newType;
			session.storePersistent(displayTypeKey, new Long(displayType));
			}
			
		// The list is stored at most once per request, and only after a delete, an edit or an add.
		if (changeMade) SecurityList.store();	// Store given any changes
		}

	// --------------------------------------------------------------------------------
	// Method to write the main security table.
	// First send a sub-heading and brief description of the control of this page.
	// Each entry in the table enables the delete and refresh of settings
	// --------------------------------------------------------------------------------
	private void writeSecurityTable ()
		{
		String	headers[] = { "Detail" , "Security Name","Delete?"	};
		int		i;						// Row Number
		String	radio;					// Radio button
		String	radioCell;				// Cell containing radio button
		
		//-----------------------------------------------------------------------
		// Write a description as the heading
		//-----------------------------------------------------------------------
		out("<h3>Currently Defined '" + typeDescription + "' Security Objects</h3>\n");
		out("<p>The table displayed below shows all Security Objects of type '" + typeDescription + "'.");
		out("<br>All Security Objects are identified by a <strong>Security Name</strong>, ");
		out("which must be unique amongst all Security Objects.");
		out("<br>The table allows new Security Objects (" + typeDescription +") to be defined, ");
		out("and current objects to be deleted.  The object selected by the <strong>Detail</strong>");
		out(" column may be configured in tables lower down this page.");
		out("<br>The Security Name cannot be changed in this table - it may be changed in the");
		out(" detail display for a Security Object.</p>");
		out(SecurityList.description(currentType));
		out(tableStart);
		tableHeader(headers);
		
		//------------------------------------------------------------------------------------
		// Write the display lines for each user
		//------------------------------------------------------------------------------------
		String thisSec[]   = SecurityList.getList(currentType);
		boolean found	  = false;
		for (i=0; found==false && i < thisSec.length; i++)
			{
			if (thisSec[i].equals(selectedName))
				found = true;
			}
		// A name left over from another type is dropped, and the first row becomes the selection.
		// With an empty list selectedName stays null, and the loop below never calls equals on it.
		if (found == false) selectedName = null;
		if (selectedName == null && thisSec.length > 0) selectedName = thisSec[0];
		for (i=0; i < thisSec.length; i++)
			{
			SecurityInterface secObj = SecurityList.getInstance(thisSec[i]);
			radio = "<input type=\"radio\" name=\"detail\" value=\"" + thisSec[i] + '"';
			if (selectedName.equals(thisSec[i]))
				{
				radio += " checked ";
				// selectedSecurity is set only for the checked row. If no row matches, it stays
				// null and writeDetail shows the no-selection message.
				selectedSecurity = secObj;
				}
		 	radioCell = radio + "></input>";
			out(rowStart + cellStart + radioCell
							+ cellDivision + secObj.field(0)
							+ cellDivision 
							+ "<input type=\"text\" name=\"delete_" + encodeName(thisSec[i])
							+ "\" maxLength=6></input>" 
							+ cellEnd + rowEnd);
			}
		//-----------------------------------------------------------------------
		// Add a blank line for the new user
		//-----------------------------------------------------------------------
		out(rowStart + "<td><br></td>" + cellStart
					 + "<input type=\"text\" name=\"newUser\" value=\"" + addNewUserLabel 
					+ "\"maxLength=40></input></td><td></td>"
					+ rowEnd);	
		//-----------------------------------------------------------------------
		// Write the note regarding deleting entries
		//-----------------------------------------------------------------------				
		out(tableEnd);
		out("To Delete an entry, enter 'delete' in the entry's delete field, and click 'refresh'.");
		out("</p>\n");
		out("<p><input type=\"submit\" value=\"Refresh\"></input></p>\n");
		out("<hr>\n");
	}

	// ----------------------------------------------------------------------------------
	// Method to write the Details of the selected user.
	// ----------------------------------------------------------------------------------
	private void writeDetail()
		{
		if (selectedSecurity == null)
			{
			out("<p>No User has been selected for the detail display.</p>\n");
			return;
			}
			
		// The table writers may have changed selectedName, so it is saved again for the next
		// request.
		session.storePersistent(detailUserKey, selectedName);
		out("<h3>Detail for " + typeDescription + " '" + selectedSecurity.field(0) + "'</h3>\n");
		out(selectedSecurity.detailHTML());
		out("<input type=\"submit\" value=\"Refresh\"></input> \n");	
		}
	
	// -----------------------------------------------------------------------------------
	// Method to write the user type selector, allowing a change of type,
	// and identifying which type is selected
	// -----------------------------------------------------------------------------------
	private void writeTypeSelector ()
		{
		out("<h3> Select type of Security Obect to display </h3>\n");
		out("<p>The Monitor manages several different types of Security Object.\n");
		out("<br>Select the type from the list and click 'Refresh'.</p>\n");
		out("<select name=\"typelist\">\n");
		for (int i=0; i< SecurityList.displayDescriptions.length; i++)
			{
			out("  <option value=\"" + SecurityList.displayTypes[i] + '"');
			if (SecurityList.displayTypes[i] == displayType) 
				{
				out(" selected ");
				typeDescription = SecurityList.displayDescriptions[i];
				currentType		= SecurityList.displayTypes[i];
				}
			out(">" + SecurityList.displayDescriptions[i] +"</option>\n");
			}
		out("</select>\n");
		out("<input type=\"submit\" value=\"Refresh\"></input> \n");
		out("<hr>\n");
		}
	
	// --------------------------------------------------------------------------------
	// Method to write the user type display table
	// --------------------------------------------------------------------------------
	private void writeUserTypeTable ()
		{
		String	headers[]   = { "Detail"  , "User Name"	};
		String	radio;					// Radio button
		String	radioCell;				// Cell containing radio button
		
		
		//-----------------------------------------------------------------------
		// Write a description as the heading
		//-----------------------------------------------------------------------
		out("<h3>Defined Monitor User Types</h3>\n");
		out("<p>The table displayed below shows all Monitor User Types");
		out("<br>Select the user to be displayed in the 'detail' table");
		out(" by clicking its <strong>Detail</strong> button and click 'Refresh'.</p>");
		out(tableStart);
		tableHeader(headers);
		
		//------------------------------------------------------------------------------------
		// Write the display lines for each user
		//------------------------------------------------------------------------------------
		String thisSec[]   = SecurityList.getList(currentType);
		// Unlike the security table, selectedName is not checked against this list. If it names no
		// row, no radio is checked and no detail is shown.
		if (selectedName == null && thisSec.length > 0) selectedName = thisSec[0];
		for (int i=0; i < thisSec.length; i++)
			{
			SecurityInterface secObj = SecurityList.getInstance(thisSec[i]);
			radio = "<input type=\"radio\" name=\"detail\" value=\"" + thisSec[i] + '"';
			if (selectedName.equals(thisSec[i]))
				{
				radio += " checked ";
				selectedSecurity = secObj;
				}
		 	radioCell = radio + "></input>";
			out(rowStart + cellStart + radioCell
							+ cellDivision + secObj.field(0)
							+ cellEnd + rowEnd);
			}
			
		
		//-----------------------------------------------------------------------
		// Write the table end and the refresh button
		//-----------------------------------------------------------------------				
		out(tableEnd + "<p><input type=\"submit\" value=\"Refresh\"></input></p>\n");
		out("<hr>\n");
		}
	}
