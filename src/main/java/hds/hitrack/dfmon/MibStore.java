/*
 * Leaf of a MibObj tree that ties an object id to a record field number kept in fieldId; the
 * ADD_ZERO flag makes getIdString append the ".0" instance suffix, and the three-argument
 * constructor leaves flags at 0.
 */
package hds.hitrack.dfmon;

class MibStore extends MibObj {

   final static int ADD_ZERO=1;
   final static int FULLPOLL=2;

   private int fieldId, flags;

   MibStore(MibObj parent, int level, int fid) {
      super(parent, level);
      fieldId = fid;
   }

   MibStore(MibObj parent, int level, int fid, int fl) {
      super(parent, level);
      fieldId = fid;
      flags = fl;
   }

   int getFieldId() { return fieldId; }
   int getFlags() { return flags; }
   String getIdString() {
      return (flags & MibStore.ADD_ZERO) != 0 ? super.getIdString() + ".0" : super.getIdString();
   }
}
