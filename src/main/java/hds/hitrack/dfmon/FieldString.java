/*
 * Holds one text value and moves it between an HTTP form, HTML table rows, a report byte buffer
 * and a random-access file. The file record is fixed-width: write and read both handle exactly
 * maxLength characters, at two bytes each, so the two must stay in step for the record to line up.
 */
package hds.hitrack.dfmon;

import java.io.RandomAccessFile;

/**
 * Text field with a fixed maximum length. The text is stored as a fixed
 * number of characters in the DataStore.
 */

final class FieldString
	extends FieldType
{
	private String	text;
	private int		maxLength;

	FieldString( String name, int maxLength )	{
		super( name );
		this.maxLength	= maxLength;
		text			= "";
	}

	boolean checkHTTPForm( HTTPService client )	{
		String	newValue;

		newValue = client.pget( name );

		// A missing parameter leaves the text unchanged, so the method returns true only when a
		// submitted value differs from the current one.
		if ( newValue == null )
			return false;

		if ( newValue.equals( text ) )	{
			/* No change needs processing */
			return false;
		}

		// Unlike set and read, the submitted value is not trimmed and may exceed maxLength; write
		// later cuts it to maxLength.
		text = newValue;
		return true;
	}

	String displayString()	{
		StringBuffer	buffer = new StringBuffer();

		buffer.append( "<tr>" );
		buffer.append( "<th>" );
		buffer.append( name );
		buffer.append( ": " );
		buffer.append( "</th>" );

		buffer.append( "<td>" );
		buffer.append( "<input type=\"text\" name=\"" );
		buffer.append( name );
		buffer.append( "\" value=\"" );
		buffer.append( escapeHtml( text ) );
		buffer.append( "\" maxLength=\"" );
		buffer.append( maxLength );
		buffer.append( "\"></input>" );
		buffer.append( "</td>" );
		buffer.append( "</tr>" );
		buffer.append( '\n' );

		return buffer.toString();
	}

	String displayStringFixed()	{
		StringBuffer	buffer = new StringBuffer();

		buffer.append( "<tr>" );
		buffer.append( "<th>" );
		buffer.append( name );
		buffer.append( ": " );
		buffer.append( "</th>" );

		buffer.append( "<td>" );
		buffer.append( escapeHtml( text ) );
		buffer.append( "</td>" );
		buffer.append( "</tr>" );
		buffer.append( '\n' );

		return buffer.toString();
	}

	/* Escape the characters that have a meaning in HTML markup. */
	private static String escapeHtml( String value )	{
		if ( value == null )
			return null;

		StringBuffer	escaped = new StringBuffer( value.length() );

		for ( int count = 0; count < value.length(); count++ )	{
			char	c = value.charAt( count );

			switch ( c )	{
				case '&'	: escaped.append( "&amp;" ); break;
				case '<'	: escaped.append( "&lt;" ); break;
				case '>'	: escaped.append( "&gt;" ); break;
				case '"'	: escaped.append( "&quot;" ); break;
				default		: escaped.append( c ); break;
			}
		}

		return escaped.toString();
	}

	FieldType.TypeField getType()	{
		return FieldType.TypeField.typeString;
	}

	/**
	 * The report uses one byte per character, while the file uses two because writeChar stores
	 * each char as two bytes; for example, a maxLength of 10 takes 10 report bytes and 20 file
	 * bytes.
	 */
	int length( boolean forReport )	{
		if ( forReport )
			return maxLength;
		else
			return maxLength * 2;
	}

	void read( RandomAccessFile file ) throws java.io.IOException 	{
		StringBuffer	textBuffer;
		int 			value;

		textBuffer = new StringBuffer( maxLength );
		for ( value = 0; value < maxLength; value++ )	{
			textBuffer.append( file.readChar() );
		}

		text = textBuffer.toString();
		// Trimming removes the NUL padding added by write as well as spaces, because String.trim
		// strips every character up to U+0020.
		text = text.trim();
	}

	int report( byte[] outData, int offset )	{
		Util.storeBytes( text, outData, offset, maxLength );
		return maxLength;
	}

	void set( String value )	{
		text = value.trim();
	}

	long toNumber()	{
		return maxLength;
	}

	public String toString()	{
		return text;
	}

	void write( RandomAccessFile file ) throws java.io.IOException 	{
		int				count;
		StringBuffer	fixLength;

		fixLength = new StringBuffer( maxLength );

		fixLength.append( text );
		// This truncates longer text, or pads shorter text with NUL characters, so exactly
		// maxLength characters are written.
		fixLength.setLength( maxLength );

		for ( count = 0; count < maxLength; count++ )	{
			file.writeChar( fixLength.charAt( count ) );
		}
	}
}
