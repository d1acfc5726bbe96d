/*
 * MibObj branch that keeps its children in a map keyed by arc number; adding a second child under
 * an arc already taken logs it and keeps the first.
 */
package hds.hitrack.dfmon;

import java.util.HashMap;

final class MibTree extends MibObj {

   HashMap children;

   MibTree(MibObj p, int i) {
      super(p, i);
      children = new HashMap(5, .75f);
   }

   void addChild(MibObj c, int i) {
      if (getChild(i) != null) {
         LogEntry.add(800, " *** DUPLICATE CHILD "+i+" TO "+getIdString());
      }
      else children.put(new Integer(i), c);
   }

   MibObj getChild(int i) { return (MibObj) children.get(new Integer(i)); }
}
