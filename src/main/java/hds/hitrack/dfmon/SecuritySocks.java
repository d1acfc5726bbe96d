/*
 * Holds the settings of one proxy connection as six field objects in an array indexed by the NAME
 * to PORT constants. initFields builds the array before any constructor fills it. Values come from
 * constructor arguments, from a RandomAccessFile, or from an HTTP form through processForm. They
 * go back out through store, the field accessors and detailHTML. Reading and storing both walk the
 * array in index order, so the record layout on file follows that order.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecuritySocks implements SecurityInterface {
   static final int NAME             = 0;
   static final int USER             = 1;
   static final int PASSWORD         = 2;
   static final int SOCKSHOST        = 3;
   static final int SOCKSTYPE        = 4;
   static final int PORT             = 5;
   /**
    * Length of the fields array, used by every loop and by the range checks in field and fieldNum,
    * so a new field needs a constant below this one and a slot in initFields.
    */
   static final int FIELD_COUNT      = 6;

   private FieldType[] fields;

  SecuritySocks(String name, String host) {
      initFields();
      fields[NAME].set(name);
      fields[SOCKSHOST].set(host);
   }

  SecuritySocks(String name, String host, int port) {
      initFields();
      fields[NAME].set(name);
      fields[SOCKSHOST].set(host);
      ((FieldInt)fields[PORT]).set(port);
   }

  SecuritySocks(String name) {
      initFields();
      fields[NAME].set(name);
      fields[SOCKSHOST].set("NOT_SET");
   }

  SecuritySocks(RandomAccessFile file) throws IOException {
      initFields();
      // Each field reads its own part in index order, which must match the order store writes in.
      for (int ii = 0; ii < FIELD_COUNT; ++ii)
         if (fields[ii] != null)
            fields[ii].read(file);
   }

   private void initFields() {
      // The first entry is null, and the three named proxy types sit at positions 1 to 3.
      final String[] SocksVersion = {null, "Tunnel", "SOCKS4", "SOCKS5"};

      fields = new FieldType[FIELD_COUNT];
      fields[NAME]                = new FieldString("Security Name", 40);
      fields[USER]                = new FieldString("User Name", 40);
      fields[PASSWORD]            = new FieldPassword("Password", 40);
      fields[SOCKSHOST]           = new FieldString("Proxy Host", 40);
      fields[SOCKSTYPE]           = new FieldEnum("Proxy Type", SocksVersion);
      fields[PORT]                = new FieldInt("Proxy Port", -1);
   }

  public String field(int fieldidx) {
      if (fieldidx < 0 || fieldidx >= FIELD_COUNT)
         return "Invalid Field Select: " + fieldidx;
      else
         return fields[fieldidx].toString();
   }
   
  public String detailHTML() {
      StringBuffer htmlbuf = new StringBuffer();
      htmlbuf.append("<p>The <strong>Security Name</strong> is used to display this object in all");
      htmlbuf.append(" selection lists.");
      htmlbuf.append("<br>The remaining parameters control communication through the proxy.</p>");
      htmlbuf.append("<p><table border>");
      htmlbuf.append(fields[NAME].displayString());
      htmlbuf.append(fields[USER].displayString());
      htmlbuf.append(fields[PASSWORD].displayString());
      htmlbuf.append(fields[SOCKSHOST].displayString());
      htmlbuf.append(fields[SOCKSTYPE].displayString());
      htmlbuf.append(fields[PORT].displayString());
      htmlbuf.append("</table></p>\n");

      return htmlbuf.toString();
   }

  static String description() {
      return "<p>Proxy control.<br>Specify an example of this group in the Security ID. field when adding an FTP or HTTPs Data Transport Agent, if a proxy is required.<br>If FTPs transfer is required, then see SSL.</p>";
   }

// Access for external interface
  public String [] fieldNames() {
      String [] fieldnames = new String[FIELD_COUNT];

      // Titles come from the field objects, so the array follows field index order.
      for (int ii = 0; ii < fieldnames.length; ++ii)
         fieldnames[ii] = fields[ii].title();

      return fieldnames;
   }

  public long fieldNum(int fieldidx) {
      // An out-of-range index returns -1 instead of a field value.
      if (fieldidx < 0 || fieldidx >= FIELD_COUNT) {
         String diag = "Invalid Field Select: " + fieldidx;
         return -1;
         }

      return fields[fieldidx].toNumber();
   }

  public boolean processForm(HTTPService trans) {
      boolean changes = false;

      // The loop does not stop at the first change, so checkHTTPForm runs for every field.
      for (int ii = 0; ii < FIELD_COUNT; ++ii) {
         if (fields[ii] != null && fields[ii].checkHTTPForm(trans))
            changes = true;
      }

      return changes;
   }

  public void store(RandomAccessFile file) throws IOException {
      for (int ii = 0; ii < FIELD_COUNT; ++ii) {
         if (fields[ii] != null)
            fields[ii].write(file);
      }
   }

   public String toString() {
      return "SecuritySocks: " + fields[NAME].toString();
   }

  public int type() {
      return 5;
   }
}
