/*
 * Reads and writes namespace index records as fixed 160-byte slots in a memory-mapped buffer
 * managed by MappedSlotTable, with slot n starting at byte 160*n. Each record holds a 64-bit name
 * hash, a 64-byte name field and the change version. It also holds a version plus start, count and
 * capacity ints for release data and again for gray data, using 120 of the 160 bytes. A hash of 0
 * marks an empty slot: clearSlot writes it and readEntry returns null for it. The overrides take
 * the slot number from PressState.count, and every write goes through writeEntry.
 */
package app.config;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.Arrays;

import com.velriria.funaudio.cosyvoice.ui.keyboard.PressState;

import storage.MappedSlotTable;

public final class IndexFile extends MappedSlotTable {
   /**
    * readEntry fills and returns this one object each time, so a caller must copy its fields
    * before the next read overwrites them.
    */
   public final IndexSlot sharedEntry = new IndexSlot();

   public IndexFile(MappedByteBuffer mappedBBuffer, int slotSize, int capacity) {
      super(mappedBBuffer, slotSize, capacity);
   }

   // Each slot is a fixed 160-byte record
   public static void writeEntry(MappedByteBuffer buffer, int slot, IndexSlot entry) {
      // Slot 3 starts at byte 480; the whole 160-byte record is bounds-checked before any write.
      int offset  = 160 * slot;
      MappedSlotTable.checkBounds(buffer, offset, 160);
      buffer.putLong(offset,entry.nameHash);
      offset = offset+8;
      ((Buffer) buffer).position(offset);
      buffer.put(entry.name);
      // The name field is reserved as 64 bytes, so changeVersion lands at byte 72, then
      // releaseVersion 80, releaseStart 88, releaseCount 92, releaseCapacity 96, grayVersion 100,
      // grayStart 108, grayCount 112 and grayCapacity 116.
      buffer.putLong(offset+=64, entry.changeVersion);
      buffer.putLong(offset+=8, entry.releaseVersion);
      buffer.putInt(offset+=8, entry.releaseStart);
      buffer.putInt(offset+=4, entry.releaseCount);
      buffer.putInt(offset+=4, entry.releaseCapacity);
      buffer.putLong(offset+=4, entry.grayVersion);
      buffer.putInt(offset+=8, entry.grayStart);
      buffer.putInt(offset+=4, entry.grayCount);
      buffer.putInt(offset+=4, entry.grayCapacity);
   }
   @Override
   public final void writeSlot(PressState metadata, Object obj) {
      IndexSlot entry = (IndexSlot)obj;
      writeEntry((MappedByteBuffer)this.buffer,metadata.count,entry);
   }


   @Override
   public final long keyAt(int slot) {
      ByteBuffer buf = (MappedByteBuffer) this.buffer;
      int offset = 160 * slot;
      MappedSlotTable.checkBounds(buf, offset, 8);
      return buf.getLong(offset);
   }


   @Override
   public final void clearSlot(PressState state) {
      int offset = 160 * state.count;
      ByteBuffer buf = (MappedByteBuffer) this.buffer;
      MappedSlotTable.checkBounds(buf,offset,8);
      // Only the hash and name are zeroed; the version and range fields stay, but a zero hash is
      // enough for readEntry to report the slot as empty.
      buf.putLong(offset,(long)0);
      offset = offset+8;
      ((Buffer) buf).position(offset);
      byte[] value = new byte[64];
      MappedSlotTable.checkBounds(buf,offset,64);
      buf.put(value);
   }

   @Override
   public final void replaceSlot(PressState metadata, Object obj) {
      IndexSlot entry = (IndexSlot)obj;
      writeEntry((MappedByteBuffer)this.buffer,metadata.count,entry);
   }

   @Override
   public final IndexSlot readEntry(int slot) {
      ByteBuffer buf = (MappedByteBuffer) this.buffer;
      int offset = 160 * slot;
      MappedSlotTable.checkBounds(buf, offset, 160);
      long key = buf.getLong(offset);
      if (key == 0L) {
         return null;
      } else {
         IndexSlot indexSlot = this.sharedEntry;
         indexSlot.nameHash = key;
         ((Buffer) buf).position(offset + 8);
         Arrays.fill(indexSlot.name, (byte) 0);
         buf.get(indexSlot.name);
         indexSlot.changeVersion = buf.getLong(offset + 72);
         indexSlot.releaseVersion = buf.getLong(offset + 80);
         indexSlot.releaseStart = buf.getInt(offset + 88);
         indexSlot.releaseCount = buf.getInt(offset + 92);
         indexSlot.releaseCapacity = buf.getInt(offset + 96);
         indexSlot.grayVersion = buf.getLong(offset + 96 + 4);
         indexSlot.grayStart = buf.getInt(offset + 96 + 4 + 8);
         indexSlot.grayCount = buf.getInt(offset + 96 + 4 + 8 + 4);
         indexSlot.grayCapacity = buf.getInt(offset + 96 + 4 + 8 + 4 + 4);
         return indexSlot;
      }
   }

}
