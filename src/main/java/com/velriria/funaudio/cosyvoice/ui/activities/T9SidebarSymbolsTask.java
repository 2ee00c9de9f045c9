/*
 * Reorder helpers for the symbol list of T9SidebarSymbolsActivity, chosen by index. 0 gives the
 * positions of the symbol rows, and 1 records the list when a move starts. Any other value saves
 * the list as a "move" if it differs from the recorded one.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class T9SidebarSymbolsTask implements Function0<Object> {
    public final int index;
    public final T9SidebarSymbolsActivity activity;

    public T9SidebarSymbolsTask(T9SidebarSymbolsActivity t9SidebarSymbolsActivity, int index) {
        this.index = index;
        this.activity = t9SidebarSymbolsActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                T9SidebarSymbolsActivity t9SidebarSymbolsActivity = this.activity;
                if (t9SidebarSymbolsActivity.isDeleteMode) {
                    // In delete mode no positions are reported.
                    return IntRange.Companion.getEMPTY();
                }
                // Symbol rows follow the headers: with headerCount 1 and four symbols, until gives
                // positions 1 to 4, with 5 excluded.
                return RangesKt.until(t9SidebarSymbolsActivity.headerCount, t9SidebarSymbolsActivity.symbols.size() + t9SidebarSymbolsActivity.headerCount);
            case 1:
                T9SidebarSymbolsActivity t9SidebarSymbolsActivity2 = this.activity;
                // Stores the list reference rather than a copy, so the later check finds a change
                // only if symbols has since been replaced by a list with different contents.
                t9SidebarSymbolsActivity2.pendingSymbols = t9SidebarSymbolsActivity2.symbols;
                return Unit.INSTANCE;
            default:
                T9SidebarSymbolsActivity t9SidebarSymbolsActivity3 = this.activity;
                List pendingSymbols = t9SidebarSymbolsActivity3.pendingSymbols;
                t9SidebarSymbolsActivity3.pendingSymbols = null;
                if (pendingSymbols != null && !pendingSymbols.equals(t9SidebarSymbolsActivity3.symbols)) {
                    t9SidebarSymbolsActivity3.saveSymbols(t9SidebarSymbolsActivity3.symbols, "move", false, false);
                }
                return Unit.INSTANCE;
        }
    }
}
