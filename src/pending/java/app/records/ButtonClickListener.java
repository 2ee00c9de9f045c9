/*
 * Click listener bound to one MeetingRecord that forwards it to one of two callback slots on its
 * RecordAdapter2, chosen by kind.
 */
package app.records;

import android.view.View;

import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.UploadHistoryCallbacks;

import selretra.data.MeetingRecord;

public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final RecordAdapter2 owner;
    public final MeetingRecord item;

    public ButtonClickListener(RecordAdapter2 recordAdapter2, MeetingRecord meetingRecord, int kind) {
        this.kind = kind;
        this.owner = recordAdapter2;
        this.item = meetingRecord;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 goes to trailingBinder and any other kind to bottomBinder. The slot is read at
        // click time, so a later assignment takes effect, and a null slot makes the click do
        // nothing.
        switch (this.kind) {
            case 0:
                UploadHistoryCallbacks callbacks = this.owner.trailingBinder;
                if (callbacks != null) {
                    callbacks.handle(this.item);
                    return;
                }
                return;
            default:
                UploadHistoryCallbacks callbacks2 = this.owner.bottomBinder;
                if (callbacks2 != null) {
                    callbacks2.handle(this.item);
                    return;
                }
                return;
        }
    }
}
