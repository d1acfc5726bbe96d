/*
 * Another SocketFactory, working without socket options, the event-dispatch thread or the
 * temp-file API. Buffer setters and connect do nothing and buffer getters return fixed values.
 * Temp-file methods only choose an unused name and do not create the file. openRandomAccessFile
 * keeps existing content past the position by copying the file back through a renamed copy.
 */
package CalnoRio;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;

public class StubSocketHelper
  implements SocketFactory
{
  /**
   * Its dispatch method is not an ActiveEvent implementation, and its source is a plain Object, so
   * dispatchEvent here leaves it untouched.
   */
  private static final AWTEvent NO_OP_EVENT = new AWTEvent(new Object(), 0)
  {
    public void dispatch() {}
  };
  /**
   * A shared counter that makes each renamed copy's suffix unique; it grows by one for each
   * existing file reopened at a nonzero position.
   */
  public static int tempFileCounter = 0;
  
  public boolean isReuseAddressEnabled(DatagramSocket socket)
  {
    return false;
  }
  
  public void setSocketReceiveBufferSize(Socket socket, int size)
    throws SocketException
  {}
  
  public int getSocketReceiveBufferSize(Socket socket)
    throws SocketException
  {
    // A fixed 2048 is returned without asking the socket.
    return 2048;
  }
  
  public void setSocketSendBufferSize(Socket socket, int size)
    throws SocketException
  {}
  
  public int getSocketSendBufferSize(Socket socket)
    throws SocketException
  {
    return 2048;
  }
  
  public DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reuseAddress)
    throws IOException
  {
    return new DatagramSocket(port, address);
  }
  
  public void connectDatagramSocket(DatagramSocket socket, InetAddress address, int port)
    throws SecurityException, IllegalArgumentException
  {}
  
  public void setDatagramReceiveBufferSize(DatagramSocket socket, int size)
    throws SocketException
  {}
  
  public int getDatagramReceiveBufferSize(DatagramSocket socket)
    throws SocketException
  {
    // A fixed 0 is returned without asking the socket.
    return 0;
  }
  
  public void setDatagramSendBufferSize(DatagramSocket socket, int size)
    throws SocketException
  {}
  
  public int getDatagramSendBufferSize(DatagramSocket socket)
    throws SocketException
  {
    return 0;
  }
  
  public MulticastSocket createMulticastSocket(InetAddress address, int port, boolean reuseAddress)
    throws IOException
  {
    return new MulticastSocket(port);
  }
  
  public void setMulticastTimeToLive(MulticastSocket socket, int ttl)
    throws IOException
  {
    // The TTL is narrowed to a byte, keeping only its low 8 bits.
    socket.setTTL((byte)ttl);
  }
  
  public int getMulticastTimeToLive(MulticastSocket socket)
    throws IOException
  {
    return socket.getTTL();
  }
  
  public void setPacketData(DatagramPacket packet, byte[] data, int offset, int length)
  {
    // The range is copied into a new array of exact length, so the packet's data starts at offset
    // 0 and does not follow later changes to the caller's array.
    byte[] copy = new byte[length];
    System.arraycopy(data, offset, copy, 0, length);
    packet.setData(copy);
    packet.setLength(length);
  }
  
  public void dispatchEvent(AWTEvent event)
  {
    Object source = event.getSource();
    // There is no ActiveEvent case, and events whose source is neither a Component nor a
    // MenuComponent are dropped silently.
    if ((source instanceof Component)) {
      ((Component)source).dispatchEvent(event);
    } else if ((source instanceof MenuComponent)) {
      ((MenuComponent)source).dispatchEvent(event);
    }
  }
  
  public AWTEvent getEventPlaceholder(Object target)
  {
    return NO_OP_EVENT;
  }
  
  public boolean isEventDispatchThread()
  {
    // Always reports that the caller is not on the event-dispatch thread.
    return false;
  }
  
  /**
   * Does nothing; the new queue is not installed.
   */
  public void pushEventQueue(EventQueue queue, EventQueue newQueue) {}
  
  public File createTempFile()
    throws ComponentException
  {
    int threadHash = Thread.currentThread().hashCode();
    int attempt = 1;
    // Names are relative to the working directory: with thread hash 12345, the candidates run
    // "ipw123450.tmp", "ipw123451.tmp" and so on.
    File file = new File(new StringBuffer("ipw").append(threadHash).append(0).append(".tmp").toString());
    while (file.exists()) {
      // Suffixes 0 to 9999 are tried, 10000 names in all; if the last one also exists, code 285 is
      // thrown.
      if (attempt == 10000) {
        throw new ComponentException(285);
      }
      file = new File(new StringBuffer("ipw").append(threadHash).append(attempt).append(".tmp").toString());
      attempt++;
    }
    // Only a name is chosen; the file itself is not created.
    return file;
  }
  
  public File createTempFileIn(String directoryPath)
    throws ComponentException
  {
    int threadHash = Thread.currentThread().hashCode();
    int attempt = 1;
    String directory = resolveTempDir(directoryPath);
    // The directory prefix is either "" or a path that ends in '/', so plain concatenation yields
    // a valid path.
    File file = new File(new StringBuffer(String.valueOf(String.valueOf(directory))).append("ipw").append(threadHash).append(0).append(".tmp").toString());
    while (file.exists()) {
      if (attempt == 10000) {
        throw new ComponentException(285);
      }
      file = new File(new StringBuffer(String.valueOf(String.valueOf(directory))).append("ipw").append(threadHash).append(attempt).append(".tmp").toString());
      attempt++;
    }
    return file;
  }
  
  private String resolveTempDir(String directoryPath)
    throws ComponentException
  {
    String directory = "";
    if ((directoryPath != null) && (directoryPath.length() > 0))
    {
      // A '/' is appended so the prefix can be joined to the file name directly.
      if (!directoryPath.endsWith("/")) {
        directoryPath = new StringBuffer(String.valueOf(String.valueOf(directoryPath))).append("/").toString();
      }
      // A directory that does not exist yields "", which puts the file in the working directory.
      if (new File(directoryPath).exists()) {
        directory = directoryPath;
      }
    }
    return directory;
  }
  
  public String encodeUrl(String text)
    throws IOException
  {
    return URLEncoder.encode(text);
  }
  
  public String replaceAllText(String text, String target, String replacement)
  {
    int targetLength = target.length();
    StringBuffer buffer = new StringBuffer();
    for (int start = 0; start < text.length();)
    {
      int index = text.indexOf(target, start);
      if (index == -1)
      {
        buffer.append(text.substring(start));
        break;
      }
      buffer.append(text.substring(start, index)).append(replacement);
      start = index + targetLength;
    }
    return buffer.toString();
  }
  
  public File[] listRoots()
  {
    return new File[0];
  }
  
  public RandomAccessFile openRandomAccessFile(String path, long position)
    throws IOException
  {
    File file = new File(path);
    // Position 0 means start over: an existing file is deleted, and the returned file is empty.
    if (position == 0L)
    {
      if (file.exists()) {
        file.delete();
      }
      return new RandomAccessFile(path, "rw");
    }
    // Copy the existing content back through a renamed file before reopening it for writing.
    if (file.exists())
    {
      // The copy is named path plus the counter, for example "data.bin3" with counter 3.
      File renamed = new File(new StringBuffer(String.valueOf(String.valueOf(path))).append(tempFileCounter++).toString());
      file.renameTo(renamed);
      FileInputStream in = new FileInputStream(renamed);
      FileOutputStream out = new FileOutputStream(path);
      byte[] chunk = new byte[4096];
      int read;
      // Content is copied back 4096 bytes at a time until read returns no more bytes.
      while ((read = in.read(chunk)) > 0) {
        out.write(chunk, 0, read);
      }
      out.close();
      in.close();
      // The renamed copy is removed once its content is back under the original path.
      renamed.delete();
    }
    RandomAccessFile randomAccessFile = new RandomAccessFile(path, "rw");
    // There is no truncation here, so content past position stays in the file; the pointer may
    // also lie past the end.
    randomAccessFile.seek(position);
    return randomAccessFile;
  }
}
