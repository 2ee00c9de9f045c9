/*
 * A comparator with two modes, where the mode decides what the target object is. Mode 0 wraps a
 * SortComparator for AttentionRow items, and any other mode ranks MaterialButtons belonging to a
 * toggle group.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

import app.tasks.SortComparator;
import kotlin.comparisons.ComparisonsKt;

public final class CompositeComparator implements Comparator {

    /**
     * Only the value 0 is special; every other value selects the button ordering.
     */
    public final int mode;

    /**
     * Holds a SortComparator in mode 0 and a MaterialButtonToggleGroup otherwise. compare casts it
     * without checking, so a mismatch throws ClassCastException.
     */
    public final Object target;

    public CompositeComparator(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                // The wrapped comparator decides first, and only its ties fall through to the
                // timestamp.
                int compare = ((SortComparator) this.target).compare(obj, obj2);
                if (compare != 0) {
                    return compare;
                }
                // 相同时按选中时间倒序
                return ComparisonsKt.compareValues(Long.valueOf(((AttentionRow) obj2).selectedAtMs), Long.valueOf(((AttentionRow) obj).selectedAtMs));
            // Any mode other than 0 orders buttons by checked state, then pressed state, then position
            // in the toggle group.
            default:
                MaterialButton materialButton = (MaterialButton) obj;
                MaterialButton materialButton2 = (MaterialButton) obj2;
                // Boolean ordering puts false before true, so unchecked buttons sort ahead of
                // checked ones and unpressed ahead of pressed. Any remaining tie goes by child
                // index, so index 1 sorts before index 3.
                int compareTo = Boolean.valueOf(materialButton.isChecked()).compareTo(Boolean.valueOf(materialButton2.isChecked()));
                if (compareTo == 0) {
                    compareTo = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()));
                    if (compareTo == 0) {
                        ViewGroup viewGroup = (MaterialButtonToggleGroup) this.target;
                        // indexOfChild returns -1 for a button that is not in the group, so such a
                        // button sorts first.
                        compareTo = Integer.valueOf(viewGroup.indexOfChild(materialButton)).compareTo(Integer.valueOf(viewGroup.indexOfChild(materialButton2)));
                    }
                }
                return compareTo;
        }
    }
}
