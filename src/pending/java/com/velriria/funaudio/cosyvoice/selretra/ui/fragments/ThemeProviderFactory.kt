package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

/** Creates the theme-bound item for the configured mode. */
internal class ThemeProviderFactory(
    private val theme: i4.d_2,
    private val mode: Int,
) : l4.d_2 {
    /**
     * Mode 0 maps to ListItemOne, 1 to ListItemTwo, and every other value to ListItemThree.
     */
    override fun a(): Any =
        when (mode) {
            0 -> ListItemOne(theme, 1)
            1 -> ListItemTwo(theme, 2)
            else -> ListItemThree(theme, 3)
        }
}
