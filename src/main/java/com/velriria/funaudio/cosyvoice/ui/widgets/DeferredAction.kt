package com.velriria.funaudio.cosyvoice.ui.widgets

        /**
         * Runnable that picks its work from kind; target must be the type that branch casts to, or
         * run throws ClassCastException.
         * (Build copy: only kind 0, the voice panel's toast hide; the other kinds stay in the full
         * file in src/pending.)
         */
        internal class DeferredAction(
    val kind: Int,
    val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            else -> (target as InputPanelController).let {
                it.hidePanel()
                // Reset after dismissing, so a later action click does not act on the mode of a
                // toast that is already gone.
                it.toastMode = PanelToastHelper.ToastMode.NONE
            }
        }
    }
}
