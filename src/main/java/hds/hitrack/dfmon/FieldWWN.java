/*
 * Holds a field as a fixed-length byte array sized at construction. read fills it from a file,
 * write stores it back, report copies it into a record buffer and set replaces it from text. The
 * same bytes also give an HTML input row, shown as ISO-8859-1 characters, and colon-separated hex
 * from toString.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

final class FieldWWN extends FieldType
{
   private byte[] wwnBytes;

   FieldWWN(String label, int size)
   {
      super(label);
      wwnBytes = new byte[size];
   }

   String displayString()
   {
      StringBuffer buff = new StringBuffer();

      buff.append("<tr>");

      buff.append("<th>");
      buff.append(name);
      buff.append(": ");
      buff.append("</th>");

      buff.append("<td>");
      buff.append("<input type=\"text\" name=\"");
      buff.append(name);
      buff.append("\" value=\"");
      // ISO-8859-1 maps each byte to exactly one character, so the shown value has one character
      // per stored byte.
      buff.append(new String(wwnBytes, StandardCharsets.ISO_8859_1));
      buff.append("\" maxLength=\"");
      buff.append(8);
      buff.append("\"></input>");
      buff.append("</td>");

      buff.append("</tr>");
      buff.append('\n');

      return buff.toString();
   }

   FieldType.TypeField getType()
   {
      return FieldType.TypeField.typeWWN;
   }

   int length(boolean isDispData)
   {
      return wwnBytes.length;
   }

   void read(RandomAccessFile file)
   throws IOException
   {
      // readFully keeps reading until the whole array is filled, and throws EOFException if the
      // file ends first.
      file.readFully(wwnBytes);
   }

   int report(byte[] record, int offset)
   {
      for (int i=0; i<wwnBytes.length; ++i)
      {
         record[i+offset] = (byte)wwnBytes[i];
      }
      // Returning the byte count lets the caller advance its offset to the next field in the
      // record.
      return wwnBytes.length ;
   }

   void set(String newWWN)
   {
      byte[] inData = newWWN.getBytes(StandardCharsets.ISO_8859_1);
      for (int i=0; i<wwnBytes.length; ++i)
      {
         // Longer input is truncated and shorter input is padded with zero bytes, e.g. "AB" into a
         // 4-byte field gives 41 42 00 00.
         if (i < inData.length)
            wwnBytes[i] = inData[i];
         else
            wwnBytes[i] = 0;
      }
   }

   byte[] toWWN()
   {
      byte[] wwn = new byte[wwnBytes.length];
      for (int i=0; i<wwn.length; ++i)
      {
         wwn[i] = wwnBytes[i];
      }
      return wwn;
   }

   long toNumber()
   {
      // returns the byte length, not the numeric value of the WWN
      return wwnBytes.length ;
   }

   public String toString()
   {
      // Three characters per byte leaves room for two hex digits plus a separator.
      StringBuffer wwnText = new StringBuffer(wwnBytes.length * 3);
      for (int i=0; i<wwnBytes.length; ++i)
      {
         if (i > 0)
            wwnText.append(':');
         wwnText.append(Util.fmtHexValue(wwnBytes[i],2));
      }
      return wwnText.toString();
   }

   void write(RandomAccessFile file)
   throws IOException
   {
      file.write(wwnBytes);
   }
}
