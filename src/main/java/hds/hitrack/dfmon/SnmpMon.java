/*
 * Static helpers for SNMP object identifiers held as int arrays. decodeIndex turns a dotted string
 * into an array, and the pathToString overloads turn int or short arrays back into dotted text.
 * validatePath tests whether a path begins with a given prefix such as checkInternetPath, which is
 * 1.3.6.1. The constants give numbers in the standard identifier tree and are combined into such
 * prefixes.
 */
package hds.hitrack.dfmon;

import java.util.StringTokenizer;

final class SnmpMon {
   private static final int portNumber = 90000;

// Define top level paths for SMI ids.
// These definitions serve to set up the MIB object identifier structure, but are not
// required for common use.
   static final int level_0            = 0;
   static final int iso                = 1;
   static final int level_iso          = 1;
   static final int iso_org            = 3;
   static final int level_org          = 2;
   static final int org_dod            = 6;
   static final int level_dod          = 3;
   static final int dod_internet       = 1;
   static final int level_internet     = 4;

// MIB-II manager names.
   static final int internet_directory    = 1;
   static final int internet_mgmt         = 2;
   static final int internet_experimental = 3;
   static final int internet_private      = 4;
   static final int internet_SNMPv2       = 6;   

   static final int level_directory    = 5;
   static final int level_mgmt         = 5;
   static final int mgmt_mib2          = 1;
   static final int level_experimental = 5;
   static final int experimental_fibreChannel = 42;
   static final int experimental_fcmgmt    = 94;

   static final int level_private      = 5;
   static final int private_enterprises = 1;
   static final int level_enterprises  = 6;
   static final int enterprises_cisco  = 9;
   static final int enterprises_maxxan = 9937;
   static final int enterprises_mcdata = 289;
   static final int enterprises_netapp = 789;

// enum truthV
   static final String [] enumTruthValue = {null, "True", "False"};

// Code for general use.
   static final short checkInternetPath[] = {iso,
                                     iso_org,
                                     org_dod,
                                     dod_internet};

   static final Integer nullSet[] = new Integer[0];

  private SnmpMon() {}

   static int[] decodeIndex(String indexOidString) {
        StringTokenizer st = new StringTokenizer(indexOidString, ".");
        int[] index = new int[st.countTokens()];
        int ii = 0;
        while (st.hasMoreTokens()) {
            index[ii++] = Integer.parseInt(st.nextToken());
        }
        return index;
    }

   static String pathToString(int[] path) {
      StringBuffer sbuf = new StringBuffer();

      for (int ii = 0; ii < path.length; ++ii) {
         if (ii > 0)
            sbuf.append('.');
         sbuf.append(path[ii]);
      }

      return sbuf.toString();
   }

   /**
    * Gives the same output as the int version, for the short prefix arrays.
    */
   static String pathToString(short[] path) {
      StringBuffer sbuf = new StringBuffer();

      for (int ii = 0; ii < path.length; ++ii) {
         if (ii > 0)
            sbuf.append('.');
         sbuf.append(path[ii]);
      }

      return sbuf.toString();
   }

// Does path match the check path.
   static boolean validatePath(short[] check, int[] path) {
      return validatePath(check, path, true);
   }

// Does path match the check path.
// Same as above, but silent mode added to prevent excessive logging.
   static boolean validatePath(short[] check, int[] path, boolean logging) {
      // The path may be longer than check, and only its first check.length entries are compared.
      // This length test also keeps the loop below from indexing past the end of path.
      if (path.length < check.length) {
         if (logging && Config.debug(64)) {
            LogEntry.add(90601, "(SnmpMon) INVALID PATH LENGTH: check: " + pathToString(check) + " <-- " + pathToString(path));
         }
         return false;
         }

      // With check {1,3,6,1}, path {1,3,6,1,2,1} passes, while {1,3,6,4} fails at entry 3 and that
      // index is logged.
      for (int ii = 0; ii < check.length; ++ii)
         if (check[ii] != path[ii]) {
            if (logging && Config.debug(64)) {
               LogEntry.add(90602, "(SnmpMon) INVALID PATH ENTRY [" + ii + "]: check: " + pathToString(check) + " <-- " + pathToString(path));
            }
            return false;
            }

      return true;
   }
}
