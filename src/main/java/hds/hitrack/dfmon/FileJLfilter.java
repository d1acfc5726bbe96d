/*
 * Streams a text file character by character into the HTML parsing inherited from baseJLfilter,
 * and sends output characters one at a time through an HTTPService. The constructor opens the
 * file, and process reads it to the end and then closes the reader.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;

final class FileJLfilter extends baseJLfilter
{
    private File file ;
    private HTTPService service ;
    private BufferedReader reader ;

    FileJLfilter(File fileName, HTTPService service, String[] par, Hashtable query)
    throws DF_Exception
    {
        file = fileName;
        this.service = service;
        this.params = par ;
        this.cgiParams = query ;

        try {
            reader = new BufferedReader(new FileReader(file)) ;
        } catch (Exception anyExc) {
            // Any failure to open the file, whatever its cause, is reported as this DF_Exception.
            throw new DF_Exception("File " + file + " does not exist");
        }
    }

    void in(char ch)
    {
        // While a child filter is set, it receives all input instead of this filter's own parser.
        if (child != null)
            { child.in(ch); return; }
        htmlParse(ch);
    }

    void out(char ch)
    {
        service.send(String.valueOf(ch));
    }

    void process()
    {
        int ch ;

        // end of file (-1) stops the loop
        do
        {
            try {
                ch = reader.read() ;
            } catch (Exception e)
            {
                LogEntry.add(600,"FileJLFilter: error reading file");
                // A read error ends the loop early, but the reader is still closed below.
                break ;
            }
            if (ch != -1)
                in((char) ch);
        }
        while (ch != -1);

        try {
            reader.close();
        } catch (Exception e)
        {
            LogEntry.add(600,"FileJLFilter: error closing file");
        }
    }

}
