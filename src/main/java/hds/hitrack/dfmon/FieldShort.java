package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class provides support for the 16 bit short integer field type in
 * the DataFinder system
 *
 * @see FieldType
 *
 */

final class FieldShort extends FieldType
{
        private static final int logIdBase = 90000 ;

        private short   currentValue = 0;
        private short   previousValue = 0;
        boolean         isSet = false;
        boolean         doCompare;
        private boolean valueSet;

        FieldShort(String name)		{
                super(name);
                doCompare = false;
                valueSet = true;
        }

        FieldShort(String name, boolean doCompare)      {
                super(name);
                this.doCompare = doCompare;
                valueSet = true;
        }       
        
         /**
         * Compare the current value with the value at the last snapshot.
         * 
         * @return 'true' if the new value is greter then the old.
         */
        boolean compare()	{
                boolean returnCode;

                if (doCompare == false)
                        return false;

                if (isSet)
                        returnCode = currentValue > previousValue;
                else
                        returnCode = false;
                previousValue = currentValue;
                isSet = true;
                return returnCode;
        }

        /**
         * Generate an HTML string which can be used to display this field. This
         * involves creating the text input type necessary to attach the value of this
         * field to the web page. The assumtion is that the entire display string will be
         * inserted into a displayTable.
         *
         * @return String The HMTL display string.
         */
        String displayString()
        {
                StringBuffer buffer	= new StringBuffer();

                buffer.append( "<tr>" );				// start a new row

                buffer.append( "<th>" );				// heading of the row is the name
                buffer.append( name );
                buffer.append( ": " );				// ...add label separator here.
                buffer.append( "</th>" );

                buffer.append( "<td>" );				// the value of this fild goes
                // down below the name.
                buffer.append( "<input type=\"text\" name=\"" );
                buffer.append( name );
                buffer.append( "\" value=\"" );
                buffer.append( currentValue );
                buffer.append( "\" maxLength=\"" );
                buffer.append( 8 );				// maximum number of decimal
                // digits in an integer.
                buffer.append( "\"></input>" );		// close off the input label.
                buffer.append( "</td>" );				// next column to the right

                buffer.append( "</tr>" );				// terminate this row

                buffer.append('\n');

                return buffer.toString();
        }

        /*
                 * Return the value of this field
                 */

        short getCurrent()       {
                return currentValue;
        }

	short getPrevious()	{
		return previousValue;
	}

        /*
                 * Return the handle for this class which will allow us to group it with the
                 * other like field types.
                 */

        FieldType.TypeField getType()	{
		return FieldType.TypeField.typeShort;
        }

        /*
                 * Return the length of the data stored in the data log file for this field
                 * type.
                 */

        int length(boolean forReport)	{
                if (doCompare && !forReport)
                        return 4;
                else
                        return 2;
        }

        /**
         *	Read the 2 byte value at the current position in the file to initialize this
         *	field, followed by the previous value when this field is compared.
         *
         */
        void read(RandomAccessFile toRead) throws IOException 	{
                currentValue = toRead.readShort();
		if (doCompare)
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
        int report(byte line[], int cursor)	{
                byte[] data = Util.asByteArray(currentValue);
                Util.storeBytes(data, line, cursor, 2);
                return 2;
        }

        /*
                 * Convert the supplied string into a number and the set the value of this
                 * class.
                 */

        void set(String value)	{
                try {
                        currentValue = (short)Integer.parseInt(value);
                        valueSet = true;
                } catch (NumberFormatException e) {
                        currentValue = 0;
                        valueSet = false;
                }
        }

        /**
         * Set the value of this field to the value supplied when this method is
         * called.
         *
         * @param newValue The value to set the field to.
         *
         */
        void set(short newValue)	{
                currentValue = newValue;
                valueSet = true;
        }

       /**
         * Set the value of this field to the value supplied when this method is
         * called.
         *
         * @param newValue The value to set the field to.
         *
         */
        void setCurrent(short newValue)	{
                currentValue = newValue;
                valueSet = true;
        }

       /**
         * Set the previous value of this field to the value supplied when this
         * method is called.
         *
         * @param newValue The value to set the field to.
         *
         */
        void setPrevious(short newValue)	{
                previousValue = newValue;
        }

        /**
         * Convert this field to it's long equivalent
         *
         * @return This class converted to a Long value if possible.
         */
        long toNumber()  {
                return currentValue;
        }

        public String toString()  {
                return String.valueOf(currentValue);
        }

        /**
         * Write the two byte representation of this field into the supplied file at
         * the current file pointer, followed by the previous value when this field
         * is compared.
         */
        void write(RandomAccessFile toWrite) throws IOException 	{
                toWrite.writeShort(currentValue);
		if (doCompare)
	                toWrite.writeShort(previousValue);
        }

}
