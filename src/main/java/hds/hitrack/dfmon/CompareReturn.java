/*
 * Tallies a comparison's errors and warnings and builds one comma-separated text of their labels.
 * The first error drops any warning text. setTextLimit shortens the text once it is built.
 */
package hds.hitrack.dfmon;

final class CompareReturn
{
 private static final int maxReportLength = 90000;

//******************************************************************************************

 boolean report = false;
 
 int errorCount = 0;
 int warnCount = 0;
 StringBuffer buf = new StringBuffer();


//******************************************************************************************

 void bumpWarn(String label)
   {
    // Warning labels go into the text only while there are no errors, but the count always rises.
    if (errorCount<1) {
    if (warnCount < 1) buf.append("Warning: ");
    	else buf.append(", ");
      buf.append(label);
     }
    ++warnCount;
   }

//******************************************************************************************

 void bumpError(String label)
   {
    // Removing the warning text lets the text name only errors.
    if (warnCount > 0 && errorCount==0) buf.setLength(0);
    if (buf.length() > 0) buf.append(", ");
    buf.append(label);
    ++errorCount;
   }

//******************************************************************************************

 void setTextLimit(int inlimit)
 		{
 		 if (buf.length()>inlimit) {
 		 	String s = buf.toString();
 		 	// With a limit of 100, the cut is at the first comma at or after index 90. If there is
 		 	// no such comma, the text stays as it is.
 		 	int blank = s.indexOf(',',inlimit-10);
 		  if (blank>=0) {
 		  	buf.setLength(blank);
 		  	buf.append(" (more...)");
 	      LogEntry.add(90101,"(CompareReturn)Reduce report trigger from "+s +" to "+buf.toString());
 		    }
 		  } 
 		} 

}
