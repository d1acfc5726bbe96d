package hds.hitrack.dfmon;

class MibObj {

   static final MibObj root = new MibObj();
   static final MibObj iso = new MibObj(root, 1);
   static final MibObj org = new MibObj(iso, 3);        // ISO assigned organizations
   static final MibObj dod = new MibObj(org, 6);        // DoD
   static final MibObj internet = new MibTree(dod, 1);

   static final MibObj mgmt = new MibObj(internet, 2);
   static final MibObj experimental = new MibTree(internet, 3);
   static final MibObj privateObj = new MibObj(internet, 4);

   static final MibObj mib2 = new MibObj(mgmt, 1);
   static final MibObj fibreChannel = new MibObj(experimental, 42);
   static final MibObj enterprises = new MibTree(privateObj, 1);

   private static MibObj cache = null;  // current MibObj

   static final int maxFetchSize = 40;

   static Object lock = new Object();

   protected MibObj parent;
   private MibObj child;  // pointer to a child
   private int childIndex;   // oid element child has
   protected int index;
   protected int level;

   private MibObj() {
      parent = null;
      child = null;
      childIndex = 0;
      index = 0;
      level = 0;
   }

   MibObj(MibObj p, int i) {
      parent = p;
      child = null;
      level = p.level + 1;
      index = i;
      p.addChild(this, i);
   }

   void addChild(MibObj c, int i) {
      if (child != null) {
         LogEntry.add(800, " *** CANNOT ASSIGN CHILD "+i+" TO "+getIdString());
      }
      else {
         child = c;
         childIndex = i;
      }
   }

   MibObj getChild(int i) { return i == childIndex ? child : null; }

   // returns null if no dataObj
   static MibObj getCurrentObj(int[] current_id, int[] freq_id) {
      // find lowest object in tree
      if (current_id == null) return null;
      MibObj result = MibObj.root;
      int i = 0;
      int size = current_id.length;
      // trim trailing zero elements
      while (current_id[size-1] == 0) size--;
      // if 'freq_id != null, then ignore freq_id broken items to trim
      if (freq_id != null && (current_id.length - size < freq_id.length)) {
         size = current_id.length - freq_id.length;
      }
      while (i < size && result != null) result = result.getChild(current_id[i++]);
      return result;
   }

   static MibObj getCurrentObj(int[] current_id) { return getCurrentObj(current_id, null); }

   int getFieldId() { return -1; }

   String getIdString() {
      StringBuilder out = new StringBuilder();
      getParentIdString(out);
      out.setLength(out.length()-1); // remove final '.'
      return out.toString();
   }

   protected void getParentIdString(StringBuilder out) {
      if (parent != null) {
         parent.getParentIdString(out);
         out.append(index);
         out.append('.');
      }
   }

   int getLevel() { return level; }

   // -1 if the id is not in the tree, -2 if it is not one of the known objects
   static int identify(int[] current_id, MibObj[] known, int[] freq_id) {
      MibObj found = getCurrentObj(current_id, freq_id);
      if (found == null) return -1;
      for (int i = 0; i < known.length; i++) {
         if (known[i] == found) return known[i].getFieldId();
      }
      return -2;
   }

   static int identify(int[] current_id, MibObj[] known) {
      return identify(current_id, known, null);
   }

   boolean inPath(int[] object) {
      // go down object path to see if item is somewhere in the tree
      // it is different from marked as a parent because a path
      // can be a child of one tree and a parent of another
      MibObj curr = MibObj.root;
      for (int i = 0; i < object.length; i++) {
         curr = curr.getChild(object[i]);
         if (curr == this) return true;
         if (curr == null) break;
      }
      return false;
   }
}
