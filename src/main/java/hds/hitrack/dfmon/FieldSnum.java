package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <p>The FieldSnum class provides support for a numeric field that represents an
 * Enumeration of possible values. The values are stored as a 16 bit short
 * but are serviced as Strings for the users. The field validates that the value
 * is within the defined range, otherwise an error value will be returned to
 * the caller. Each of the possible values can have a color assigned to them.
 *
 * @see FieldType
 */

final class FieldSnum extends FieldType
{
        private static final short	FIELD_UNSET	= -119;

        private String[]		names;
        private short					previousValue;
	private short					currentValue;
        private int[]					colors;

        /**
         * @param	name	display name for the field
         * @param	options	the options available for this numeric field.
         */

        FieldSnum(String name, String[] options)	{
                super(name);
                names = options;
                currentValue = 0;	
		previousValue = FIELD_UNSET;
        }

        FieldSnum(String name, String[] options, int[] colors)	{
                super(name);
                names = options;
                this.colors = colors;
                currentValue = 0;	
		previousValue = FIELD_UNSET;
        }

        /**
         * Dummy method to satisfy class extension
         */
        boolean checkHTTPForm(HTTPService service)	{
                return false;
        }

        /**
         * Compare the current value of the field with the value set the last time
         * this field was updated. Check the color value associated with the
         * current value to see if the text should be redsplayed in reverse. This
         * is how we signal that the event is an error condition.
         *
         * @return <code>true<code> if the current value is different from the
         *	previous value and its color is an error.
         */
        public boolean compare()	{
                boolean returnCode;

                if (colors == null)
                        return false;

                if (currentValue != previousValue)	{
                        if (currentValue < 0 || currentValue >= colors.length)
                                returnCode = false;
                        else
                                returnCode = colors[currentValue] == REPORT_ERROR;
                } else
                        returnCode = false;

                previousValue = currentValue;
                return returnCode;
        }

        /**
         * Dummy method to satisfy class extension
         */
        String displayString()
        {
                return "NOT SUPPORTED";
        }

        /**
         * Return the color associated with the current value of the field.
         *
         * @return The color of the current state for this field.
         */
        int getColor()	{
                if (colors == null  || currentValue < 0 || currentValue >= names.length)
                        return REPORT_NOWARN;
                return colors[currentValue];
        }

        /**
         * Return the hadle to ident this field as an eunumeration field
         *
         */
        FieldType.TypeField getType()	{
                return FieldType.TypeField.typeSnum;
        }

        /*
                 * Generate an html document which describes myself in detail. The text written
                 * into the buffer is directly concatenated to the buffer; the is no way to
                 * layout a document such as that done with the report reporting.
                 */

        boolean layoutReport(  StringBuffer outBuffer)	{
                outBuffer.append( "<h3> Field '" + title() + "'</h3>\n" );
                outBuffer.append( "<p><table> <tr> <th>Value</th> <th>Description</th> </tr>\n" );

                for (int i = 0; i < names.length; i++)	{
                        if (names[i] == null || (i == 0 && names[i].length() < 2))
                                continue;

                        outBuffer.append( "<tr><td>" );
                        outBuffer.append( i );
                        outBuffer.append( "</td>" );

                        switch ( colors == null ? REPORT_NOWARN : colors[i])	{
                        case REPORT_ERROR:
                                outBuffer.append( "<td class=statusError>" );
                                break;

                        case REPORT_WARN:
                                outBuffer.append( "<td class=statusWarn>" );
                                break;

                        case REPORT_OKAY:
                                outBuffer.append( "<td class=statusGood>" );
                                break;

                        default:
                                outBuffer.append( "<td>" );
                                break;
                        }
                        outBuffer.append( names[i] );
                        outBuffer.append( "</td></tr>" );
                }
                outBuffer.append( "</table></p>\n" );
                return true;
        }

	boolean layoutReportInTable( StringBuffer outBuffer )	{

		if ( names.length > 5 )
			return false;

                for (int i = 0; i < names.length; i++)	{
                        if (names[i] == null || (i == 0 && names[i].length() < 2))
                                continue;

                        switch ( colors == null ? REPORT_NOWARN : colors[i])	{
                        case REPORT_ERROR:
                                outBuffer.append( "<td class=statusError>" );
                                break;

                        case REPORT_WARN:
                                outBuffer.append( "<td class=statusWarn>" );
                                break;

                        case REPORT_OKAY:
                                outBuffer.append( "<td class=statusGood>" );
                                break;

                        default:
                                outBuffer.append( "<td>" );
                                break;
                        }
                        outBuffer.append( names[i] );
                        outBuffer.append( "</td>" );
                }
		return true;
	}

        /**
         * Overides the method in the base class to return a appropreate value for
         * the length of this field.
         */
        int length(boolean forReport)	{
                if (colors == null || forReport == true)
                        return 2;
                else
                        return 4;
        }

        /**
         * Read the 2 byte numeric value at the current file pointer.
         */
        public void read(RandomAccessFile toRead) throws IOException	{
                currentValue = toRead.readShort();

                /*
                * if this field has colour interpretation, then it also contains the last
                * value that this field possessed.
                */
                if (colors != null)
                        previousValue = toRead.readShort();
        }

        /**
         * Write the value of this field to the supplied reporting buffer and return
         * the number of bytes written to the buffer. The fields will be asembled into
         * records for export from the system.
         *
         * @param line Byte array representing the buffer to write to.
         * @param cursor Offset in the buffer at which ot begin writing the data.
         * @return Number of bytes written to the buffer.
         */
        int report(byte[] line, int cursor)	{
                byte[] data;

                data = Util.asByteArray(currentValue);
                Util.storeBytes(data, line, cursor, 2);
                return 2;
        }

        /*
                 * Try to interpret the supplied value as a number and store the results in
                 * this class.
                 */

        void set(String value)	{
                try {
                        currentValue = (short)Integer.parseInt(value);
                } catch (NumberFormatException e) {
                        currentValue = 0;
                }
        }

        /*
                 * return the current value of this field as a number.
                 */

        long toNumber()	{
                return currentValue;
        }

        /**
         * Translate the number stored in this class into a String description. If
         * there is no description available then something will be manufactured
         * without regard to the defined list of strings.
         */
        public String toString()	{
                if (names == null)
                        return "Not Set";

                if (!valid() )
                        return( "Unknown Value-" + currentValue );

                return names[currentValue];
        }

        /**
         * Determine if the current vaule of this field is valid.
         *
         * @return Boolean; "true" of this is a valid value.
         */
        boolean valid()	{
                if (currentValue >= 0 && currentValue < names.length)	{
                        if ( names[currentValue] == null )
                                return false;
                        else
                                return true;
                }
                return false;
        }

        /**
         * Write the 2 byte numeric value at the current file pointer
         */
        public void write(RandomAccessFile toWrite) throws IOException
        {
                toWrite.writeShort(currentValue);
                
                if ( colors != null )
                        toWrite.writeShort( previousValue );
        }

}
