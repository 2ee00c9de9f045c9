/*
 * Range listener that relays insert, move, change and remove events to a RecordAdapter, shifting
 * each position by a fixed offset so it matches the adapter's list; with offset 2, onInserted(0,
 * 3) becomes notifyInserted(2, 3).
 */
package app.records;

import recycler.RangeUpdateListener;

public final class GroupSelectionAction implements RangeUpdateListener {
    public final int kind;
    public final RecordAdapter target;
    public final int offset;

    public GroupSelectionAction(RecordAdapter adapter, int offset, int kind) {
        this.kind = kind;
        this.target = adapter;
        this.offset = offset;
    }

    @Override
    public final void onInserted(int position, int count) {
        switch (this.kind) {
            case 0:
                this.target.observable.notifyInserted(position + this.offset, count);
                return;
            default:
                this.target.observable.notifyInserted(position + this.offset, count);
                return;
        }
    }

    @Override
    public final void onMoved(int fromPosition, int toPosition) {
        switch (this.kind) {
            case 0:
                // Both ends of the move are shifted, which keeps the distance between them; with
                // offset 2, a move from 1 to 4 becomes 3 to 6.
                this.target.observable.notifyMoved(fromPosition + this.offset, toPosition + this.offset);
                return;
            default:
                this.target.observable.notifyMoved(fromPosition + this.offset, toPosition + this.offset);
                return;
        }
    }

    @Override
    public final void onChanged(int position, int count) {
        switch (this.kind) {
            case 0:
                // Changes go through the adapter's own notifyRangeChanged with a null payload, not
                // straight to observable like the other events.
                this.target.notifyRangeChanged(position + this.offset, count, null);
                return;
            default:
                this.target.notifyRangeChanged(position + this.offset, count, null);
                return;
        }
    }

    @Override
    public final void onRemoved(int position, int count) {
        switch (this.kind) {
            case 0:
                // Count passes through unshifted because only the start position depends on where
                // the range sits.
                this.target.observable.notifyRemoved(position + this.offset, count);
                return;
            default:
                this.target.observable.notifyRemoved(position + this.offset, count);
                return;
        }
    }
}
