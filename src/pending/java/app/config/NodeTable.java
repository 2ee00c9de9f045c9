/*
 * Keeps a hash table's slots in a mapped buffer, 24 bytes per slot: a long hash at 0, an int value
 * offset at 8 and an int value length at 12, with hash 0 marking an empty slot. Slot i sits at i *
 * 24 + baseOffset, so one shared buffer can hold many tables at different bases. Every access
 * calls checkRange before touching the buffer.
 */
package app.config;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

import com.velriria.funaudio.cosyvoice.ui.keyboard.PressState;
import hashtable.BaseHashTable;

/**
 * @Description: 对应一个namespace的key value索引表
 */

public final class NodeTable extends BaseHashTable {

    /**
     * Byte offset added to every slot position for reads and writes.
     */
    public final int baseOffset;
    /**
     * readEntry returns this single instance, so each call overwrites the previous result.
     */
    public final HashNode scratch = new HashNode();

    // absolute position
    public NodeTable(MappedByteBuffer buffer, int bucketCount, int nodeCount) {
        super(buffer, bucketCount, nodeCount);
        this.baseOffset = 0;
    }

    // relative position
    public NodeTable(MappedByteBuffer buffer, int bucketCount, int nodeCount, int baseOffset) {
        super(buffer, bucketCount, nodeCount);
        // Example: base 768 puts slot 2 at byte 816.
        this.baseOffset = baseOffset;
    }

    @Override
    public final void writeNode(PressState idx, Object obj) {
        putNodeAt((MappedByteBuffer) buffer, idx.count * 24 + baseOffset, (HashNode) obj);
    }

    @Override
    public final void clearSlot(PressState idx) {
        // Zeroing only the hash empties the slot, since readEntry treats hash 0 as empty.
        int off = idx.count * 24 + baseOffset;
        ByteBuffer buf = (MappedByteBuffer) buffer;
        checkRange(buf, off, 8);
        // Offset and length stay behind, but readEntry treats hash 0 as empty and ignores them.
        buf.putLong(off, 0L);
    }

    public static void putNode(MappedByteBuffer buf, int idx, HashNode node) {
        // Ignores baseOffset, so it matches slot positions only for a table based at 0; index 3 is
        // byte 72.
        int off = idx * 24;
        putNodeAt(buf, off, node);
    }

    private static void putNodeAt(MappedByteBuffer buf, int off, HashNode node) {
        // Bytes 16 to 23 of a slot are neither written nor read in this class.
        checkRange(buf, off, 24);
        buf.putLong(off, node.hash);
        buf.putInt(off + 8, node.offset);
        buf.putInt(off + 12, node.length);
    }

    @Override
    public final long readKey(int idx) {
        int off = idx * 24 + baseOffset;
        ByteBuffer buf = (MappedByteBuffer) buffer;
        checkRange(buf, off, 8);
        return buf.getLong(off);
    }

    @Override
    public final HashNode readEntry(int idx) {
        int off = idx * 24 + baseOffset;
        ByteBuffer buf = (MappedByteBuffer) buffer;
        checkRange(buf, off, 24);
        long key = buf.getLong(off);
        if (key == 0) return null;
        // Callers must copy the fields before the next readEntry call overwrites this shared node.
        HashNode n = scratch;
        n.hash = key;
        n.offset = buf.getInt(off + 8);
        n.length = buf.getInt(off + 12);
        return n;
    }

    @Override
    public final void replaceNode(PressState idx, Object obj) {
        putNodeAt((MappedByteBuffer) buffer, idx.count * 24 + baseOffset, (HashNode) obj);
    }
}
