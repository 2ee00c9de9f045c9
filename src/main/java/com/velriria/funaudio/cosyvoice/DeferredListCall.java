/*
 * Defers a candidate list to the panel: kind 0 passes the items to appendCandidates, and any other
 * kind passes them to updateCandidates.
 */
package com.velriria.funaudio.cosyvoice;

import java.util.List;

/** 按 kind 向候补面板追加或更新候补的 Runnable */
public final class DeferredListCall implements Runnable {
    public final int kind;
    public final CandidateExpandPanel owner;
    /**
     * Raw list, stored as given and handed over unchanged when run.
     */
    public final List items;

    public DeferredListCall(CandidateExpandPanel owner, List items, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.items = items;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: owner.appendCandidates(items); break;
            default: owner.updateCandidates(items); break;
        }
    }
}
