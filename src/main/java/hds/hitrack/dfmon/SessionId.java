/*
 * Keeps a process-wide registry of logged-on user sessions in the static sessions map, keyed by a
 * generated hexadecimal cookie and guarded by synchronizing on that map. getInstance first purges
 * expired sessions, then creates and registers a new one, and later requests find it again through
 * getByCookie. Each session records its last action and access time through setAction, which feeds
 * the idle check in deleteExpiredEntries. Each also carries a private map of per-session values,
 * read back with typed defaults.
 */
package hds.hitrack.dfmon;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

final class SessionId {
   private static final int basePort = 47000;
   /**
    * Maps cookie to SessionId; every read and write of it, and of cookieSequence and
    * lastExpiryCheck, happens inside synchronized (sessions).
    */
   private static HashMap  sessions  = new HashMap();
   /**
    * Added to the clock in each cookie and stepped through 1001..9999, wrapping back to 1001 after
    * 9999.
    */
   private static int  cookieSequence = 1001;
   private static final SecureRandom cookieRandom = new SecureRandom();

// Fetch Items.
   static final int LASTFUNCTION = 0;
   static final int CLIENTADDRESS = 1;
   static final int STARTED = 2;
   static final int LASTACCESS = 3;

   /**
    * Time in ms of the last purge that actually ran; starting at 0 makes the first call run.
    */
   private static long lastExpiryCheck = 0;

   private SecurityLogonUser user;
   private String            cookie;
   private String            lastFunction;
   private String            clientAddress;
   private Date              started;
   private Date              lastAccess;
   private long              duration;         // maximum duration before session is expired.
   private long              idleTimeout;      // maximum no action timeout.
                                               // Both times in milliseconds. 
   private HashMap           persistent;

   private SessionId(SecurityLogonUser user) {
      // Both timestamps share one Date object until setAction replaces lastAccess.
      lastAccess = started = new Date();
      cookie = generateCookie();
      this.user         = user;
      // A duration of zero or less disables the absolute session limit in deleteExpiredEntries.
      this.duration     = user.getDuration();
      this.idleTimeout  = 30 * 60 * 1000;  // 30 minutes.
      this.lastFunction = "Logon";
      this.clientAddress = "?";

      persistent  = new HashMap();
   }
   
// Delete this session.
   void delete() {
      synchronized (sessions) {
         LogEntry.add(47101, "Deleting Session: " + cookie);
         sessions.remove(cookie);
      }
   }

   /**
    * Purges at most once every 600000 ms (10 minutes), and calls in between return at once. A
    * session is removed when it has been idle longer than idleTimeout or, with a positive
    * duration, is older than duration. For example, with the 30-minute idle timeout, a session
    * last touched 31 minutes ago goes on the next pass.
    */
   static void deleteExpiredEntries() {
      synchronized (sessions) {
      Date now = new Date();
      long time = now.getTime();

      if ((time - lastExpiryCheck) < (600 * 1000))
         return;

      lastExpiryCheck = time;
      String    key = null;
      SessionId entry;

      // Remove one idle session per pass until none is left.
      do {
            entry = null;
            // The scan stops at the first expired entry and deletion happens after the loop,
            // because removing from the map while its key iterator is live would throw
            // ConcurrentModificationException; the outer loop then rescans from the start.
            for (Iterator ii = sessions.keySet().iterator(); ii.hasNext() && entry == null; ) {
           key = (String) ii.next();
           SessionId candidate = (SessionId) sessions.get(key);
           if ((time - candidate.lastAccess.getTime()) > candidate.idleTimeout
               || (candidate.duration > 0 && (time - candidate.started.getTime()) > candidate.duration))
              entry = candidate;
           }

            if (entry != null)
               entry.delete();
      } while (entry != null);
      }
   }

  /**
   * Returns the text for one of the LASTFUNCTION..LASTACCESS selectors, formatting dates with
   * Util.dayTime; any other index yields "invalid: " followed by the number, e.g. "invalid: 7".
   */
  String field(int fieldidx) {
      String retval = "";
      switch (fieldidx) {
         case LASTFUNCTION:
            retval = lastFunction;
            break;
         case CLIENTADDRESS:
            retval = clientAddress;
            break;
         case STARTED:
            retval = Util.date2String(started, Util.dayTime);
            break;
         case LASTACCESS:
            retval = Util.date2String(lastAccess, Util.dayTime);
            break;
         default:
            retval = "invalid: " + fieldidx;
         }
      return retval;
   }

   /**
    * Copies the cookies into a new array under the lock, so callers can walk the result while
    * sessions are added or removed; an empty registry gives a zero-length array.
    */
   static String [] getList() {
      Vector   items = new Vector(10);

      synchronized (sessions) {
      for (Iterator ii = sessions.keySet().iterator(); ii.hasNext(); ) {
         String cookie = (String) ii.next();
         items.add(cookie);
         }
      }

      return (String [])items.toArray(new String[items.size()]);
   }

   static SessionId getInstance(SecurityLogonUser user, String clientAddress)
                                  throws SecurityException {
      synchronized (sessions) {
      // Sessions are counted only when maxCount is positive, matching by user object identity
      // rather than by name; reaching the limit logs code 47602, and creation then carries on.
      int maxCount = user.getMaxCount();
      if (maxCount > 0) {
         int count = 0;
         SessionId sess;
         for (Iterator ii = sessions.keySet().iterator(); ii.hasNext(); ) {
            String key = (String) ii.next();
            sess = (SessionId) sessions.get(key);
            if (sess.user == user)
               ++count;
         }

         if (count >= maxCount) {
            LogEntry.add(47602, "User Count Exceeded: " + user.getName());
            }
      }

      // No point in keeping dead sessions hanging round.
      deleteExpiredEntries();
      // The constructor's generateCookie locks sessions again, which Java allows because monitors
      // are reentrant for the holding thread.
      SessionId sess = new SessionId(user);
      sess.clientAddress = clientAddress;

      sessions.put(sess.getCookie(), sess);
      return sess;
      }
   }

   /**
    * Returns null for an unknown cookie; an expired session that no purge has yet removed is still
    * returned.
    */
   static SessionId getByCookie(String cookie) {
      synchronized (sessions) {
         return (SessionId) sessions.get(cookie);
      }
   }

   String getCookie() {
      return cookie;
   }   

   /**
    * Looks first in this session's persistent map, then in Config under configName, then falls
    * back to defaultVal; a null configName skips the Config step.
    */
   int getPersistentIntOrConfig(String item, String configName, int defaultVal) {
      Integer ans = (Integer) persistent.get(item);
      if (ans != null)
         return ans.intValue();

      if (configName == null)
         return defaultVal;

      return Config.getPint(configName, defaultVal);
   }
   
   long getPersistentLong(String item, long defaultVal) {
      // A stored value of another type makes the cast fail, and the catch turns that into
      // defaultVal.
      try {  
      Long ans = (Long) persistent.get(item);
      if (ans != null)
         return ans.longValue();

      return defaultVal;
      }
      catch (Exception e) {
         return defaultVal;
         }
   }

   String getPersistentString(String item, String defaultVal) {
     try {
        String ans = (String) persistent.get(item);
        if (ans != null)
             return ans;

        return defaultVal;
        }
     catch (Exception e) {
        return defaultVal;
        }
   }

   SecurityLogonUser getUser() {
      return user;
   }
  
  private String generateCookie() {
      long now = new Date().getTime();
      long hex;

      synchronized (sessions) {
         // Mixes the clock plus the sequence with a SecureRandom value masked to its low 48 bits,
         // which is 12 hex digits, the width passed to Util.fmtHexValue.
         hex = (now + cookieSequence) ^ (cookieRandom.nextLong() & 0xFFFFFFFFFFFFL);

         if (++cookieSequence > 9999)
            cookieSequence = 1001;
         }

      return Util.fmtHexValue(hex, 12);
   }

  void setAction(String action) {
      // Updating lastAccess here is what restarts the idle timeout checked in
      // deleteExpiredEntries.
      lastFunction = action;
      lastAccess = new Date();
   }

  void storePersistent(String tag, Object item) {
      // Replaces any earlier value under the same tag; the getters read these back and cast them
      // to their own types.
      persistent.put(tag, item);
   }
}
