/*
 * Builds a linked tree of SNMP object-id steps. Each node holds one numeric arc, a sibling link
 * (next) and a parent link (higher). Its value is a stored field number, a lower node or a list,
 * depending on which constructor made it, and the flags record which. A walk feeds successive arcs
 * to stepThru to learn whether a node matched and what it reached. getObjId climbs the parent
 * links to rebuild the dotted id, and translateObjId turns a dotted string into the int arcs a
 * walk consumes.
 */
package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class MibNode {

   // logging messages
   private final static int logCodeBase = 90000;

   // MibNode flags
   public final static short FLAG_CONFIG   = 0x0001;
   public final static short FLAG_EVERY    = 0x0002;
   public final static short FLAG_CONTENTS = 0x0010;
   public final static short FLAG_MIBNODE  = 0x0020;
   public final static short FLAG_LIST     = 0x0040;
   public final static short FLAG_ADDZERO  = (short) 0x0080;

   // steps results
   public final static int NOTFOUND  = 1;
   public final static int ENDSEARCH = 2;
   public final static int LIST      = 3;
   public final static int NODE      = 4;

   // instance variables
   private int index;
   private int flags;
   private Object value;
   private MibNode next, higher;

   // oid allocation
   private static int counter = 1;

   // construct and initialize a stepper entry
   MibNode(int i, int field) {
      index = i;
      // Entries are the only nodes given FLAG_CONTENTS, so stepThru ends a search on them;
      // FLAG_ADDZERO makes getObjId append the ".0" instance suffix.
      flags = FLAG_CONTENTS|FLAG_ADDZERO;
      value = new Integer(field);
      next = null;
      higher = null;
   }

   // construct and initialize a stepper node
   MibNode(int i, MibNode d) {
      index = i;
      flags = FLAG_MIBNODE;
      value = d;
      higher = null;
      next = null;
   }

   // construct and initialize a stepper list
   MibNode(int i, List l) {
      index = i;
      flags = FLAG_LIST;
      value = l;
      higher = null;
      next = null;
   }

   // flags bit manipulators
   public boolean isEndNode() { return (flags & FLAG_CONTENTS) != 0; }
   public boolean isList()    { return (flags & FLAG_LIST) != 0; }
   public boolean isMibNode() { return (flags & FLAG_MIBNODE) != 0; }

   public int getIndex() { return index; }
   public LinkedList getList() { return (LinkedList) value; }
   public MibNode getLower() { return (MibNode) value; }
   public MibNode getNext()  { return next; }

   public String getObjId() {
      StringBuffer buffer = new StringBuffer();
      if (higher != null) higher.appendIdTo(buffer);
      buffer.append(index);
      if ((flags & MibNode.FLAG_ADDZERO) != 0) buffer.append(".0");
      return buffer.toString();
   }

   private void appendIdTo(StringBuffer buffer) {
      if (higher != null) higher.appendIdTo(buffer);
      buffer.append(index);
      buffer.append('.');
   }

   public int getStoreNumber() { return ((Integer) value).intValue(); }
   public void setHigher(MibNode node)  { higher = node; }
   public void setNext(MibNode node)  { next = node; }

   /**
    * A differing arc gives NOTFOUND; on a match the flags are tested in the order contents, list,
    * node, so a matched node carrying none of them still gives NOTFOUND.
    */
   public int stepThru(int oid) {
      int result = MibNode.NOTFOUND;
      if (index != oid) return result;
      if (isEndNode()) result = ENDSEARCH;
      else if (isList()) result = LIST;
      else if (isMibNode()) result = NODE;
      return result;
   }

   /**
    * The first character is never examined, so ".1.3.6" gives {1, 3, 6}; characters other than
    * digits and dots are ignored, an empty arc between two dots becomes 0, and input of length one
    * or less gives {0}.
    */
   public static int[] translateObjId(String object_id) {
      int v = 0;
      List l = new LinkedList();
      for (int j = 1; j < object_id.length(); j++) {
         char c = object_id.charAt(j);
         if ('0' <= c && c <= '9') { v = v * 10 + (c - '0'); }
         else if (c == '.') {
            l.add(new Integer(v));
            v = 0;
         }
      }
      // The final arc has no trailing dot, so it is added after the loop.
      l.add(new Integer(v));
      int[] key = new int[l.size()];
      int i = 0;
      for (Iterator j = l.iterator(); j.hasNext() && i < key.length; ) {
         key[i++] = ((Integer)j.next()).intValue();
      }
      return key;
   }
}
