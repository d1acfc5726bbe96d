package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 *	Device type dependent information.
 *	@see		Config
 */
final class DevicePort
	extends DataStoreEntry
{
	//
	//	Constants
	//
	private static final	int	timeoutMillis	= 90 * 1000;

	//
	//	Fixed string lengths in the data store.
	//
	private static final	int	nameLength		= 40;
	private static final	int	localNameLength	= 30;

	/**
	 * Mask bits used to determine the port type.
	 */
	public static final		int	TYPE_MASK		= 0x0000000F;
	public static final		int	TYPE_TCP		= 0x00000001;
	public static final		int	TYPE_SNMP		= 0x00000002;
	public static final		int	TYPE_UNKNOWN	= 0x00000003;

	/**
	 * Mask bits used for the device port's status.
	 */
	public static final 	int	STATUS_MASK		= 0x000000F0;

	/**
	 * Mask bit used for the device port's status.
	 */
	public static final		int	STATUS_NOTRESPONDING	= 0x00000010;
	public static final		int	STATUS_SUCCESSFUL		= 0x00000020;
	public static final		int	STATUS_NEWENTRY			= 0x00000040;
	public static final		int	STATUS_REPORTED			= 0x00000100;
	public static final		int	STATUS_CONTROLLERVALID	= 0x00000200;
	public static final		int	STATUS_ISREACHABLE		= 0x00000400;

	private static boolean	includeLoopBack	= false;
	private static boolean	loopBackConfigRead	= false;

	//
	//	Instance data.
	//
	private String				name;
	private String				localIface;
	private InetAddress			localAddress;
	private int					remotePort;
	private byte				controller;
	private int					status;
	private Date				communicationDate;

/**
 * Create and persist a port entry.
 *
 */
DevicePort(String name, int type)
{
	//
	//	Constructor parameters are:
	//
	//		name			Array item's name.
	//		type			TCP port, SNMP or unknown port type.
	//
	super('\u0002');
	this.name = name;
	controller = 0;
	startAddress = DataStore.findSpace(this.type);
	remotePort = -1;
	localIface = Config.getPString("DefaultIFace", "");
	status = (type & 0x0F) | STATUS_NEWENTRY;

	communicationDate = new Date(0);

	DataStore.writeRecord(this);
}

/**
 * Read a port entry from the data store.
 *
 */
DevicePort(RandomAccessFile in)
	throws IOException
{
	super('\u0002');
	controller = in.readByte();
	status = in.readInt();
	remotePort = in.readInt();
	communicationDate = new Date(in.readLong());

	name = readFixedLengthString(in, nameLength);

	if (currentRevision >= 0x206)
	{
		localIface = readFixedLengthString(in, localNameLength);
	}
	else
	{
		localIface = Config.getPString("DefaultIFace", "");
	}
}

String getActual()
{
	return
		(localAddress == null) ?
			"Unresolved" : localAddress.getHostAddress();
}

byte getController()
{
	return controller;
}

Date getDate()
{
	return communicationDate;
}

String getLocal()
{
	return localIface;
}

String getName()
{
	return name;
}

int getRemotePort()
{
	return remotePort;
}

int getStatus()
{
	return status;
}

String getLocalIPaddress()
{
	NetworkInterface	ni	= null;

	try
	{
		ni	= NetworkInterface.getByName(localIface);
	}
	catch (SocketException ex) { }

	if (ni == null)
	{
		return "";
	}

	Enumeration	addrs	= ni.getInetAddresses();

	if (addrs.hasMoreElements())
	{
		InetAddress	ia	= (InetAddress)addrs.nextElement();

		return ia.getHostAddress();
	}

	return "";
}

String getStatusText()
{
	if ((status & STATUS_NOTRESPONDING) != 0)
	{
		return "Not Responding";
	}
	else if ((status & STATUS_SUCCESSFUL) != 0)
	{
		return "Successful";
	}
	return "New Entry";
}

/**
 * Iterate through the network interfaces for the IP addresses available.
 */
static InetAddress[] getLocalAddressList(String localIF, InetAddress currentAddress)
{
	InetAddress					workAddress	= null;
	InetAddress[]				retAddress	= new InetAddress[0];
	Vector						v			= new Vector();

	if (! loopBackConfigRead)
	{
		loopBackConfigRead = true;
		includeLoopBack = Config.getPString("IncludeLoopBack", "no").equalsIgnoreCase("yes");
	}

	try
	{
		if ("-any-".equals(localIF))
		{
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
			{
				NetworkInterface	ni	= (NetworkInterface)en.nextElement();
				Enumeration			na	= ni.getInetAddresses();

				while (na.hasMoreElements())
				{
					InetAddress	ia	= (InetAddress)na.nextElement();

					if (! ia.isLoopbackAddress() || includeLoopBack)
					{
						v.add(ia);
					}
				}
			}
		}
		else
		{
			int	ndx	= localIF.indexOf(':');

			if (ndx >= 0)
			{
				String			iFace		= localIF.substring(0, ndx);
				String			addressIP	= localIF.substring(ndx + 1);
				NetworkInterface	ni		= NetworkInterface.getByName(iFace);

				if (ni == null)
				{
					String	extraData	= "SELECTED INTERFACE NULL: " + iFace;

					LogEntry.add(90601, extraData);
					return retAddress;
				}

				Enumeration	na	= ni.getInetAddresses();
				boolean		ok	= false;

				while (na.hasMoreElements())
				{
					InetAddress	ia	= (InetAddress)na.nextElement();

					if (ia.getHostAddress().equals(addressIP))
					{
						ok = true;
						retAddress = new InetAddress[1];
						retAddress[0] = ia;
						break;
					}
				}
				if (! ok)
				{
					String	extraData	= "INTERFACE " + addressIP + " DOES NOT EXIST AT " + iFace;

					LogEntry.add(90602, extraData);

					return new InetAddress[0];
				}
				return retAddress;
			}

			NetworkInterface	ni	= NetworkInterface.getByName(localIF);

			if (ni == null)
			{
				String	extraData	= "SELECTED INTERFACE NULL: " + localIF;

				LogEntry.add(90601, extraData);
				return retAddress;
			}

			for (Enumeration en = ni.getInetAddresses(); en.hasMoreElements(); )
			{
				InetAddress	ia	= (InetAddress)en.nextElement();

				if (! ia.isLoopbackAddress() || includeLoopBack)
				{
					v.add(ia);
				}
			}
		}
	}
	catch (SocketException se)
	{
		LogEntry.add(90603, "FAILED TO ITERATE THROUGH NETWORK INTERFACES");
		return retAddress;
	}

	switch (v.size())
	{
	case 0:
		LogEntry.add(90104, "No Local Addresses Match: " + localIF);
		return retAddress;
	case 1:
		retAddress = new InetAddress[1];
		retAddress[0] = (InetAddress)v.elementAt(0);

		return retAddress;
	}

	InetAddress[]	retAddr	= (InetAddress[])v.toArray(new InetAddress[v.size()]);
	int				addr	= -1;

	for (int i = 0; (currentAddress != null) && (addr < 0) && (i < retAddr.length); i++)
	{
		if (retAddr[i].getHostAddress().equals(currentAddress.getHostAddress()))
		{
			addr = i;
		}
	}

	//	Move the previously selected address to the front of the list.
	switch (addr)
	{
	case -1:
		if (currentAddress != null)
		{
			LogEntry.add(90105, "Did not find previously selected interface: " + currentAddress.getHostAddress());
		}
		break;

	case 0:
		break;

	default:
		workAddress = retAddr[0];
		retAddr[0] = retAddr[addr];
		retAddr[addr] = workAddress;
		break;
	}
	return retAddr;
}

InetAddress[] getLocalAddressList()
{
	return getLocalAddressList(localIface, localAddress);
}

void setCommunicationDate()
{
	communicationDate = new Date();
}

void setController(byte controller)
{
	this.controller = controller;
	status |= STATUS_CONTROLLERVALID;
}

void setLocal(String localString)
{
	if (localString != null && ! localString.equals(localIface))
	{
		localIface = localString;
		localAddress = null;
	}
}

void setLocalWorking(InetAddress address)
{
	localAddress = address;
}

void setName(String name)
{
	this.name = name;

	DataStore.writeRecord(this);
}

void setRemotePort(int remotePort)
{
	this.remotePort = remotePort;
}

void setStatus(int mask, int newStatus)
{
	status &= ~ mask;
	status |= newStatus;
}

void showStorage(String leadString)
{
	String	s	= "  " + showAddress() + " " + leadString + " " + name;

	LogEntry.add(90201, s);
}

void dataStoreWrite(RandomAccessFile out)
	throws IOException
{
	out.writeByte(controller);
	out.writeInt(status);
	out.writeInt(remotePort);
	out.writeLong(communicationDate.getTime());

	writeFixedLengthString(out, name, nameLength);
	writeFixedLengthString(out, localIface, localNameLength);
}

}	/*	DevicePort	*/
