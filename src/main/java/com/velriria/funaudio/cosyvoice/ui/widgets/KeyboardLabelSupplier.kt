/*
 * Acts as a function object whose type picks what invoke returns. Types 0 and 1 return the
 * localized labels for the delete key's two swipe actions, chosen from the current state of the
 * voice input listener. Any other type, which the secondary constructor defaults to 2, builds a
 * DeleteKeySwipeHandler. That handler is wired to fresh VoiceInputPanelAction objects and to new
 * suppliers of types 0 and 1, so its labels are read again on every call.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import com.velriria.funaudio.cosyvoice.R
import app.dispatch.ActionDispatcher
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.ui.keyboard.DeleteKeySwipeHandler
import java.lang.ref.WeakReference

class KeyboardLabelSupplier(
    val view: VoiceInputPanelView,
    val service: FunAudioInputMethodService,
    val type: Int
) : () -> Any? {

    /**
     * Here the argument order is swapped relative to the primary constructor, and type is fixed at
     * 2.
     */
    constructor(service: FunAudioInputMethodService, view: VoiceInputPanelView) : this(view, service, 2)

    override fun invoke(): Any? {
        return when (type) {
            0 -> {
                val listener = view.voiceInputListener
                // The service is reached through the dispatcher's weak reference. It is null when
                // there is no listener or when the service has been collected.
                val target = if (listener != null) {
                    ((listener as ActionDispatcher).target as WeakReference<*>).get() as FunAudioInputMethodService?
                } else {
                    null
                }
                // The undo-voice label is used only while a live service reports a voice undo; in
                // every other case the clear label is used.
                val resId = if (target != null && target.hasVoiceUndo()) {
                    R.string.keyboard_delete_swipe_undo_voice_label
                } else {
                    R.string.keyboard_delete_swipe_clear_label
                }
                LocaleManager.applyLocale(service).getString(resId)
            }

            1 -> {
                val listener = view.voiceInputListener
                // The redo label is chosen only when a listener exists and reports its service
                // alive; otherwise the restore label is chosen.
                val alive = listener != null && (listener as ActionDispatcher).isServiceAlive()
                val resId = if (alive) {
                    R.string.keyboard_delete_swipe_redo_label
                } else {
                    R.string.keyboard_delete_swipe_restore_label
                }
                LocaleManager.applyLocale(service).getString(resId)
            }

            else -> {
                // Each lambda builds a new action or supplier on every call, so the handler always
                // sees the current view state and locale.
                DeleteKeySwipeHandler(
                    service,
                    { VoiceInputPanelAction(view, 3).invoke() },
                    { VoiceInputPanelAction(view, 4).invoke() },
                    { VoiceInputPanelAction(view, 5).invoke() },
                    ImeEventHandler(view, 3),
                    { VoiceInputPanelAction(view, 6).invoke() as Boolean },
                    { VoiceInputPanelAction(view, 7).invoke() },
                    { KeyboardLabelSupplier(view, service, 0).invoke() as String },
                    { KeyboardLabelSupplier(view, service, 1).invoke() as String }
                )
            }
        }
    }
}
