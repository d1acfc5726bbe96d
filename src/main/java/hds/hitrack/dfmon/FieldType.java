package hds.hitrack.dfmon;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;

/**
 * Highest level abstract class from which all of the other DataFinder field
 * types are derived. Each field reads and writes itself at the current
 * position of a DataStore file, stores itself into fixed length report
 * records and renders itself as HTML.
 */

abstract class FieldType
{
	/**
	 * Log entry ids from this class are this base plus a small offset, 601 for read failures and
	 * 602 for write failures.
	 */
	private static final int logIdBase = 90000;

//	Report types, use to assign colors to specific fields.

	static final int		REPORT_OKAY		= 01;
	/**
	 * These are octal literals, but 01 to 04 have the same value in decimal.
	 */
	static final int		REPORT_WARN		= 02;
	static final int		REPORT_ERROR	= 03;
	static final int		REPORT_NOWARN	= 04;

	private static DecimalFormat numberFormat = new DecimalFormat( "####0" );

// Name of this field, used to describe the field on meta summaries.

	protected String		name;

// Status of this field.

	protected int			storeStatus;

// Creates a field with the given display name.

	FieldType( String name )	{
		this.name = name;
	}

	/**
	 * Using the contents of the supplied HTTPService object check a field in
	 * question against what is supplied from the HTTP document request. If
	 * the field has been changed to another value we will react to that change.
	 *
	 * @param client Properly prepared and opened HTPP client object.
	 */
	boolean checkHTTPForm( HTTPService client )	{
		return false;
	}

	/**
	 * Compare the current vlaue of thie field withthe ones stored away when the
	 * last snapshot was taken.
	 *
	 * @return 'true' if the field changed, otherwise 'false' if the field maintained
	 *          it's value from run to run.
	 */
	boolean compare()	{
		return false;
	}

	/**
	 * The report flag is only ever set to true here, never cleared, so one caller's flag can
	 * gather changes over several calls. Error and warning counts follow each field's color
	 * whether or not the field changed, and null slots are skipped.
	 */
	static void compare( CompareReturn returnInfo, FieldType[] toCompare,
			String source )	{
		for ( int count = 0; count < toCompare.length; count++ )	{
			if ( toCompare[count] == null )
				continue;

			if ( toCompare[count].compare() )
				returnInfo.report = true;

			// REPORT_NOWARN, the base default, and REPORT_OKAY fall through to default and are not
			// counted.
			switch ( toCompare[count].getColor() )	{
				case REPORT_ERROR	:
					returnInfo.bumpError( source + ' ' +toCompare[count].name );
					break;

				case REPORT_WARN	:
					returnInfo.bumpWarn( source + ' ' +toCompare[count].name );
					break;

				default				: break;
			}
		}
	}

	/**
	 * Returns the value of this this field formatted in an HTML string.
	 *
	 * <p>The HTML string will contain a table line and the name and value of this
	 * field will be addded to this line.
	 *
	 * @return See above
	 */
	String displayString()	{
		return "";
	}

	/**
	 * Subclasses override this to raise a warning or error. The base value is never counted by
	 * compare.
	 */
	int getColor()	{
		return REPORT_NOWARN;
	}

	/**
	 * Return the field type of the this class
	 */
	abstract FieldType.TypeField getType();

	/**
	 * A compared field takes twice its length in the DataStore, and layoutDataStore relies on this
	 * flag to size it.
	 */
	boolean isCompared()	{
		return false;
	}

	/**
	 * Offsets start after a 2 byte type header. For example, a 4 byte compared field at offset 2
	 * is listed as length 8, so the next field starts at offset 10.
	 */
	static String layoutDataStore( FieldType[] fields,
			char type, String title )	{
		int				offset = 0;
		StringBuffer	outBuffer;

		outBuffer = new StringBuffer();
		outBuffer.append( "<h2> DataStore Layout: " + title + "</h2>\n" );
		outBuffer.append( "<p><table>\n" );
		outBuffer.append(
			"<tr> <th colspan=2>Offset</th> <th>Length</th> <th>Field</th> \n" );

		/* assemble the header block for the data shore */
		outBuffer.append( "<tr> <td> 0x" );
		outBuffer.append( Util.fmtHexValue( offset, 4 ) );
		outBuffer.append( "</td>" );
		outBuffer.append( "<td align=\"right\">" );
		outBuffer.append( offset );
		outBuffer.append( "</td>" );
		outBuffer.append( "<td align=\"right\">" );
		outBuffer.append( 2 );
		outBuffer.append( "</td>" );
		outBuffer.append( "<td>" );
		outBuffer.append( "DataStore Type [0x" );
		outBuffer.append( Util.fmtHexValue( type, 2 ) );
		outBuffer.append( "] " );
		outBuffer.append( "</td>" );
		outBuffer.append( "</tr>" );
		offset	+= 2;

		for ( int count = 0; count < fields.length; count++ )	{
			if ( fields[count] == null )
				continue;

			int	length	= fields[count].length( false );
			boolean comp	= fields[count].isCompared();

			// The doubling must stay in step with how compared fields are laid out by read and
			// write, or every later offset is shown wrong.
			if ( comp )
				length *= 2;

			/* for each type */
			outBuffer.append( "<tr> <td> 0x" );
			outBuffer.append( Util.fmtHexValue( offset, 4 ) );
			outBuffer.append( "</td>" );
			outBuffer.append( "<td align=\"right\">" );
			outBuffer.append( offset );
			outBuffer.append( "</td>" );
			outBuffer.append( "<td align=\"right\">" );
			outBuffer.append( length );
			outBuffer.append( "</td>" );
			outBuffer.append( "<td>" );
			outBuffer.append( fields[count].title() );
			if ( comp )
				outBuffer.append( " (*2)" );
			outBuffer.append( "</td></tr>" );
			offset	+= length;
		}

		outBuffer.append( "</table></p>\n" );
		return outBuffer.toString();
	}

	/**
	 * This method is the functional equivalent of its counter part which layout
	 * a dataStore. The layputReport is called for each of the fields at the
	 * end of the display transaction in order that those derived field with more
	 * additional information are given a chance to render themselves.
	 *
	 * @return 'true' indicating that a table was built and inserted into the
	 *		document buffer.
	 */
	boolean layoutReport( StringBuffer outBuffer )	{
		return false;
	}

	/**
	 * Each entry in selections indexes fields and must be in range. The layout is header, selected
	 * fields, then CR LF, which is the same order reportLine writes. For example, a 3 character
	 * description plus fields of 4 and 8 bytes plus 2 gives a total of 17 bytes.
	 */
	static String layoutReport( FieldType[] fields, short[] selections,
			String description, String from )	{
		int				offset = 0;
		int				length = 0;
		StringBuffer	outBuffer;
		boolean			wantExtra = false;

		outBuffer = new StringBuffer();
		outBuffer.append( "<h2> Report Layout: " + from + "</h2>\n" );
		outBuffer.append( "<p><table>\n" );
		outBuffer.append(
			"<tr> <th colspan=2>Offset</th> <th>Length</th> <th>Description</th> \n" );

		/* assemble the header block for the data shore */
		outBuffer.append( "<tr> <td> 0x" );
		outBuffer.append( Util.fmtHexValue( offset, 4 ) );
		outBuffer.append( "</td>" );
		outBuffer.append( "<td align=\"right\">" );
		outBuffer.append( offset );
		outBuffer.append( "</td>" );
		outBuffer.append( "<td align=\"right\">" );
		outBuffer.append( description.length() );
		outBuffer.append( "</td>" );
		outBuffer.append( "<td>" );
		outBuffer.append( "Report header \"" );
		outBuffer.append( description );
		outBuffer.append( '\"' );
		outBuffer.append( "</td>" );
		outBuffer.append( "</tr>" );
		offset	+= description.length();

		for ( int count = 0; count < selections.length; count++ )	{
			short	selected	= selections[count];

			if ( fields[selected] == null )
				continue;

			// This uses length(true), the report length, as reportLength does, so the offsets
			// shown match the bytes reportLine writes for non-null selections.
			length	= fields[selected].length( true );
			boolean comp	= fields[selected].isCompared();

			/* for each type */
			outBuffer.append( "<tr> <td> 0x" );
			outBuffer.append( Util.fmtHexValue( offset, 4 ) );
			outBuffer.append( "</td>" );
			outBuffer.append( "<td align=\"right\">" );
			outBuffer.append( offset );
			outBuffer.append( "</td>" );
			outBuffer.append( "<td align=\"right\">" );
			outBuffer.append( length );
			outBuffer.append( "</td>" );

			if ( comp )
				outBuffer.append( "<td class=statusError>" );
			else
				outBuffer.append( "<td>" );
			outBuffer.append( fields[selected].title() );
			outBuffer.append( "</td>" );

			outBuffer.append( "</tr>" );
			offset	+= length;
		}

		outBuffer.append( "<tr> <td> 0x" );
		outBuffer.append( Util.fmtHexValue( offset, 4 ) );
		outBuffer.append( "</td>" );
		outBuffer.append( "<td align=\"right\">" );
		outBuffer.append( offset );
		outBuffer.append( "</td>" );
		outBuffer.append( "<td align=\"right\">" );
		outBuffer.append( 2 );
		outBuffer.append( "</td>" );
		outBuffer.append( "<td>" );
		outBuffer.append( "CR LF" );
		outBuffer.append( "</td>" );
		outBuffer.append( "</tr>" );
		offset	+= 2;
		outBuffer.append( "</table>\n" );
		outBuffer.append( "<br>Total Record Length: " + offset + " bytes" );

		/*-----------------------------------------------------------------
			Let each selected field add any detail layout of its own.
		-----------------------------------------------------------------*/

		for ( int count = 0; count < selections.length; count++ )	{
			short select	= selections[count];

			if ( fields[select] == null )
				continue;

			if ( fields[select].layoutReport( outBuffer ) )
				wantExtra	= true;
		}

		return outBuffer.toString();
	}

	/**
	 * Lay out an XML report based upon the supplied field selection
	 * information.
	 *
	 * @param fields Array of field information for the named field.
	 * @param selector Array of indexes into the specific fields in quesions.
	 * @param description Title of the record being reported upon.
	 * @param from Identifier of the section containing this record.
	 * @return HTML formated document containing a complete layout of the
	 *			record structure.
	 */
	static String layoutXMLreport( FieldType[] fields, int[] selector,
			String description, String from )	{
		// Enum-like fields whose values do not fit in a table cell are collected here and rendered
		// after the main table, in the order they were met.
		Vector			 specialHandling	= new Vector();
		int				offset = 0;
		StringBuffer	outBuffer;

		// if there is not a select table, make one up so that we still have something
		// to work with

		if ( selector == null )	{
			selector = new int[ fields.length ];

			for ( int count = 0; count < fields.length; count++ )
				selector[count]	= count;
		}

		// generate all of the overhead and such

		outBuffer = new StringBuffer();
		outBuffer.append( "<h2> XML Report Layout: " + description + "</h2>\n" );
		outBuffer.append( "<p>" + description + " is a subsection of " + from );

		outBuffer.append( "\n<br>There is one element each of the following types: </p> \n" );
		outBuffer.append( "<p><table>\n" );

		// build the main table with all of the descriptions in it.

		for ( int count = 0; count < selector.length; count++ )	{
			int				selected	= selector[count];
			FieldType		toReport	= fields[selected];

			if ( toReport == null )
				continue;

			outBuffer.append( "<tr>" + "<th>" + toReport.title() + "<th>" );

			FieldType.TypeField	fieldType	= toReport.getType();

			if ( fieldType == FieldType.TypeField.typeEnum )	{
				// The cast relies on getType returning typeEnum only for FieldEnum instances, and
				// typeSnum only for FieldSnum.
				if ( !((FieldEnum)toReport).layoutReportInTable( outBuffer ) )	{
					specialHandling.add( toReport );
					outBuffer.append( "<td>See following table: " +
							toReport.title() + "</td>" );
				}
			} else if ( fieldType == FieldType.TypeField.typeSnum )	{
				if ( !((FieldSnum)toReport).layoutReportInTable( outBuffer ) )	{
					specialHandling.add( toReport );
					outBuffer.append( "<td>See following table</td>" );
				}
			} else if ( fieldType == FieldType.TypeField.typeString )	{
				// For string fields toNumber is shown as the maximum length.
				outBuffer.append( "<td>max. length=" + toReport.toNumber() +
					"</td>" );
			}
			outBuffer.append( "</tr>\n" );
		}

		// Process any entries which did not cleanly fit into the main table.

		outBuffer.append( "</table></p>\n" );

		// The special fields are reported in the order of their insertion
		// into the vector.

		Iterator listIter = specialHandling.iterator();
		while ( listIter.hasNext() )	{
			FieldType	toReport	= (FieldType)listIter.next();

			toReport.layoutReport( outBuffer );
		}

		/* done, return the results */

		return outBuffer.toString();
	}

	/**
	 * Return an integer representing the length of this field in the record
	 * returned be the DataStore for this run.
	 *
	 * @return Int; the length of this field in the assembled record.
	 */
	abstract int length( boolean fromReport );

	/**
	 * Initialize this instance of the fields from the current file pointer in
	 * the supplied RandomAccessFile. The assumption is that the file pointer is
	 * properly poisitioned to read the entire length of this field. When that
	 * read is complete the file pointer will have been reset to just past the
	 * length of this read.
	 *
	 * @param toRead Opened RandomAccessFile containing the values for this field.
	 *
	 * @throws java.io.IOException If there is an error during the read.
	 */
	abstract void read( RandomAccessFile toRead )
		throws java.io.IOException;

	static void readFields( FieldType[] fields, RandomAccessFile file ) throws java.io.IOException	{
		// The counter is declared outside the loop so the catch block can name the field that
		// failed.
		int		count = 0;

		// A null file is a silent no-op, not an error.
		if ( file == null )	{
			return;
		}

		try {
			for ( count = 0; count < fields.length; count++ ) {
				if ( fields[count] != null ) {
					fields[count].read( file );
				}
			}
		} catch ( java.io.IOException ex ) {
			// The file pointer logged is wherever the failed read left it. The exception is logged
			// and then rethrown to the caller.
			LogEntry.add( logIdBase+601, "FAILED TO READ FIELD: " +
					fields[count].name + " AT 0x" +
					Util.fmtHexValue( file.getFilePointer(), 8 ) + " - " + ex );
			throw ex;
		}
	}

	/**
	 * Write the value of this field to the supplied reporting buffer and return
	 * the number of bytes written to the buffer. The fields will be asembled into
	 * records for export from the system.
	 *
	 * @param line Byte array representing the buffer to write to.
	 * @param offset Offset in the buffer at which ot begin writing the data.
	 * @return Number of bytes written to the buffer.
	 */
	abstract int report( byte[] line, int offset );

	/**
	 * Every entry in get must index a non-null field, because null slots are not skipped here.
	 */
	static int reportLength( FieldType[] fields, short[] get )	{
		int	length = 0;

		for ( int count = 0; count < get.length; count++ )	{
			length	+= fields[(get[count])].length( true );
		}

		return length;
	}

	static byte[] reportLine( String title, FieldType[] fields, short[] get )
	{
		// The buffer holds the title bytes, the report length of every selected field, and 2 more
		// bytes for CR LF.
		byte[] buffer =
			new byte[ reportLength( fields, get ) + title.length() + 2 ];

		Util.storeBytes( title, buffer, 0, title.length() );

		reportLine( buffer, title.length(), fields, get );

		return buffer;
	}

	/**
	 * The returned value is the offset just past CR LF, not a length. The caller must supply a
	 * buffer with room for all the fields plus 2 bytes from offset.
	 */
	static int reportLine( byte[] buffer, int offset, FieldType[] fields, short[] get )
	{
		int		length = 0;

		for ( int count = 0; count < get.length; count++ )	{
			// Each report call returns the bytes it wrote, which moves the write position on to
			// the next field.
			offset	+= fields[(get[count])].report( buffer, offset );
		}

		/* add some cr/lf */
		buffer[offset++]	= (byte)'\r';
		buffer[offset++]	= (byte)'\n';

		return offset;
	}

	/**
	 * Using the supplied String data set the value of this field. The value
	 * will either be a number or special enumeration field type carefully
	 * defining the legal values for the field.
	 *
	 * @param value Value from which this field is to be initialized.
	 */
	abstract void set( String value );

	/**
	 * Return the numeric value for this class, if the field has one.
	 *
	 * @return Long value for the this class, if appropreate.
	 */
	long toNumber()	{
		return 0;
	}

	/**
	 * Generate the title for this field.
	 *
	 * @return The name for this field containing the contents of the client
	 *         defined name.
	 */
	String title()	{
		return name;
	}

	/**
	 * Write this instances field length worth of data from this instance into
	 * the supplied file at the current file pointer.
	 *
	 * @param toWrite Opened RandomAccessFile to write this field to.
	 *
	 * @throws java.io.IOException If there is an error during the write.
	 */
	abstract void write( RandomAccessFile toWrite )
		throws java.io.IOException 	;

	boolean valid()	{
		return true;
	}

	/**
	 * This follows the same null-file and log-then-rethrow rules as readFields, and uses log id
	 * 602.
	 */
	static void writeFields( FieldType[] fields,
				RandomAccessFile file ) throws java.io.IOException 	{
		int		count	= 0;

		if ( file == null )
			return;

		try {
			for ( count = 0; count < fields.length; count++ ) {
				if ( fields[count] != null ) {
					fields[count].write( file );
				}
			}
		} catch ( java.io.IOException ex ) {
			LogEntry.add( logIdBase+602,
				"FAILED TO WRITE FIELD: " +
				fields[count].name + " AT 0x" +
				Util.fmtHexValue( file.getFilePointer(), 8 ) + " - " + ex );
			throw ex;
		}
	}

	/**
	 * TypeField is a typesafe enumeration with one fixed instance per type. Code compares the
	 * instances by identity, so no other instances may be created.
	 */
	static final class TypeField	implements Serializable, Comparable {
		public static final TypeField typeBitField = 
		    new TypeField("typeBitField", 0);

		public static final TypeField typeByte = 
		    new TypeField("typeByte", 1);
	    
		public static final TypeField typeDate = 
		    new TypeField("typeDate", 2);
	    
		public static final TypeField typeEnum = 
		    new TypeField("typeEnum", 3);
	    
		public static final TypeField typeInt = 
		    new TypeField("typeInt", 4);
	    
		public static final TypeField typeLong = 
		    new TypeField("typeLong", 5);

		public static final TypeField typePassword = 
		    new TypeField("typePassword", 6);
	    
		public static final TypeField typeShort = 
		    new TypeField("typeShort", 7);

		public static final TypeField typeSnum = 
		    new TypeField("typeSnum", 8);

		public static final TypeField typeString = 
		    new TypeField("typeString", 9);
	    
		public static final TypeField typeWWN = 
		    new TypeField("typeWWN", 10);
        
		public static final TypeField typeEnumIndex = 
            new TypeField("typeEnumIndex", 11);
        
		/**
		 * valueOf searches this array and values copies it, so every new constant must also be
		 * added here.
		 */
		private static final TypeField allTypes[] = { typeBitField,
                                                      typeByte,
                                                      typeDate,
                                                      typeEnum,
                                                      typeInt,
                                                      typeLong,
                                                      typePassword,
                                                      typeShort,
                                                      typeSnum,
                                                      typeString,
                                                      typeWWN,
                                                      typeEnumIndex };
	    
		private final String label;
		private final int index;

		private TypeField(final String label, final int index)	{
			this.index = index;
			this.label = label;
		}

		/**
		 * Blocking clone keeps each constant a single instance, which equals and hashCode depend
		 * on.
		 */
		protected final Object clone() throws CloneNotSupportedException	{
			 throw new CloneNotSupportedException();
		}
	    
		public final int compareTo( TypeField o)	{
			 // Ordering follows the declared index. The indexes are small, so the subtraction
			 // cannot overflow.
			 return index - o.index;
		}
	    
		public final boolean equals(Object obj)	{
			 return this == obj;
		}
	    
		/**
		 * The class is final, so its superclass is always Object and this returns TypeField.
		 */
		public final Class<TypeField> getDeclaringClass()	{
	    	Class superclass;
	    	Class clazz = getClass();
	    	
			superclass = clazz.getSuperclass();
			
			if(superclass == Object.class)
			    return clazz;
			else
			    return superclass;
		}
	    
		public final int hashCode()	{
			// The identity hash agrees with the identity-based equals.
			return System.identityHashCode(this);
		}
	    
		public final String name()	{
			return label;
		}
	    
		public final int ordinal()	{
			return index;
		}

		// Looks the constant up by its label.
		public static TypeField valueOf( String name )	{
			for ( int count = 0; count < allTypes.length; count++ )
				if ( allTypes[count].label.equals( name ) )
					return allTypes[count];
			// An unknown label throws instead of returning null.
			throw new IllegalArgumentException( "No TypeField named " + name );
		}

		public static final TypeField[] values()	{
			// A copy is returned so callers cannot change the shared table.
			return (TypeField[]) allTypes.clone();
		}

		public int compareTo(Object x0) {
			return compareTo( (TypeField)x0 );
		}
	    
		public String toString()	{
			return label;
		}
	}

}
