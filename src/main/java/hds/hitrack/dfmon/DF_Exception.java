package hds.hitrack.dfmon;

public class DF_Exception extends Exception
{

private int errorCode;
private String errorText;

public DF_Exception () 		// message == "*not defined*"
	{
	this.errorCode = 0;
	this.errorText = new String ("*not defined*");
	}

public DF_Exception (String message)	// message contains the error text & respCode == 0
	{
	super (message);
	this.errorText = message;
	this.errorCode = 0;
	}

public DF_Exception (int respCode, String message)	// message contains the error text & respCode in proprietary code
	{
	super (message);
	this.errorCode = respCode;
	this.errorText = message;
	}

public int getCode ()
	{
	return errorCode;	// method to retrieve the error code
	}

public String getText ()
	{
	return errorText;
	}
}
