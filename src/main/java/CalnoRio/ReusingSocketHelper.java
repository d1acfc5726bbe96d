/*
 * A SocketHelper subclass that sets the address-reuse option on datagram and multicast sockets
 * before binding them, and reads that option back. It URL-encodes as UTF-8 and replaces text by
 * regular expression; it inherits all its other members.
 */
package CalnoRio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URLEncoder;

public class ReusingSocketHelper
  extends SocketHelper
  implements SocketFactory
{
  public boolean isReuseAddressEnabled(DatagramSocket socket)
  {
    try
    {
      // Any Throwable while reading the option is reported as false.
      return socket.getReuseAddress();
    }
    catch (Throwable e) {}
    return false;
  }
  
  public DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reuseAddress)
    throws IOException
  {
    try
    {
      // The socket is created unbound so the reuse option can be set before bind; if any step
      // throws, the fallback below binds directly and ignores reuseAddress.
      DatagramSocket socket = new DatagramSocket(null);
      socket.setReuseAddress(reuseAddress);
      socket.bind(new InetSocketAddress(address, port));
      return socket;
    }
    catch (Throwable e) {}
    return new DatagramSocket(port, address);
  }
  
  public MulticastSocket createMulticastSocket(InetAddress address, int port, boolean reuseAddress)
    throws IOException
  {
    try
    {
      MulticastSocket socket = new MulticastSocket(null);
      socket.setReuseAddress(reuseAddress);
      socket.bind(new InetSocketAddress(address, port));
      return socket;
    }
    catch (Throwable e) {}
    // This fallback binds only the port, on the wildcard address, and does not set the reuse
    // option.
    return new MulticastSocket(port);
  }
  
  public String encodeUrl(String text)
    throws IOException
  {
    // The charset is given by name as "UTF8"; an unsupported name would raise
    // UnsupportedEncodingException, which is an IOException.
    return URLEncoder.encode(text, "UTF8");
  }
  
  public String replaceAllText(String text, String target, String replacement)
  {
    // Unlike the literal loop in SocketHelper, target is a regular expression and replacement may
    // use '$' group references; a target of "." replaces every character.
    return text.replaceAll(target, replacement);
  }
  
  public File[] listRoots()
  {
    return File.listRoots();
  }
  
  public RandomAccessFile openRandomAccessFile(String path, long position)
    throws IOException
  {
    RandomAccessFile file = new RandomAccessFile(path, "rw");
    file.seek(position);
    // The file is cut or extended to exactly position bytes, and the file pointer stays at that
    // end.
    file.setLength(position);
    return file;
  }
}
