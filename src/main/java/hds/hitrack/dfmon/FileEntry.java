/*
 * Describes one directory entry by its name and decodes that name into type, product, address,
 * date and extension. readDirectory builds undecoded entries from a listing; decodeName then
 * parses a name once, records in nameFlags which layout matched and caches the outcome, so later
 * calls return it without parsing again. The getters return null for any field a decode did not
 * set.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

class FileEntry
{
    private static final int defaultTimeoutMillis=45000;
    static final int NAME_TYPEFILE      =   1;   // name is <type>_<product>_<address>_<date>_<time>.<ext>
    static final int NAME_TYPEDIRECTORY =   2;   // name is <date>_<time>
    /**
     * Testing nameFlags against this mask tells whether either name layout was recognised.
     */
    static final int NAME_DECODERESULTS =   3;   // mask of the two name types above
    static final int NAME_DECODEDONE    =   4;   // decoding has been attempted

    /**
     * Expects an eight-digit date, a space, then a nine-digit time that includes milliseconds;
     * decodeName joins the name's date and time tokens with a space to match this.
     */
    static final SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd HHmmssSSS");

    private String directory  ;  // which DIRECTORY entry this came from
    private String fileName   ;  // what the file is called
    private int  nameFlags    ;  // which of the next fields are set

    private String type       ;  // what the file contains
    private String product    ;  // product decoded from the name
    private String address    ;  // address decoded from the name
    private java.util.Date date ;  // reported date:time

    private String extension  ;  // decoded extension

    FileEntry(String initialDirectory, String name)
    {
        directory  = initialDirectory;
        fileName   = name;
        nameFlags  = 0 ;
        type       = null ;
        product    = null ;
        address    = null ;
        date       = null;
        extension  = null ;
    }

    boolean decodeName()
    {
        if ((nameFlags & NAME_DECODEDONE) != 0)
        {
            return ((nameFlags & NAME_DECODERESULTS) != 0);
        }
        String dateBuffer = "";
        // Marking the decode as done before any parsing means every failure path below is
        // remembered too, so a failing name is never parsed twice.
        nameFlags = NAME_DECODEDONE ;
        StringTokenizer  tok = new StringTokenizer(fileName, "_");
        switch (tok.countTokens())
        {
            case 2:
                dateBuffer = new StringBuffer(tok.nextToken()) // <date>
                             .append(' ').append(tok.nextToken()) // <time>
                             .toString();
                nameFlags |= NAME_TYPEDIRECTORY ;
                break ;
            case 5:
                    type     = tok.nextToken().toUpperCase();
                    product  = tok.nextToken().toUpperCase();
                    address  = tok.nextToken().toUpperCase();
                    // Adding the dot as a delimiter splits the last underscore token, such as
                    // time.ext, into the time and then the extension.
                    dateBuffer = new StringBuffer(tok.nextToken("_.")) // <date>
                                 .append(' ').append(tok.nextToken()) // <time>
                                 .toString();
                    // A last token without a dot gives no extension, so the name is treated as
                    // undecoded.
                    if (!tok.hasMoreTokens())
                    {
                        nameFlags = NAME_DECODEDONE ;
                        return false;
                    }
                    nameFlags |= NAME_TYPEFILE ;
                    extension = tok.nextToken().toUpperCase();
                break;
            default:
                if (Config.debug(4096)) LogEntry.add(45401,"decodeName() fails: " + fileName + " has " +tok.countTokens()+ " tokens");
                return false;
        }
        // The formatter is one static instance shared by all entries, and SimpleDateFormat keeps
        // internal parse state, so concurrent decodes must take turns.
        synchronized (dateFormat) {
            // Parsing with a ParsePosition returns null instead of throwing when the text does not
            // match the pattern.
            date = dateFormat.parse(dateBuffer, new ParsePosition(0));
        }
        if (date ==null)
        {
            // Clearing the layout bit makes the cached result report failure on later calls as
            // well.
            nameFlags = NAME_DECODEDONE ;
            if (Config.debug(4096)) LogEntry.add(45402,"decodeName() fails: Invalid Date: " + dateBuffer);
            return false;
        }
        
        if (Config.debug(4096)) LogEntry.add(45403,"decodeName() OK: name=" + fileName + 
                     ", flags=" + nameFlags +
                     ", date=" + Util.date2String(date,Util.displayTimestamp));
        return true;
    }

    String getAddress()     { return address ; }
    String getExtension()   { return extension ; }
    java.util.Date getDate(){ return date ; }
    String getName()        { return fileName ; }
    int getNameFlags()      { return nameFlags ; }
    String getProduct()     { return product ; }
    String getType()        { return type ; }
    
    static FileEntry[] readDirectory(String dirName)
    {
        if (Config.debug(4096)) LogEntry.add(45404,"FileEntry.readDirectory: " + dirName);
        File dir = new File(dirName);
        if (!dir.isDirectory())
        {
            LogEntry.add(45605,"DIRECTORY " + dirName +" NOT A DIRECTORY!");
            return null ;
        }
        String[] fileList = dir.list();
        FileEntry fileDetails[] = new FileEntry[fileList.length];
        for (int i=0; i < fileList.length; i++)
        {
            // Each entry carries only the file name, with a null directory; decoding is left to
            // the caller.
            fileDetails[i] = new FileEntry(null, fileList[i]);
        }
        return fileDetails;
    }
}
