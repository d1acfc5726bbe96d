/*
 * The default SocketFactory, which passes calls through to java.net sockets, AWT event dispatch
 * and java.io files. Buffer-size setters ignore sizes of 2048 or less, and the reuseAddress
 * arguments are ignored. It also creates temp files, URL-encodes with the platform default,
 * replaces text literally and opens random-access files truncated to a position.
 */
package CalnoRio;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;

public class SocketHelper
  implements SocketFactory
{
  /**
   * One shared event, returned for every target by getEventPlaceholder.
   */
  private static final AWTEvent placeholderEvent = new DispatchableEvent();
  
  public boolean isReuseAddressEnabled(DatagramSocket socket)
  {
    return false;
  }
  
  public void setSocketReceiveBufferSize(Socket socket, int size)
    throws SocketException
  {
    // Sizes of 2048 or less are ignored and leave the socket's current buffer size unchanged; the
    // same threshold applies to each buffer setter here.
    if (size > 2048) {
      socket.setReceiveBufferSize(size);
    }
  }
  
  public int getSocketReceiveBufferSize(Socket socket)
    throws SocketException
  {
    return socket.getReceiveBufferSize();
  }
  
  public void setSocketSendBufferSize(Socket socket, int size)
    throws SocketException
  {
    if (size > 2048) {
      socket.setSendBufferSize(size);
    }
  }
  
  public int getSocketSendBufferSize(Socket socket)
    throws SocketException
  {
    return socket.getSendBufferSize();
  }
  
  public DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reuseAddress)
    throws IOException
  {
    // reuseAddress is ignored; the socket is bound directly to the address and port.
    return new DatagramSocket(port, address);
  }
  
  public void connectDatagramSocket(DatagramSocket socket, InetAddress address, int port)
    throws SecurityException, IllegalArgumentException
  {
    socket.connect(address, port);
  }
  
  public void setDatagramReceiveBufferSize(DatagramSocket socket, int size)
    throws SocketException
  {
    if (size > 2048) {
      socket.setReceiveBufferSize(size);
    }
  }
  
  public int getDatagramReceiveBufferSize(DatagramSocket socket)
    throws SocketException
  {
    return socket.getReceiveBufferSize();
  }
  
  public void setDatagramSendBufferSize(DatagramSocket socket, int size)
    throws SocketException
  {
    if (size > 2048) {
      socket.setSendBufferSize(size);
    }
  }
  
  public int getDatagramSendBufferSize(DatagramSocket socket)
    throws SocketException
  {
    return socket.getSendBufferSize();
  }
  
  public MulticastSocket createMulticastSocket(InetAddress address, int port, boolean reuseAddress)
    throws IOException
  {
    // Both address and reuseAddress are ignored; the socket binds the port on the wildcard
    // address.
    return new MulticastSocket(port);
  }
  
  public void setMulticastTimeToLive(MulticastSocket socket, int ttl)
    throws IOException
  {
    socket.setTimeToLive(ttl);
  }
  
  public int getMulticastTimeToLive(MulticastSocket socket)
    throws IOException
  {
    return socket.getTimeToLive();
  }
  
  public void setPacketData(DatagramPacket packet, byte[] data, int offset, int length)
  {
    // The packet uses the caller's array and offset directly, so later changes to that array show
    // up in the packet.
    packet.setData(data, offset, length);
  }
  
  public void dispatchEvent(AWTEvent event)
  {
    Object source = event.getSource();
    // ActiveEvent is checked first, so such an event runs its own dispatch even when its source is
    // a Component.
    if ((event instanceof ActiveEvent)) {
      ((ActiveEvent)event).dispatch();
    } else if ((source instanceof Component)) {
      ((Component)source).dispatchEvent(event);
    } else if ((source instanceof MenuComponent)) {
      ((MenuComponent)source).dispatchEvent(event);
    } else {
      // An event that matches none of the cases is only logged to standard error.
      System.err.println("unable to dispatch event: " + event);
    }
  }
  
  public AWTEvent getEventPlaceholder(Object target)
  {
    // The target is ignored, and every caller gets the same DispatchableEvent, whose dispatch does
    // nothing.
    return placeholderEvent;
  }
  
  public boolean isEventDispatchThread()
  {
    return EventQueue.isDispatchThread();
  }
  
  public void pushEventQueue(EventQueue queue, EventQueue newQueue)
  {
    queue.push(newQueue);
  }
  
  public File createTempFile()
    throws ComponentException
  {
    return createTempFileIn((String)null);
  }
  
  public File createTempFileIn(String directoryPath)
    throws ComponentException
  {
    try
    {
      File directory = null;
      // A null or empty path, or a directory that does not exist, leaves directory null, so
      // File.createTempFile uses the system temp directory.
      if ((directoryPath != null) && (directoryPath.length() > 0))
      {
        directory = new File(directoryPath);
        if (!directory.exists()) {
          directory = null;
        }
      }
      // The file is created on disk with prefix "ipw" and, as the suffix is null, the ".tmp"
      // suffix.
      return File.createTempFile("ipw", null, directory);
    }
    catch (IOException e)
    {
      // An I/O failure becomes ComponentException code 285, the same code StubSocketHelper uses
      // when it runs out of names.
      throw new ComponentException(285);
    }
  }
  
  public String encodeUrl(String text)
    throws IOException
  {
    // The one-argument form encodes with the platform's default charset.
    return URLEncoder.encode(text);
  }
  
  public String replaceAllText(String text, String target, String replacement)
  {
    int targetLength = target.length();
    StringBuffer buffer = new StringBuffer();
    // Literal replacement of every occurrence: for "a.b.c" with target "." and replacement "-",
    // matches at 1 and 3 append "a-" and "b-", then the tail "c" gives "a-b-c"; empty text returns
    // "".
    for (int start = 0; start < text.length();)
    {
      int index = text.indexOf(target, start);
      if (index == -1)
      {
        buffer.append(text.substring(start));
        break;
      }
      buffer.append(text.substring(start, index)).append(replacement);
      // Searching resumes after the match, so replaced text is never searched again.
      start = index + targetLength;
    }
    return buffer.toString();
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
    // After seeking, the file is cut or extended to exactly position bytes, dropping any content
    // past it.
    file.setLength(position);
    return file;
  }
}
