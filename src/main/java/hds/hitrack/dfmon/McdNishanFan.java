/*
 * Keeps one fan row of the system's fan table as a persisted record of five fields: index, parent
 * record id, description, status enum and RPM. The (index, parentId) constructor allocates and
 * writes a new record to the DataStore. The stream constructor rebuilds the same fields from the
 * db file but leaves parent unset until hookUp looks it up and registers the fan in slot 1. store
 * takes MIB variable values one column at a time through sequence, and produceReport and
 * showLayout render the fields as XML or as a layout page.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class McdNishanFan extends FibreSubObject
{
   private static final int typeCode =      52000;

   // Field Ids
   static final int INDEX =    0;
   static final int PARENT =   1;  //  <no ID> parent system record
   static final int DESCRIPTION = 2;
   static final int OPERSTATUS =3;
   static final int VALUE =    4;
   /**
    * Sizes dBFields, so it must stay one past the highest field id above.
    */
   static final int FIELD_COUNT = 5;

   // Enumerated types
   private static final String[] statusLabels = { null,
                                                  "Unknown",
                                                  "Normal",
                                                  "Critical",
                                                  "Warning"
   };
   /* Unknown (1),
    Normal (2),
    Critical(3),
    warning (4)
   */
   private static final int[] statusValues = { 2,
                                               4,
                                               1,
                                               3,
                                               2
   };

   /**
    * Fields that produceReport and layout type 1 emit, in this order; PARENT is left out, so the
    * report carries no parent id.
    */
   private static final int[] reportFields = { INDEX,
                                               DESCRIPTION,
                                               OPERSTATUS,
                                               VALUE
   };

   private static final String typeName = "Fan";

   static final MibObj table = new MibObj( McdNishanSys.fans, 1 );
   /* Fan Table
    OBJECT:  1
    */
   static final MibObj entry = new MibTree( table, 1 );
   /* Fan Entry
    OBJECT:  1.1
    */
   // A negative target is the next column of the entry to request
   static final MibObj[] sequence = { new MibStore( entry, 1, -2 ),
                                      new MibStore( entry, 2, DESCRIPTION ),
                                      new MibStore( entry, 3, -4 ),
                                      new MibStore( entry, 4, OPERSTATUS ),
                                      new MibStore( entry, 5, VALUE )
   };

   ///////////////////////// McdNishanFan ///////////////////////////////

   //  Create a Fan
   McdNishanFan( int index, long parentId )
   {
      super( '\u0092' );
      // Finding space and writing the record happen under one hold of DataStore.lock, so other
      // code taking that lock never sees the space found but not yet written.
      synchronized (DataStore.lock)
      {
         startAddress = DataStore.findSpace( type );
         createFields();
         ((FieldLong) dBFields[PARENT]).set( parentId );
         ((FieldInt) dBFields[INDEX]).set( index );
         DataStore.writeRecord( this );
      }
      // Runs after the index is set, because both caption and key are derived from it.
      initRecord();
      parent = (McdNishanSys) DataStore.getSpecific( dBFields[PARENT].toNumber() );
   }

   //  Read a record from the db file
   McdNishanFan( RandomAccessFile fis ) throws IOException
   {
      super( '\u0092' );
      createFields();
      // readFields fills dBFields in array order, so createFields must build the array first and
      // its order must match how records were written.
      FieldType.readFields( dBFields, fis );
      // parent is not looked up here; hookUp must run before store takes its negative-target path,
      // which writes parent.objId.
      initRecord();
   }

   private void initRecord()
   {
      caption = toString();
      key = ((FieldInt) dBFields[INDEX]).toKey();
      // Must equal the slot hookUp passes to putSubObject, 1 for a fan.
      subType = 1;
   }

   private void createFields()
   {
      dBFields = new FieldType[ FIELD_COUNT ];
      FieldInt fi = new FieldInt( "Index" );
      fi.setReadOffset( -1 );
      dBFields[ INDEX ] = fi;
      dBFields[ PARENT ] = new FieldLong( "Parent" );
      dBFields[ DESCRIPTION ] = new FieldString( "Description", 24 );
      dBFields[ OPERSTATUS ] = new FieldEnum( "Status", statusLabels, statusValues );
      dBFields[ VALUE ] = new FieldInt( "RPM" );
   }

   //  Link to the parent system
   void hookUp()
   {
      parent = (McdNishanSys) DataStore.getSpecific( dBFields[PARENT].toNumber() );
      parent.putSubObject( 1, this );
   }

   //  Produce xml string for the report
   String produceReport()
   {
      StringBuffer sbuf = new StringBuffer( 1000 );
      sbuf.append( "<Fan>\r\n" );
      for (int i = 0; i < reportFields.length; i++)
      {
         sbuf.append( Util.xmlField( dBFields[ reportFields[i] ] ) );
      }
      sbuf.append( "</Fan>\r\n" );
      return sbuf.toString();
   }

   //  No byte array report for this object
   byte[] report()
   {
      return null;
   }

   ///////////////////////// static methods ///////////////////////////////

   // Permit access to the field structure for other classes
   static String showLayout( int type )
   {
      McdNishanFan ms = null;
      try
      {
         // The stream constructor with a null file is used only to get a field array; any
         // exception leaves ms null and the message below is returned.
         ms = new McdNishanFan( null );
      }
      catch (Exception e) {}
      if ( ms == null )
         return "<p>No McData/Nishan Fan (McdNishanFan) object!</p>\n";

      switch (type)
      {
         case 0:
            return FieldType.layoutDataStore( ms.dBFields, ms.storeType(), "McData/Nishan Fan" );
         case 1:
            return FieldType.layoutXMLreport( ms.dBFields, reportFields, "Fan", "Report" );
         default:
            return new StringBuffer().append("<p>Bad Type: ").append(type).append("</p>\n").toString();
      }
   }

   ///////////////////////// Instance methods /////////////////////////////

   boolean store( int[] var, String value, int[] index )
   {
      int field = MibObj.identify( var, sequence, index );
      // A negative target names the next column to request: a var matching column 1 yields -2, so
      // objId becomes the entry id plus ".2" and false is returned with nothing stored.
      if ( field < 0 )
      {
         parent.objId = new StringBuffer().append( entry.getIdString() ).append(
                  '.' ).append( field * -1 ).toString();
         return false;
      }
      scanned = true;
      dBFields[ field ].set( value );
      // True while more columns follow; false once VALUE, the target of the last sequence entry,
      // has been stored.
      return field != sequence[ sequence.length - 1 ].getFieldId();
   }

   public String toString()
   {
      // dBFields[0] is the INDEX field, so the caption is Fan followed by the index in brackets.
      return new StringBuffer().append( typeName ).append( " [" ).append( dBFields[0] ).append( "]" ).toString();
   }
}
