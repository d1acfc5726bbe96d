/*
 * Common contract for security objects: HTML detail, field access by index, HTTP form updates and
 * storage to a RandomAccessFile. The integer constants are codes that type returns, and NAME is
 * the index of the name field.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

interface SecurityInterface
{
    public static final int COMMUNITY = 1;
    public static final int LOGONUSER = 2;
    public static final int NONE      = 3;
    public static final int SNMPV3    = 4;
    public static final int SOCKS     = 5;
    public static final int REMOTEUSER= 6;
    public static final int SSL       = 7;
    public static final int PROXY     = 8;

    public static final int NAME      = 0;


    String detailHTML();

    String field(int select);

    long fieldNum(int select);

    boolean processForm(HTTPService server);


    void store(RandomAccessFile stream) throws IOException;


    int type();
}
