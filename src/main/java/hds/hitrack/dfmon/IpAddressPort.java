/*
 * Splits an address:port string at its first colon into an address and an integer port, using the
 * caller's default port when there is no colon or the port text does not parse.
 */
package hds.hitrack.dfmon;

//******************************************
// IP Address/Port Decoding Class
//******************************************
class IpAddressPort
{
    String    ipAddress;
    int       port;


    IpAddressPort(String ipaddrport, int defaultPort)
    {
        String    addr = ipaddrport;
        int       ii;


        // Only the first colon counts, so for "host:80:x" the port text is "80:x", which fails to
        // parse and falls back to the default.
        ii = addr.indexOf(':');
        if(ii < 0)
        {   // No port given, use default
            ipAddress = ipaddrport;
            port      = defaultPort;
        }
        else
        {
            ipAddress = addr.substring(0, ii);
            try
            {
                port = Integer.parseInt(addr.substring(ii+1));
            }
            catch(NumberFormatException e)
            {
                LogEntry.add(90600, "IpAddressPort: Bad port number: configured ["+ii+']');
                port = defaultPort;
            }
        }
    } // constructor
} // Class IpAddressPort
