/*
 * Mutable tracking record for one swipe, keyed by a fixed id and tied to a DelayedRunnable.
 * currentIndex starts at -1, and the three arrays stay null until they are assigned.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

import runnable.DelayedRunnable;

public final class SwipeTrackState {
    public boolean confirmed;
    public boolean dragging;
    public float[] positions;
    public int[] startIndices;
    public int[] endIndices;
    public final int id;
    public final DelayedRunnable listener;
    public int currentIndex = -1;

    public SwipeTrackState(int id, DelayedRunnable listener) {
        this.id = id;
        this.listener = listener;
    }
}
