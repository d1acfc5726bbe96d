/*
 * Keeps one PS row of the system's ps table as a persisted record of four fields: index, parent
 * record id, status enum and part number. The (index, parentId) constructor allocates and writes a
 * new record under DataStore.lock. The stream constructor rebuilds the fields from the db file,
 * and hookUp later resolves the parent and registers the record in slot 2. store fills status and
 * part number from entry columns 2 and 4, and produceReport and showLayout render the fields as
 * XML or as a layout page.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class McdNishanPs extends FibreSubObject
{
   private static final int typeCode =      52000;

   // Field Ids
   static final int INDEX =    0;
   static final int PARENT =   1;  //  <no ID> parent system record
   static final int OPERSTATUS =2;
   static final int PARTNR =   3;
   /**
    * Sizes dBFields, so it must stay one past the highest field id above.
    */
   static final int FIELD_COUNT = 4;

   // Enumerated types
   private static final String[] statusLabels = { null,
                                                  "Unknown",
                                                  "Empty",
                                                  "Up",
                                                  "Down"
   };
   /* Unknown (1),
      Empty (2),
      Up(3),
      Down (4)
   */
   private static final int[] statusValues = { 2,
                                               4,
                                               2,
                                               1,
                                               3
   };

   /**
    * Fields written by produceReport and layout type 1, in this order; PARENT is left out.
    */
   private static final int[] reportFields = { INDEX,
                                               OPERSTATUS,
                                               PARTNR
   };

   private static final String typeName = "PS";

   static final MibObj table = new MibObj( McdNishanSys.ps, 1 );
   /* PS Table
    OBJECT:  1
    */
   static final MibObj entry = new MibTree( table, 1 );
   /* PS Entry
    OBJECT:  1.1
    */
   static final MibObj[] sequence = { new MibStore( entry, 2, OPERSTATUS ),
                                      new MibStore( entry, 4, PARTNR )
   };

   ///////////////////////// McdNishanPs ///////////////////////////////

   //  Create a PS
   McdNishanPs( int index, long parentId )
   {
      super( '\u0093' );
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
      // After the index is set, since caption and key come from it.
      initRecord();
      parent = (McdNishanSys) DataStore.getSpecific( dBFields[PARENT].toNumber() );
   }

   //  Read a record from the db file
   McdNishanPs( RandomAccessFile fis ) throws IOException
   {
      super( '\u0093' );
      createFields();
      // readFields fills dBFields in array order, so createFields must build it first with the
      // written order.
      FieldType.readFields( dBFields, fis );
      // No parent lookup here; hookUp supplies it.
      initRecord();
   }

   private void initRecord()
   {
      caption = toString();
      key = ((FieldInt) dBFields[INDEX]).toKey();
      // Must equal the slot hookUp passes to putSubObject, 2 here.
      subType = 2;
   }

   private void createFields()
   {
      dBFields = new FieldType[ FIELD_COUNT ];
      FieldInt fi = new FieldInt( "Index" );
      fi.setReadOffset( -1 );
      dBFields[ INDEX ] = fi;
      dBFields[ PARENT ] = new FieldLong( "Parent" );
      dBFields[ OPERSTATUS ] = new FieldEnum( "Status", statusLabels, statusValues );
      dBFields[ PARTNR ] = new FieldString( "Part Number", 24 );
   }

   //  Link to the parent system
   void hookUp()
   {
      parent = (McdNishanSys) DataStore.getSpecific( dBFields[PARENT].toNumber() );
      parent.putSubObject( 2, this );
   }

   //  Produce xml string for the report
   String produceReport()
   {
      StringBuffer sbuf = new StringBuffer( 1000 );
      sbuf.append( "<PS>\r\n" );
      for (int i = 0; i < reportFields.length; i++)
      {
         sbuf.append( Util.xmlField( dBFields[ reportFields[i] ] ) );
      }
      sbuf.append( "</PS>\r\n" );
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
      McdNishanPs ms = null;
      try
      {
         // The null-file stream constructor only serves to get a field array; any exception leaves
         // ms null and the message below is returned.
         ms = new McdNishanPs( null );
      }
      catch (Exception e) {}
      if ( ms == null )
         return "<p>No McData/Nishan PS (McdNishanPs) object!</p>\n";

      switch (type)
      {
         case 0:
            return FieldType.layoutDataStore( ms.dBFields, ms.storeType(), "McData/Nishan PS" );
         case 1:
            return FieldType.layoutXMLreport( ms.dBFields, reportFields, "Ps", "Report" );
         default:
            return new StringBuffer().append("<p>Bad Type: ").append(type).append("</p>\n").toString();
      }
   }

   ///////////////////////// Instance methods /////////////////////////////

   boolean store( int[] var, String value, int[] index )
   {
      // Unlike the fan and port versions, this method never touches parent, so it works before
      // hookUp has run.
      int field = MibObj.identify( var, sequence, index );
      if ( field < 0 )
         return false;
      scanned = true;
      dBFields[ field ].set( value );
      // True after the status column, false once PARTNR, the target of column 4, has been stored.
      return field != sequence[ sequence.length - 1 ].getFieldId();
   }

   public String toString()
   {
      // dBFields[0] is the INDEX field, so the caption is PS followed by the index in brackets.
      return new StringBuffer().append( typeName ).append( " [" ).append( dBFields[0] ).append( "]" ).toString();
   }
}
