/*
 * Represents an SNMP v1/v2 community security object holding two string fields, a display name and
 * the community ID, and implements SecurityInterface over them. It can be built from both values,
 * from a community ID alone or from a RandomAccessFile. store writes the fields in the same index
 * order the stream constructor reads them, so the two must stay in step. The fields are also
 * rendered as HTML, updated from an HTTP form and selected by index.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecurityCommunity implements SecurityInterface
{
    static final int NAME = 0;
    static final int COMMUNITYID = 1;

    static final int FIELD_COUNT = 2;


    private FieldType[] fields;


    SecurityCommunity(String name, String communityId)
    {
        initFields();
        fields[NAME].set(name);
        fields[COMMUNITYID].set(communityId);
    }



    /**
     * With only a community ID, the ID also becomes the security name, which is the default
     * described in detailHTML.
     */
    SecurityCommunity(String communityId)
    {
        initFields();
        fields[NAME].set(communityId);
        fields[COMMUNITYID].set(communityId);
    }




    /**
     * Reads each field in index order, NAME then COMMUNITYID, the same order store writes them.
     */
    SecurityCommunity(RandomAccessFile stream) throws IOException
    {
        initFields();
        for (int i = 0; i < FIELD_COUNT; ++i)
        {
            if (fields[i] != null)
            {
                fields[i].read(stream);
            }
        }
    }




    /**
     * Every constructor calls this first, so both slots are filled before any set or read; the
     * titles given here are what fieldNames returns.
     */
    private void initFields()
    {
        fields = new FieldType[FIELD_COUNT];
        fields[NAME] = new FieldString("Security Name", 40);
        fields[COMMUNITYID] = new FieldString("Community ID.", 40);
    }






    static String description()
    {
        return "<p>Read Access Control String for SNMP v1,v2 devices<br>Specify an example of this group in the SNMP Access ID field when adding a Fibre-Channel device if the device uses SNMP v1 or v2.<br>If the device uses SNMP v3, then see the SNMP v3 group.</p>";
    }



    public String detailHTML()
    {
        StringBuffer page = new StringBuffer();

        page.append("<p>The <strong>Security Name</strong> is used to display this object in all");
        page.append(" selection lists.");
        page.append("<br>The <strong>Community ID.</strong> parameter will be used during communication");
        page.append(" with the device.");
        page.append("<br>By default, Security Name will be equal to Community ID..</p>");

        page.append("<p><table border>");
        page.append(fields[NAME].displayString());
        page.append(fields[COMMUNITYID].displayString());
        page.append("</table></p>\n");
        return page.toString();
    }



    /**
     * Indices outside 0 to 1 return an error message instead of throwing; fieldNum returns -1 and
     * getField returns null in the same case.
     */
    public String field(int select)
    {
        if (select >= 0 && select < FIELD_COUNT)
        {
            return fields[select].toString();
        }
        return "Invalid Field Select: " + select;
    }



    public int[] fieldIds()
    {
        int[] result = new int[2];

        result[0] = NAME;
        result[1] = COMMUNITYID;
        return result;
    }



    public String[] fieldNames()
    {
        String[] result = new String[2];

        for (int i = 0; i < result.length; ++i)
        {
            result[i] = fields[i].title();
        }
        return result;
    }





    public long fieldNum(int select)
    {
        if (select >= 0 && select < FIELD_COUNT)
        {
            return fields[select].toNumber();
        }
        return -1;
    }




    public FieldType getField(int index)
    {
        if (index >= 0 && index < fields.length)
        {
            return fields[index];
        }
        return null;
    }



    /**
     * Every field checks the form, with no early stop once one has changed, and the result is true
     * if at least one did.
     */
    public boolean processForm(HTTPService server)
    {
        boolean changed = false;

        for (int i = 0; i < FIELD_COUNT; ++i)
        {
            if (fields[i] != null)
            {
                if (fields[i].checkHTTPForm(server))
                {
                    changed = true;
                }
            }
        }
        return changed;
    }





    public void store(RandomAccessFile stream) throws IOException
    {
        for (int i = 0; i < FIELD_COUNT; ++i)
        {
            if (fields[i] != null)
            {
                fields[i].write(stream);
            }
        }
    }



    @Override
    public String toString()
    {
        return "SecurityCommunity: " + fields[NAME].toString();
    }



    public int type()
    {
        // The COMMUNITY code lets callers tell this kind of security object apart from the other
        // codes in SecurityInterface.
        return SecurityInterface.COMMUNITY;
    }


}
