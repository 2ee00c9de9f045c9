package com.velriria.funaudio.cosyvoice.ui.widgets

/** Where a popup menu sits relative to its anchor view. */
enum class PopupMenuAnchor {
    /** Below the anchor, horizontally centred on the anchor's centre. */
    BELOW_MID_CENTER
}
