/*
 * Holds a process-wide registry of security entries, keyed by each entry's name, and persists it
 * to a binary secret store file. initialise() reads the file, adds default entries where a type
 * has none, and calls store() only if it added any. The file is two version chars followed by
 * repeated pairs of an int type tag and that entry's own serialized data. The add, delete and
 * getList methods all share the one static map, so initialise() has to run before any lookups.
 */
package hds.hitrack.dfmon;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

final class SecurityList
{
    private static final int logIdBase = 38000;


    /**
     * Type groups meant to be passed to getList(int[]), which returns the names of entries
     * matching any type in the group.
     */
    static int[] SNMP_TYPES = new int[]{SecurityInterface.COMMUNITY, SecurityInterface.SNMPV3};
    static int[] SOCK_TYPES = new int[]{SecurityInterface.SOCKS, SecurityInterface.NONE};
    static int[] SSL_TYPES = new int[]{SecurityInterface.SSL, SecurityInterface.NONE};
    static int[] USER_TYPES = new int[]{SecurityInterface.REMOTEUSER, SecurityInterface.NONE};
    static int[] HTTPS_PTYPES = new int[]{SecurityInterface.SOCKS, SecurityInterface.PROXY, SecurityInterface.NONE};

    /**
     * Parallel to displayTypes by index: entry i of this array labels type i of that one, so
     * "Proxy" is shown for SOCKS and "HTTPs Proxy" for PROXY.
     */
    static String[] displayDescriptions = new String[]{"Monitor User", "SNMP v3", "SNMP Community", "Proxy", "SSL", "Remote User", "HTTPs Proxy"};
    static int[] displayTypes = new int[]{SecurityInterface.LOGONUSER, SecurityInterface.SNMPV3, SecurityInterface.COMMUNITY, SecurityInterface.SOCKS, SecurityInterface.SSL, SecurityInterface.REMOTEUSER, SecurityInterface.PROXY};


    /**
     * Raw map from the entry's NAME field to the SecurityInterface object; it is shared by every
     * static method here.
     */
    private static HashMap securities = new HashMap();

    private SecurityList() {}



    /**
     * Secret store version numbers read from the file.
     */
    static char maxVersion;
    static char minVersion;

    /**
     * Written as the first two chars of every stored file; initialise() reads them back into
     * maxVersion and minVersion, but nothing here compares them.
     */
    private static final char fileVersionMajor = '1';
    private static final char fileVersionMinor = '1';




    static void add(SecurityInterface sec)
    {
        String name = sec.field(SecurityInterface.NAME);

        // Scans every key for a match, so the first entry registered under a name is kept, and a
        // later one with the same name is logged and dropped rather than replacing it.
        for (String key : (Set<String>)securities.keySet())
        {
            if (key.equals(name))
            {
                LogEntry.add(38501, "Duplicate SecurityList key: " + name);
                return;
            }
        }
        securities.put(name, sec);
    }



    /**
     * Creates a new, mostly empty entry of the chosen type under the given name. NONE and any
     * other unlisted value only log "Invalid Add Index".
     */
    static void add(int choice, String name)
    {
        switch(choice)
        {
            case SecurityInterface.COMMUNITY:
                add(new SecurityCommunity(name));
                break;

            case SecurityInterface.PROXY:
                add(new SecurityProxy(name));
                break;

            case SecurityInterface.SNMPV3:
                add(new SecuritySnmpV3(name));
                break;

            case SecurityInterface.LOGONUSER:
                add(new SecurityLogonUser(name, "changeme"));
                break;

            case SecurityInterface.SSL:
                add(new SecuritySSL(name));
                break;

            case SecurityInterface.SOCKS:
                add(new SecuritySocks(name));
                break;

            case SecurityInterface.REMOTEUSER:
                add(new SecurityRemoteUser(name));
                break;

            default:
                LogEntry.add(38606, "Invalid Add Index: " + choice);
                break;
        }
    }



    static void delete(String name)
    {
        // Map.remove returns null when the name is absent, which is what tells the two log
        // messages apart.
        if (securities.remove(name) == null)
        {
            LogEntry.add(38202, "No Security Item exists with name: " + name);
        }
        else
        {
            LogEntry.add(38103, "Security Item Deleted: " + name);
        }
    }






    static String description(int choice)
    {
        switch (choice)
        {
            case SecurityInterface.COMMUNITY:
                return SecurityCommunity.description();

            case SecurityInterface.LOGONUSER:
                return SecurityLogonUser.description();

            case SecurityInterface.REMOTEUSER:
                return SecurityRemoteUser.description();

            case SecurityInterface.SNMPV3:
                return SecuritySnmpV3.description();

            case SecurityInterface.SOCKS:
                return SecuritySocks.description();

            case SecurityInterface.SSL:
                return SecuritySSL.description();

            case SecurityInterface.PROXY:
                return SecurityProxy.description();
        }
        // Unknown types get an HTML paragraph rather than null, so callers can insert the result
        // into a page either way.
        return "<p>Invalid Type! " + choice + ".</p>\n";
    }






    /**
     * Get a SecurityInterface reference.
     *
     * Given the name of a SecurityInterface,
     * return a reference to it, or return null if the name is null or is
     * not found in the securities list.
     */
    static SecurityInterface getInstance(String name)
    {
        SecurityInterface result;

        // Returns early on a null name, so the map is never asked for a null key.
        if (name == null)  return null;
        result = (SecurityInterface)securities.get(name);
        if (result != null)
        {
            return result;
        }
        return result;
    }








    /**
     * Returns a list of all security names with type matching selector.
     */
    static String[] getList(int selector)
    {
        Iterator iter = securities.keySet().iterator();
        Vector names = new Vector();
        String name;

        // Results follow HashMap iteration order, not insertion or name order.
        while (iter.hasNext())
        {
            name = (String)iter.next();
            if (((SecurityInterface)securities.get(name)).type() == selector)
            {
                names.add(name);
            }
        }

        String[] result;
        result = (String[])names.toArray(new String[names.size()]);
        return result;
    }








    static String[] getList(int[] selector)
    {
        Iterator iter = securities.keySet().iterator();
        Vector names = new Vector();
        String name;
        SecurityInterface item;
        int i;

        while (iter.hasNext())
        {
            name = (String)iter.next();
            item = (SecurityInterface)securities.get(name);
            // Every selector element is checked, so a type listed twice in the selector adds the
            // same name twice. For example, {SSL, SSL} returns each SSL name twice.
            for (i = 0; i < selector.length; ++i)
            {
                if (item.type() == selector[i])
                {
                    names.add(name);
                }
            }
        }
        String[] result = (String[])names.toArray(new String[names.size()]);
        return result;
    }





    /**
     * Initialise the security list.
     * Load the security list data from the secret store file.
     */
    static void initialise()
    {
        SecuritySSL protectedFtp = null;
        RandomAccessFile stream = null;
        String path;
        boolean update = false;
        int type;
        String[] names;

        try
        {
            path = Config.getPString("SecretStore", "object.dat28");
            stream = new RandomAccessFile(path, "r");
            SecurityList.maxVersion = stream.readChar();
            SecurityList.minVersion = stream.readChar();
            // update stays false for the whole loop, so reading ends only when readInt or an entry
            // constructor throws. Reaching the end of the file raises EOFException, which is
            // treated as normal completion.
            while (!update)
            {
                type = stream.readInt();
                if (Config.debug(1))
                {
                    LogEntry.add(38404, "Reading Type " + type + " from SecretStore");
                }
                // Each constructor is expected to read exactly its own record from the stream,
                // since the next readInt relies on the stream being left at the next type tag.
                switch (type)
                {
                    case SecurityInterface.COMMUNITY:
                        add(new SecurityCommunity(stream));
                        break;

                    case SecurityInterface.PROXY:
                        add(new SecurityProxy(stream));
                        break;

                    case SecurityInterface.SNMPV3:
                        add(new SecuritySnmpV3(stream));
                        break;

                    case SecurityInterface.LOGONUSER:
                        add(new SecurityLogonUser(stream));
                        break;

                    // NONE records have no payload to read; the None entry is recreated below
                    // instead.
                    case SecurityInterface.NONE:
                        break;

                    case SecurityInterface.REMOTEUSER:
                        add(new SecurityRemoteUser(stream));
                        break;

                    case SecurityInterface.SOCKS:
                        add(new SecuritySocks(stream));
                        break;

                    case SecurityInterface.SSL:
                        add(new SecuritySSL(stream));
                        break;

                    // An unknown tag is logged, and the loop goes on to read the next int from
                    // wherever the stream now stands.
                    default:
                        LogEntry.add(38605, "FAILED TO DECODE TYPE: " + type);
                        break;
                }
            }
            stream.close();
            stream = null;
        }
        catch (EOFException normal) { }
        catch (IOException uhoh)
        {
            if (Config.debug(1))
            {
                LogEntry.add(38407, "SecretStore read ended - " + uhoh);
            }
        }
        try
        {
            // Closes the stream when an exception skipped the close inside the try, which is the
            // usual path because the loop exits by EOFException.
            if (stream != null)
            {
                stream.close();
                stream = null;
            }
        }
        catch (IOException uhoh) {}

        //Always add the None security group; add() rejects a duplicate.
        add(new SecurityNone("None"));
        names = getList(SecurityInterface.LOGONUSER);
        // Default logon accounts are created only when the file held no LOGONUSER entries at all;
        // if even one exists, neither default is added.
        if (names.length < 1)
        {
            LogEntry.add(38108, "Adding Administrator and Monitor accounts");
            SecurityLogonUser admin = new SecurityLogonUser("Administrator",
                Config.getPString("AdminPword", "changeme"));
            admin.set(8, 143633L);
            admin.set(6, Config.getPint("AdminTimeout", 0));
            add(admin);
            SecurityLogonUser monitor = new SecurityLogonUser("Monitor",
                Config.getPString("MonitorPword", "changeme"));
            monitor.set(8, 2105360L);
            add(monitor);
            update = true;
        }
        names = getList(SecurityInterface.COMMUNITY);
        if (names.length < 1)
        {
            LogEntry.add(38109, "Adding SNMP Community Account");
            add(new SecurityCommunity("public"));
            update = true;
        }
        names = getList(SecurityInterface.SSL);
        // Stops at the first SSL entry whose field 4 equals "hitrack" ignoring case. The cast is
        // sound because getList(SSL) returns only names of SSL-typed entries.
        for (int i = 0; i < names.length && protectedFtp == null; ++i)
        {
            protectedFtp = (SecuritySSL)getInstance(names[i]);
            if (!protectedFtp.field(4).equalsIgnoreCase("hitrack"))
            {
                protectedFtp = null;
            }
        }
        // No SSL entry carried the "hitrack" marker, so a new one is built with that marker in
        // field 4. The next load will find it and will not add it again.
        if (protectedFtp == null)
        {
            LogEntry.add(38110, "Adding FTP SSL account");
            protectedFtp = new SecuritySSL("Support FTP");
            protectedFtp.set(1, "jre" + File.separatorChar + "lib" +
                File.separatorChar + "security" + File.separatorChar + "cacerts");
            protectedFtp.set(2, "changeit");
            protectedFtp.set(3, "SST User");
            protectedFtp.set(4, "hitrack");
            add(protectedFtp);
            update = true;
        }
        // The file is rewritten only when a default was added, so a load that needs no defaults
        // never changes the file on disk.
        if (update)
        {
            store();
        }
    }



    /**
     * Writes every entry to a ".tmp" file beside the store path, then swaps it in. If anything
     * fails before the swap, the existing store file is left untouched, and any IOException is
     * logged rather than thrown.
     */
    static void store()
    {
        File deleteFile;
        RandomAccessFile stream;
        Vector names;
        Iterator iter;
        String name;
        String path;
        boolean deleted;
        SecurityInterface item;

        try
        {
            path = Config.getPString("SecretStore", "object.dat28");
            deleteFile = new File(path);
            File tempFile = new File(path + ".tmp");
            stream = new RandomAccessFile(tempFile, "rw");
            // Opening in "rw" mode does not truncate an existing file, so a leftover ".tmp" from
            // an earlier run must be cleared, or stale bytes would follow the new records.
            stream.setLength(0);
            iter = securities.keySet().iterator();
            names = new Vector();
            stream.writeChar(fileVersionMajor);
            stream.writeChar(fileVersionMinor);
            while (iter.hasNext())
            {
                name = (String)iter.next();
                item = (SecurityInterface)securities.get(name);
                // The type tag written here is the value initialise() switches on to pick the
                // constructor that reads the entry's record back.
                stream.writeInt(item.type());
                item.store(stream);
            }
            stream.close();
            // The old file is deleted first because File.renameTo can fail when the target already
            // exists on some platforms. The delete result is only logged.
            deleted = deleteFile.delete();
            LogEntry.add(38111, "SecretStore Deleted? " + deleted);
            if (!tempFile.renameTo(deleteFile))
            {
                // The rename failure is thrown only so that it reaches the shared catch below and
                // gets logged.
                throw new IOException("Cannot rename " + tempFile + " to " + path);
            }
        }
        catch (IOException uhoh)
        {
            LogEntry.add(38111, "SecretStore write failed - " + uhoh);
        }
    }


}
