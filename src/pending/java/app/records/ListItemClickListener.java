/*
 * Click listener that reports a DictationRecord and its position to the RecordClickListener held
 * in the adapter's list field.
 */
package app.records;

import android.view.View;

import app.ui.lists.DictationRecord;

import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.MultiTypeListAdapter;

public final class ListItemClickListener implements View.OnClickListener {
    public final MultiTypeListAdapter fragment;
    public final DictationRecord item;
    public final int position;

    public ListItemClickListener(MultiTypeListAdapter multiTypeListAdapter, DictationRecord dictationRecord, int position) {
        this.fragment = multiTypeListAdapter;
        this.item = dictationRecord;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // The field is read at click time, so a listener set after binding still gets the click
        // and a null one means the click is ignored; the position is the one captured at
        // construction.
        com.velriria.funaudio.cosyvoice.selretra.ui.activities.RecordClickListener listener = (com.velriria.funaudio.cosyvoice.selretra.ui.activities.RecordClickListener) this.fragment.list;
        if (listener != null) {
            listener.onRecordClick(this.item, Integer.valueOf(this.position));
        }
    }
}
