/*
 * Applies the style snapshot, refreshes the engine, and reapplies the snapshot only if refresh
 * returns true.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.equity.EquityEngine

private suspend fun loadStyleEquity(fragment: HotWordsFragment) {
    fragment.applyStyleEquitySnapshot()
    val ok: Boolean = EquityEngine.refresh()
    if (ok) {
        fragment.applyStyleEquitySnapshot()
    }
}
