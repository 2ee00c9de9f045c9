package com.velriria.funaudio.cosyvoice.ui.widgets

/** The keyboard's view and editor as a retried result finds them: shown, connected, whose field. */
class EditorSnapshot(
    @JvmField val shown: Boolean,
    @JvmField val connected: Boolean,
    @JvmField val packageName: String?
)
