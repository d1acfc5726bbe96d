package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.Vector;

/** Class to control prompts.
*/

final class
Prompt
{
	private String		expected;		// ...expected prompt.
	private boolean		fileTo;			// ...true if source is a file.
	private String		defaultResponse;// ...response to send to prompt.
	private boolean		caseSensitive;	// ...true if the prompt is case sensitive.
	private boolean		prefixMatch;	// ...true if the prompt is just a prefix match.
	private String		nextState;		// ...next state after this prompt.
	private Vector		responses;		// ...of String[2] containing specific responses (Vector = sync)

/**
	Constructor.
*/

public
Prompt(
	boolean			caseSensitiveIn,	// ...true if case sensitive
	String			nextStateIn)		// ...next state expected.
{
	expected		= "";
	defaultResponse	= "";
	nextState		= nextStateIn;
	caseSensitive	= caseSensitiveIn;
	fileTo			= false;
	prefixMatch		= false;
	responses		= null;
}

/**
	Get the next state after this prompt. Used to update the current state.
*/

public String
getNextState()
{
	return nextState;
}

/**
	Check the prompt source. Returns true if the prompt is a fileTo response;
	otherwise false.
*/

public boolean
isFileTo()
{	
	return fileTo;
}

/**
	Get the response associated with this prompt. Runs through the specific responses
	which are of type [expect, actual]. If a specific response is found, that response is
	returned. If a specific response is not found, then the default response is
	used.
	@return The response to be used.
*/

public String
getResponse(
	String	prompt)			// ...actual prompt to be matched.
{
	String[]	item;		// ...current response.

	if( responses == null ) return defaultResponse;

	// -------- Go through the specific responses and see if we have a match.  Goes
	//			in order, so the iterator is fine for this.

    for( Iterator iterator = responses.iterator(); iterator.hasNext(); ) {
		item	= (String[])iterator.next();
		if( prompt.startsWith(item[0])) {
			return item[1];
		}
	}
	return defaultResponse;
}

/**
	Return true if this prompt matches the string in parameter.
*/

public boolean
matches(
	String	prompt)
{
	if( !caseSensitive ) {
		prompt	= prompt.toLowerCase();
	}
	if( prefixMatch ) {
		return prompt.startsWith(expected);
	}
	return prompt.equals(expected);
}

/**
	Set the expected prompt for this object. If the expected ends in an *, the
	expected is assumed to be a prefix.
*/

public void
setExpected(
	String	prompt)
{
	if( prompt.endsWith("*") ) {
		expected		= prompt.substring(0, prompt.length()-1);
		prefixMatch		= true;
	} else {
		expected		= prompt;
	}
	if( !caseSensitive ) {
		expected		= expected.toLowerCase();
	}
}

/**
	Set the prompt type as either fileTo/stdin or console/stdout.
	@param source 	<code>true</code> if the source is a file.
*/

public void
setFileTo(
	boolean source)
{
	fileTo			 = source;
}

/**
	Set the response to be associated with this prompt. Responses are stored internally as
	either the default response, or an array of specific responses. If the specific response
	is null, then it sets the default response. Otherwise it sets a specific response.
	@param	response Response to be sent.
	@param	key 	 If non-null, key string. Otherwise set default response.

*/

public void
setResponse(
	String	response,					// ...response to be set.
	String	key)						// ...response key.
{
	String[] item;						// ...response item

	// -------- Handle the default simply.

	if( key == null ) {
		defaultResponse = response;
		return;
    }
	if( responses == null ) {
		responses		= new Vector(10, 10);
	}
	item	= new String[2];
	item[0]	= key;
	item[1]	= response;
	responses.add(item);
}

/**
	Object to string.
*/

public String
toString()
{
	StringBuffer	sb;

	sb = new StringBuffer();
	sb.append("Prompt(").append(expected);
	sb.append(" [").append(fileTo?'F':'*');
	sb.append(caseSensitive?'C':'c');
	sb.append("] )=").append(defaultResponse);
	return sb.toString();
}
}
