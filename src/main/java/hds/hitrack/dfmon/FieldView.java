package hds.hitrack.dfmon;

/**
 * Snapshot of a field for display: its title, its value as text and its
 * color.
 */

final class FieldView
{
	String	name;
	String	value;
	int		color;

	static final FieldView NULL		= new FieldView( "NULL" );
	static final FieldView NOFIELD	= new FieldView( "NO FIELD" );

    FieldView( FieldType field )	{
		name	= field.title();
		value	= field.toString();
		color	= field.getColor();
	}

	private FieldView( String title )	{
		name	= title;
		value	= "";
		color	= 0;
	}

};
