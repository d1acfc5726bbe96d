package hds.hitrack.dfmon;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class contains a series of static methods that return
 * strings containing the html to populate
 * the main node of the Data Farming Interface.
 */
class HtmlData {
	private static String defaultIface = null;
	private static boolean configLoaded = false;
	private static boolean incldLoopBack = false;

	private HtmlData()  {}

	/**
	 * Builds the list of devices and pre-pends it all with an "-any-"
	 * option.  deviceName is compared to all devices returned and the
	 * matching device will be marked so that it is the default in the
	 * list.
	 *
	 * Note: If DeviceName is NULL or not found the first item in the list
	 * will be selected.
	 */
	static String buildNicList(String deviceName) {
		StringBuffer b = new StringBuffer();
		loadConfig();

		Vector sel = new Vector(20);
		sel.add("-any-");

		try {
			String nextDev;
			Enumeration nics = NetworkInterface.getNetworkInterfaces();
			while (nics.hasMoreElements()) {
				NetworkInterface device = (NetworkInterface) nics.nextElement();
				nextDev = device.getName();
				boolean added = false;

				Enumeration addresses = device.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = (InetAddress) addresses.nextElement();
					if (!incldLoopBack && address.isLoopbackAddress())
						continue;
					if (!added) {
						added = true;
						sel.add(nextDev);
					}
					sel.add (nextDev + ':' + address.getHostAddress());
				}
			}
		} catch (SocketException e) {
			// the interfaces could not be listed, return an error text instead
			return("Error In creating list");
		}

		// Now that we have the list lets add it to the buffer
		String nextDev;
		for (int i = 0; i < sel.size(); ++i) {
			nextDev = (String) sel.elementAt(i);
			b.append("<option value=\"");
			b.append(nextDev);
			if (nextDev.equals(deviceName))
				b.append("\" selected>");
			else
				b.append("\">");
			b.append(nextDev);
			b.append("</option>\n");
		}
		return(b.toString());
	}

	/**
	 * Private routine called by build list to load options from
	 * the configuration file.
	 */
	private static void loadConfig()  {
		if (configLoaded)
			return;

		incldLoopBack = Config.getPString("IncludeLoopback", "no").equalsIgnoreCase("yes");
		defaultIface = Config.getPString("DefaultIFace", "");

		configLoaded = true;
		return;
	}
} // HtmlData
