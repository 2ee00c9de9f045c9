/*
 * Supplies Markwon's persisted-span cache with new theme-bound objects, one per create() call:
 * mode 0 gives ListItemOne, mode 1 gives ListItemTwo, and any other mode gives ListItemThree.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.editor.PersistedSpans

/** Creates the theme-bound item for the configured mode. */
internal class ThemeProviderFactory(
    private val theme: MarkwonTheme,
    private val mode: Int,
) : PersistedSpans.SpanFactory<Any> {
    override fun create(): Any =
        when (mode) {
            0 -> ListItemOne(theme, 1)
            1 -> ListItemTwo(theme, 2)
            else -> ListItemThree(theme, 3)
        }
}
