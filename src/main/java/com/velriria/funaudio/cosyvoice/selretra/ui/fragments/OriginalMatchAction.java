/*
 * Defers a scroll to a stored search hit as a no-argument Kotlin function: every kind calls
 * scrollHitIntoView on the fragment with the same match and false, then returns Unit.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OriginalMatchAction implements Function0<Unit> {

    /**
     * The match is captured at construction, so the scroll targets the hit that existed then, not
     * a later one.
     */
    public final OriginalMatch match;

    public final SelreTraOriginalFragment fragment;

    public final int kind;

    public OriginalMatchAction(SelreTraOriginalFragment selreTraOriginalFragment, OriginalMatch originalMatch, int kind) {
        this.kind = kind;
        this.fragment = selreTraOriginalFragment;
        this.match = originalMatch;
    }

    @Override
    public final Unit invoke() {
        switch (this.kind) {
            case 0:
                this.fragment.scrollHitIntoView(this.match, false);
                return Unit.INSTANCE;
            case 1:
                this.fragment.scrollHitIntoView(this.match, false);
                return Unit.INSTANCE;
            default:
                this.fragment.scrollHitIntoView(this.match, false);
                return Unit.INSTANCE;
        }
    }
}
