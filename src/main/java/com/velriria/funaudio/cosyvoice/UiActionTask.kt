/*
 * Runs one deferred UI action chosen by kind and driven by a single boolean. Kind 0 finishes
 * keyboard engine setup by creating an input session and draining keys typed in the meantime. Kind
 * 2 scrolls the mode tab strip to its selected tab, with or without animation. Every other kind
 * reports the share panel's save-to-gallery result, so its target must be a SharePanelDialog.
 */
package com.velriria.funaudio.cosyvoice

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.animation.DecelerateInterpolator
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.widgets.ShareSheetHideTask
import com.velriria.funaudio.cosyvoice.ui.widgets.SharePanelDialog

/**
 * Runnable that carries one target and a boolean into a later run; kind picks the action and the
 * cast applied to target.
 *
 * Build copy: only the keyboard session start (kind 0), the tab strip's scroll (kind 2) and the
 * share panel's gallery save (the other kinds); the whole file stays in src/pending until the voice
 * panel and memos join.
 */
class UiActionTask(
    val target: Any?,
    val flag: Boolean,
    // Selects which action run() performs.
    val kind: Int,
) : Runnable {

    override fun run() {
        val flag = this.flag
        val target = this.target
        when (kind) {
            0 -> {
                // Kind 0: flag reports whether engine setup succeeded; controllerStarting is
                // cleared in both outcomes.
                val service = target as FunAudioInputMethodService
                service.controllerStarting.set(false)
                if (flag) {
                    val ctrl = service.inputSession
                    // With no controller yet, no session is created here.
                    if (ctrl == null) {
                        Logger.w("FunAudioIME", "KeyboardEngine setup OK but controller is null, session deferred to next onStartInput")
                    } else if (!ctrl.delegate.isSessionActive()) {
                        val controller = service.inputSession
                        val delegate = controller.delegate
                        // A leftover non-zero session id is destroyed first, and a 0 from
                        // createSession means creation failed.
                        if (delegate.sessionId != 0L) {
                            delegate.destroy()
                        }
                        delegate.sessionId = KeyboardEngine.createSession()
                        if (delegate.sessionId == 0L) {
                            Logger.e("FunaudioInputDelegate", "Failed to create session")
                        } else {
                            // On success the schema is applied, t9_mode follows whether the
                            // current mode is T9, the candidate listener is registered and this
                            // delegate becomes the active instance.
                            delegate.applyEngineSchema()
                            KeyboardEngine.setOption(delegate.sessionId, "t9_mode", service.inputMode == InputMode.T9)
                            KeyboardEngine.setNotificationListener(delegate.candidateListener)
                            FunaudioInputDelegate.activeInstance = delegate
                            Logger.d("FunaudioInputDelegate", "Session created: " + delegate.sessionId)
                        }
                        // This recheck after creation chooses between replaying the keys and
                        // committing them raw.
                        val hasSession = delegate.isSessionActive()
                        val pendingKeys = controller.pendingKeys
                        // Keys typed before the session existed are replayed, or committed raw if no session could be created.
                        if (hasSession) {
                            if (!pendingKeys.isEmpty()) {
                                Logger.i("InputController", "[KEY-DEAD] reason=flush replay=" + pendingKeys.size)
                                // The loop runs over a copy made before the clear, so it is
                                // unaffected if handleKey changes pendingKeys.
                                val list = ArrayList(pendingKeys)
                                pendingKeys.clear()
                                for (key in list) {
                                    controller.handleKey(key)
                                }
                            }
                        } else if (!pendingKeys.isEmpty()) {
                            // Without a session, the queued keys are joined in order, so two
                            // queued keys a and b become "ab". The text is committed only if an
                            // input connection exists; otherwise it is dropped.
                            val builder = StringBuilder(pendingKeys.size)
                            for (character in pendingKeys) {
                                builder.append(character)
                            }
                            pendingKeys.clear()
                            Logger.w("InputController", "[KEY-DEAD] reason=init_fail_raw_commit len=" + builder.length)
                            if (controller.inputConnection != null) {
                                controller.commitText(builder.toString())
                            }
                        }
                        Logger.i("FunAudioIME", "Input session created after engine setup")
                    }
                }
            }
            2 -> {
                val view = target as ModeTabSwitcherView
                // Kind 2 does nothing while maxTabWidth or the scroller's width is zero or less.
                if (view.maxTabWidth > 0 && view.scroller.width > 0) {
                    val targetScroll = view.scrollTargetFor(view.selectedTab)
                    val scrollX = view.scroller.scrollX
                    // The fields are cleared before the old animator is cancelled; its end
                    // listener then only sets scrollPending to false again.
                    val previousAnimator = view.scrollAnimator
                    view.scrollAnimator = null
                    view.scrollPending = false
                    previousAnimator?.cancel()
                    // When already at the target nothing moves. Otherwise flag chooses between an
                    // instant jump and a 280 ms decelerating animation, for example from scrollX 0
                    // to 240.
                    if (targetScroll != scrollX) {
                        if (!flag) {
                            view.scroller.scrollTo(targetScroll, 0)
                        } else {
                            // scrollPending stays true until the animation ends or is cancelled,
                            // since onAnimationEnd runs in both cases.
                            view.scrollPending = true
                            val animator = ValueAnimator.ofInt(scrollX, targetScroll).setDuration(280L)
                            animator.interpolator = DecelerateInterpolator()
                            animator.addUpdateListener(ModeTabScrollListener(view))
                            animator.addListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    view.scrollPending = false
                                }
                            })
                            view.scrollAnimator = animator
                            animator.start()
                        }
                    }
                }
            }
            else -> {
                val sharePanel = target as SharePanelDialog
                val cfg = sharePanel.config
                // On success it logs, dismisses the dialog and posts ShareSheetHideTask 200 ms
                // later. On failure it shows an error toast with the share card view and clears
                // saving.
                if (flag) {
                    Logger.i("ShareSheet", "share image saved to gallery scene=" + cfg.context)
                    sharePanel.logShareResult("success", "save_image")
                    sharePanel.dismissDialog()
                    sharePanel.handler.postDelayed(ShareSheetHideTask(sharePanel, 0), 200L)
                } else {
                    sharePanel.logShareResult("fail", "save_image")
                    val ctx = sharePanel.context
                    val origin = cfg.shareCardView
                    ToastUtils.showResourceText(ctx, R.string.share_save_image_failed, origin, ToastUtils.Style.ERROR, 20)
                    sharePanel.saving = false
                }
            }
        }
    }
}
