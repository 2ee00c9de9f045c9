/*
 * Writes and reads keyed records inside one region of a Parcel, where each record is an int
 * length, an int key, then its data. On the writing side, beginKey opens each record and
 * backpatches the previous record's length. On the reading side, seekKey walks forward from
 * position, one record at a time, until endPosition. subSection opens a nested region that shares
 * the parent's three tracking collections.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.f_2;

import app.brabetix.StringFormatter;

public final class ParcelSection extends SectionBase {
    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public int position;
    public final String prefix;
    /**
     * Maps each key to the parcel offset of its length slot, so beginKey can backpatch the length
     * later.
     */
    public final SparseIntArray indexes = new SparseIntArray();
    public int currentKey = -1;
    public int nextKey = -1;

    public ParcelSection(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new f_2(0), new f_2(0), new f_2(0));
    }

    public ParcelSection(Parcel parcel, int startPosition, int endPosition, String str, f_2 seen1, f_2 seen2, f_2 seen3) {
        super(seen1, seen2, seen3);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.prefix = str;
    }

    @Override
    public final ParcelSection subSection() {
        Parcel source = this.parcel;
        int i = this.position;
        // If nothing has been read yet, the child region runs to this region's end; otherwise it
        // ends at the current read position.
        if (i == this.startPosition) {
            i = this.endPosition;
        }
        String childPrefix = StringFormatter.concat(new StringBuilder(), this.prefix, "  ");
        return new ParcelSection(source, source.dataPosition(), i, childPrefix, this.first, this.second, this.third);
    }

    @Override
    public final void beginKey(int i) {
        // Write the length of the previous key's section into its placeholder
        if (this.currentKey >= 0) {
            int i2 = this.indexes.get(this.currentKey);
            int dataPosition = this.parcel.dataPosition();
            this.parcel.setDataPosition(i2);
            this.parcel.writeInt(dataPosition - i2);
            this.parcel.setDataPosition(dataPosition);
        }
        this.currentKey = i;
        // For example, a record that starts at 100 while the next key begins at 140 gets the
        // length 40 written at offset 100.
        this.indexes.put(i, this.parcel.dataPosition());
        this.parcel.writeInt(0);
        this.parcel.writeInt(i);
    }

    @Override
    public final boolean seekKey(int i) {
        while (this.position < this.endPosition) {
            if (this.nextKey == i) {
                return true;
            }
            // Keys are laid out in the order of their decimal string form
            if (String.valueOf(this.nextKey).compareTo(String.valueOf(i)) > 0) {
                return false;
            }
            this.parcel.setDataPosition(this.position);
            this.position += this.parcel.readInt();
            this.nextKey = this.parcel.readInt();
        }
        return this.nextKey == i;
    }
}
