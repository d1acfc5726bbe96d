package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;

/**
	Records the stack trace of a runtime exception in the log. The trace is
	written into a pipe and read back line by line by this thread.
*/

final class
RecordStackAndExit
	extends Thread
{
	private static final int	STACK_TIMEOUT	= 7000;

	private PipedWriter		pipeWriter;						// Object for sending stack-trace to caller
	private PipedReader		pipeReader;						// Object for reading stack trace.
	private PrintWriter		stackWriter;					// Writer used to print stack trace to writer
	private BufferedReader	stackReader;					// Reader for line mode stack trace handling
	private String			currentLine;					// Current line read from buffered stream.
	private String			exceptionText;					// Exception text

/**
	Constructor. Starts the reading thread, writes the stack trace of the
	exception into the pipe and waits for the trace to be logged.
*/

RecordStackAndExit(
	RuntimeException	e)				// ...throwable.
{
	try {
		currentLine	 = null;

		pipeWriter	 = new PipedWriter();					// Create a writer...
		pipeReader	 = new PipedReader( pipeWriter );		// ...and the corresponding reader.
		stackWriter	 = new PrintWriter(pipeWriter);
		stackReader	 = new BufferedReader(pipeReader);

		exceptionText = e.toString();
		this.setDaemon(true);								// ...daemon thread.
		this.start();										// ...have thread read the pipe.

		e.printStackTrace(stackWriter);
		stackWriter.close();

		synchronized( this ) {
			this.wait(60000);								// ...wait for a minute at most.
		} 
	} catch( Exception ex) {
		HitDFmon.fatal(7902, "FAILED TO RECORD STACK! " + ex);
	}
}

/**
	Grab lines piped back from the thread and log them. Signal the thread
	when done.
*/

public void
run()
{
	try {
		LogEntry.add(7303, " *** STACK TRACE *** " );
		while( (currentLine = stackReader.readLine()) != null ) {
			LogEntry.add(7304, currentLine );
		}
		LogEntry.add(7605, exceptionText);

		synchronized( this ) {
			notify();
		}
	} catch(IOException e) {
		HitDFmon.fatal(7906, "FAILED TO RECORD STACK! " + e);
	}
}

/**
	Show the stack trace for this thread.
*/

public static void
show()
{
	String	 p = null;

	try {
		p.compareTo("NULL!");
	} catch(RuntimeException e) {
		new RecordStackAndExit(e);
	}
}
}
