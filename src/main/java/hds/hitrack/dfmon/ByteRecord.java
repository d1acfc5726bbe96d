package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

//-----------------------------------------------------------------------------

final class ByteRecord extends DataStoreEntry {

// private variables
   
   private byte data[];                   // reserved space for the data
   private int  size;                     // length of reserved space
      
// constructors

   ByteRecord(int len) {
         super('\u0005');                 // byte array record type
         size = len;
         data = new byte[size];
         startAddress = DataStore.findSpace(size);
         DataStore.writeRecord(this);
         return;
   }
   
//-----------------------------------------------------------------------------

   ByteRecord(byte[] save_rec) {
         super('\u0005');                 // byte array record type
         size = save_rec.length;
         data = save_rec;
         startAddress = DataStore.findSpace(size);
         DataStore.writeRecord(this);
         return;
   }
   
//-----------------------------------------------------------------------------

   ByteRecord(RandomAccessFile data_store) 
                                throws IOException {
         super('\u0005');                 // byte array record type
 
      // read data
         size = data_store.readInt();
         data = new byte[size];
         for (int i=0; i<size; i++) {
            data[i] = data_store.readByte();
         }
         
         return;
   }

//-----------------------------------------------------------------------------

   void dataStoreWrite(RandomAccessFile data_store) 
                                throws IOException {
   
         data_store.writeInt(size);
         for (int i=0; i<size; i++) {
            data_store.writeByte(data[i]);
         }
            
         return;
   }

//-----------------------------------------------------------------------------

   byte[] getData() {
         return data;
   }

//-----------------------------------------------------------------------------

   int getLength() {
         return size;
   }

//-----------------------------------------------------------------------------

   long reWrite() {
         DataStore.writeRecord(this);
         return startAddress;
   }
   
//-----------------------------------------------------------------------------

   void storeRecord(byte[] save_rec, int offset) {
   
         for (int i=0; i<size; i++) {
            if (i >= (save_rec.length-offset)) {
               data[i] = 0;
            } else {
               data[i] = save_rec[i+offset];
            }
         }
         
         DataStore.writeRecord(this);
         return;
   }

//-----------------------------------------------------------------------------

}  // End CLASS ByteRecord

//-----------------------------------------------------------------------------
