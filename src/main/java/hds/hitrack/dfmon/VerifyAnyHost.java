package hds.hitrack.dfmon;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

// Hostname verifier that passes _all_ hostnames and logs each check.
//

class VerifyAnyHost
    implements HostnameVerifier
{
    public boolean verify(String hostname, SSLSession session) {
        LogEntry.add(108,
            "HostnameVerifier.verify( " + hostname + ", " + session + " )");
	return true;
    }
}
