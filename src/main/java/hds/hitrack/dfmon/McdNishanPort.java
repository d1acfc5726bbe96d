/*
 * Keeps one port row of the system's port table as a persisted record of twelve fields, covering
 * type, connector, admin and operational status, operation, name, negotiation settings and
 * configured and actual speed. The (index, parentId) constructor allocates and writes a new record
 * under DataStore.lock. The stream constructor rebuilds the fields from the db file and leaves
 * parent unset until hookUp resolves it and registers the port in slot 4. store fills fields one
 * MIB column at a time through sequence, compare adjusts the operational status before the
 * superclass comparison, and produceReport and showLayout render the fields as XML or as a layout
 * page.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class McdNishanPort extends FibreSubObject
{
   private static final int typeCode =      52000;

   // Field Ids
   static final int INDEX =    0;
   static final int PARENT =   1;  //  <no ID> parent system record
   static final int TYPE =     2;
   static final int CONNECTOR =3;
   static final int ADMINSTATUS =4;
   static final int OPERSTATUS =5;
   static final int OPERATION = 6;
   static final int NAME =     7;
   static final int NEGOT =    8;
   static final int AGGRET =   9;
   static final int CONFIGSPEED =10;
   static final int ACTUALSPEED =11;
   /**
    * Sizes dBFields; a new field needs an id below this, a higher count and an entry in
    * createFields.
    */
   static final int FIELD_COUNT = 12;

   // Enumerated types
   private static final String[] typeLabels = {
      "Other", "Gigabit Ethernet Trunk", "Gigabit Ethernet Port", "FC Auto", "FC FL", "FC F",
      "FC ISL", "Gigabit Ethernet L3", "Gigabit Ethernet Trunk with COS", "Gigabit Ethernet with COD",
      "R_Port Inter-FC switch", "iFCP WAN Link", "iSCSI", "iFCP and iSCSI", "iFCP L3", "ISCSI L3",
      "iFCP and iSCSI L3", "FC Private Loop", "reserved", "reserved", "reserved",
      "Fast E'net Trunk", "Fast E'net", "Fast E'net L3", "Fast E'net Trunk with COS", "Fast E'net with COS",
      "Fast E'net with iFCP WAN", "Fast E'net with iSCSI", "Fast E'net with iFCP and iSCSI", "Fast E'net with iFCP L3",
      "Fast E'net with iSCSI L3", "Fast E'net with iFCP and iSCSI L3"
   };
   private static final String[] connectorLabels = { /* 0*/ "Empty", "Fibre SW", "Fibre LW", "High Speed Serial",
                                                     /* 4*/ "RJ45", "Other", "High Speed Serial 2" };
   private static final String[] adminStatusLabels = { null, "Enable", "Disable" };
   /**
    * Index 6, "Down (Disabled)", is the value compare sets for a port that is both down and
    * administratively disabled.
    */
   private static final String[] operStatusLabels = { null,
                                                   /* 1*/ "Up", "Down", "No Signal", "Waiting For Reset",
                                                  /* 5*/ "In Transition", "Down (Disabled)" };
   private static final String[] operationLabels = { null, "Reset", "LIP Enable", "Fair Enable", "Fair Disable" };
   /**
    * Shared by the NEGOT and AGGRET fields, so both decode the same values.
    */
   private static final String[] negotiationLabels = { "Not Available", "Enable", "Disable" };
   /**
    * One entry per operStatusLabels index, handed to FieldEnum together with the labels; entry 0
    * pairs with the null label.
    */
   private static final int[] operStatusValues = { 2,
                                                  /* 1*/ 1, 3,
                                                      4, 2,
                                                  /* 5*/ 4, 4
   };

   /**
    * Every field except PARENT, in the order produceReport writes them.
    */
   private static final int[] reportFields = { INDEX,
                                               TYPE,
                                               CONNECTOR,
                                               ADMINSTATUS,
                                               OPERSTATUS,
                                               OPERATION,
                                               NAME,
                                               NEGOT,
                                               AGGRET,
                                               CONFIGSPEED,
                                               ACTUALSPEED
   };

   private static final String typeName = "Port";

   static final MibObj table = new MibObj( McdNishanSys.port, 1 );
   /* Port Table
    OBJECT:  1
    */
   static final MibObj entry = new MibTree( table, 1 );
   /* Port Entry
    OBJECT:  1.1
    */
   // A negative target is the next column of the entry to request
   static final MibObj[] sequence = { new MibStore( entry, 1, -2 ),
                                      new MibStore( entry, 2, TYPE ),
                                      new MibStore( entry, 3, CONNECTOR ),
                                      new MibStore( entry, 4, ADMINSTATUS ),
                                      new MibStore( entry, 5, OPERSTATUS ),
                                      new MibStore( entry, 6, OPERATION ),
                                      new MibStore( entry, 7, -8 ),
                                      new MibStore( entry, 8, NAME ),
                                      new MibStore( entry, 9, -10 ),
                                      new MibStore( entry, 10, NEGOT ),
                                      new MibStore( entry, 11, AGGRET ),
                                      new MibStore( entry, 12, CONFIGSPEED ),
                                      new MibStore( entry, 13, -14 ),
                                      new MibStore( entry, 14, ACTUALSPEED )
   };

   ///////////////////////// McdNishanPort ///////////////////////////////

   //  Create a Port
   McdNishanPort( int index, long parentId )
   {
      super( '\u0095' );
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
      // Runs after the index is set, because caption and key are both taken from it.
      initRecord();
      parent = (McdNishanSys) DataStore.getSpecific( dBFields[PARENT].toNumber() );
   }

   //  Read a record from the db file
   McdNishanPort( RandomAccessFile fis ) throws IOException
   {
      super( '\u0095' );
      createFields();
      // Fields are read in dBFields order, so createFields must run first and keep the order
      // records were written in.
      FieldType.readFields( dBFields, fis );

      // parent stays unset here; hookUp must run before store reaches its negative-target path,
      // which writes parent.objId.
      initRecord();
   }

   private void initRecord()
   {
      caption = toString();
      key = ((FieldInt) dBFields[INDEX]).toKey();
      // Must equal the slot hookUp passes to putSubObject, 4 for a port.
      subType = 4;
   }

   private void createFields()
   {
      dBFields = new FieldType[ FIELD_COUNT ];
      FieldInt fi = new FieldInt( "Index" );
      fi.setReadOffset( -1 );
      dBFields[ INDEX ] = fi;
      dBFields[ PARENT ] = new FieldLong( "Parent" );
      dBFields[ TYPE ] = new FieldEnum( "Type", typeLabels );
      dBFields[ CONNECTOR ] = new FieldEnum( "Connector", connectorLabels );
      dBFields[ ADMINSTATUS ] = new FieldEnum( "Admin Status", adminStatusLabels );
      dBFields[ OPERSTATUS ] = new FieldEnum( "Oper Status", operStatusLabels, operStatusValues );
      dBFields[ OPERATION ] = new FieldEnum( "Operation", operationLabels );
      dBFields[ NAME ] = new FieldString( "Name", 32 );
      dBFields[ NEGOT ] = new FieldEnum( "Negotiation", negotiationLabels );
      dBFields[ AGGRET ] = new FieldEnum( "Auto Aggregation", negotiationLabels );
      dBFields[ CONFIGSPEED ] = new FieldInt( "Configured Speed" );
      dBFields[ ACTUALSPEED ] = new FieldInt( "Actual Speed" );
   }

   void compare( CompareReturn cr )
   {
      // Status 2 is "Down" in operStatusLabels and admin status 2 is "Disable", so a port that is
      // down because it is disabled is relabeled 6, "Down (Disabled)", before the superclass
      // compare sees it.
      if ( dBFields[ OPERSTATUS ].toNumber() == 2L && dBFields[ ADMINSTATUS ].toNumber() == 2L )
      {
         ((FieldEnum) dBFields[ OPERSTATUS ]).set( 6 );  // disabled port
      }
      super.compare( cr );
   }

   //  Link to the parent system
   void hookUp()
   {
      parent = (McdNishanSys) DataStore.getSpecific( dBFields[PARENT].toNumber() );
      // Slot 4 matches the subType set in initRecord.
      parent.putSubObject( 4, this );
   }

   //  Produce xml string for the report
   String produceReport()
   {
      StringBuffer sbuf = new StringBuffer( 1000 );
      sbuf.append( "<Port>\r\n" );
      for (int i = 0; i < reportFields.length; i++)
      {
         sbuf.append( Util.xmlField( dBFields[ reportFields[i] ] ) );
      }
      sbuf.append( "</Port>\r\n" );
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
      McdNishanPort ms = null;
      try
      {
         // The null-file stream constructor is used only to get a field array; any exception
         // leaves ms null and the message below is returned.
         ms = new McdNishanPort( null );
      }
      catch (Exception e) {}
      if ( ms == null )
         return "<p>No McData/Nishan Port (McdNishanPort) object!</p>\n";

      switch (type)
      {
         case 0:
            return FieldType.layoutDataStore( ms.dBFields, ms.storeType(), "McData/Nishan Port" );
         case 1:
            return FieldType.layoutXMLreport( ms.dBFields, reportFields, "Port", "Report" );
         default:
            return new StringBuffer().append("<p>Bad Type: ").append(type).append("</p>\n").toString();
      }
   }

   ///////////////////////// Instance methods /////////////////////////////

   boolean store( int[] var, String value, int[] index )
   {
      // sequence maps entry columns 1 to 14 onto fields; columns 1, 7, 9 and 13 carry negative
      // targets, so their values are never stored.
      int field = MibObj.identify( var, sequence, index );
      if ( field < 0 )
      {
         // For example, column 7 yields -8, so objId becomes the entry id plus ".8", naming column
         // 8, NAME, as the next to request, and false is returned.
         parent.objId = new StringBuffer().append( entry.getIdString() ).append(
                  '.' ).append( field * -1 ).toString();
         return false;
      }
      scanned = true;
      dBFields[ field ].set( value );
      // True while more columns follow; false once ACTUALSPEED, the target of column 14, has been
      // stored.
      return field != sequence[ sequence.length - 1 ].getFieldId();
   }

   public String toString()
   {
      // dBFields[0] is the INDEX field, so the caption is Port followed by the index in brackets.
      return new StringBuffer().append( typeName ).append( " [" ).append( dBFields[0] ).append( "]" ).toString();
   }
}
