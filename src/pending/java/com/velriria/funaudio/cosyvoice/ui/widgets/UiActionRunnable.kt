/*
 * Packs several unrelated UI callbacks into one Runnable: the caller picks a case by kind, passes
 * the receiver as target and the case's data as argument, and run() casts both to the types that
 * case expects. Cases 3 and 4 form a chain in which 3 saves a bitmap and then posts a new instance
 * of kind 4 on the panel's main handler to report the outcome. A target or argument of the wrong
 * type fails with ClassCastException when run, and any kind not matched by 0 to 8 falls through to
 * the tag-click case, which unwraps the argument's ObjectRef element.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.view.View
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.NavigationBarUtils
import com.velriria.funaudio.cosyvoice.tools.ToastHelper
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import kotlin.jvm.internal.Ref

/**
 * Runnable that performs one of several small UI actions, selected by [kind].
 * The meaning of [target] and [argument] depends on the kind.
 */
internal class UiActionRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val m = target as BubbleFanMenu
                // The pending exit animation is removed before the view is detached, so it cannot
                // fire afterwards on a menu that has already been taken down.
                m.mainHandler.removeCallbacks(m.exitAnimRunnable)
                m.detachView(argument as String)
                m.resetVisuals()
            }

            1 -> {
                val m = target as BubbleFanMenu
                val bubble = m.bubbleView
                if (haptic.HapticSettings.isEnabled) {
                    bubble.performHapticFeedback(3)
                }
                Logger.i("BubbleFanMenu", "fanMenu: select item=${(argument as FanMenuItem).index} payload=0 phase=${
                    when (m.phase) {
                        BubbleFanMenuWindow.Phase.DRAG -> "drag"
                        BubbleFanMenuWindow.Phase.TAP -> "tap"
                        BubbleFanMenuWindow.Phase.AUTO -> "auto"
                    }
                }")
                m.dismiss("select", false, false)
            }

            // Kind 2 only forwards the rectangle carried in argument to the container's bubble
            // layout.
            2 -> (target as KeyboardContainerView).layoutBubbleAtRect(argument as RectF)

            3 -> {
                val panel = target as QaSearchPanelView
                val context = panel.context
                val bmp = argument as Bitmap
                val uri = FoldableScreenUtils.saveToGallery(context, bmp)
                // The bitmap is recycled right after the save, whether or not it succeeded, so the
                // caller must not draw it again.
                bmp.recycle()
                // The result, which may be null, is handed to kind 4 through the panel's main
                // handler instead of being handled here.
                panel.mainHandler.post(
                    UiActionRunnable(4, panel, uri),
                )
            }

            4 -> {
                val panel = target as QaSearchPanelView
                // A null Uri means the gallery write failed, and it selects the error toast below.
                val copiedToast = argument as Uri?
                panel.expanded = false
                if (copiedToast != null) {
                    Logger.i("QaSearchPanelView", "save: written to gallery")
                    panel.showToast(R.string.qa_saved_to_gallery)
                } else {
                    Logger.e("QaSearchPanelView", "save: gallery write returned null")
                    panel.showToast(R.string.qa_save_failed)
                }
            }

            5 -> {
                val dialog = target as SharePanelDialog
                // The flag is cleared first, so every branch below leaves the dialog out of its
                // sharing state.
                dialog.sharing = false
                val uri = argument as Uri?
                val cfg = dialog.config
                if (uri == null) {
                    dialog.logShare("fail", "wechat")
                    ToastHelper.showResourceText(dialog.context, R.string.share_wechat_file_error, cfg.previewView, ToastUtils.Style.ERROR, 20)
                } else {
                    // The first attempt names an explicit component; the second call, with null,
                    // runs only when this one returns false, because || short-circuits.
                    val ok = FoldableScreenUtils.shareToWeChat(dialog.context, uri, "com.tencent.mm.ui.tools.ShareImgUI")
                    if (ok || FoldableScreenUtils.shareToWeChat(dialog.context, uri, null)) {
                        dialog.logShare("success", "wechat")
                        dialog.onShareSucceeded()
                    } else {
                        dialog.logShare("fail", "wechat")
                        ToastHelper.showResourceText(dialog.context, R.string.share_wechat_nav_failed, cfg.previewView, ToastUtils.Style.ERROR, 20)
                    }
                }
            }

            // Kind 6 puts the card back at its rest position with full opacity and clears the
            // panel's mode-switch bookkeeping, so a later switch starts from a blank state.
            6 -> {
                val card = target as View
                card.translationX = 0f
                card.alpha = 1f
                val panel = argument as VoiceInputPanelView
                panel.modeSwitchContentView = null
                panel.modeSwitchInProgress = false
                panel.modeSwipeListener?.resetCandidateState()
            }

            7 -> {
                val panel = target as VoiceInputPanelView
                // Int.MIN_VALUE marks missing layout params, which keeps that case distinct from
                // MATCH_PARENT (-1) and WRAP_CONTENT (-2).
                val vpH = panel.layoutParams?.height ?: Int.MIN_VALUE
                val binding = panel.binding
                val vrH = binding.voiceRoot.layoutParams?.height ?: Int.MIN_VALUE
                val kcH = panel.keyboardContainer.layoutParams?.height ?: Int.MIN_VALUE
                // The argument acts as a label for this geometry snapshot, and a null height
                // manager is logged as -1.
                Logger.d("FunAudioIME", "panelGeometry[${argument as String}]: panel=${panel.height}, voiceRoot=${binding.voiceRoot.height}, keyboardContainer=${panel.keyboardContainer.height}, lp(panel=$vpH, voice=$vrH, kc=$kcH), managerHeight=${panel.heightManager?.currentHeight ?: -1}, floating=${panel.isInFloatingContainer()}, hasNavBar=${NavigationBarUtils.hasNavigationBar(panel.context)}, cause=height_align_debug")
            }

            // Kind 8 runs the target callback first and only then returns the panel to IDLE.
            8 -> {
                (target as Runnable).run()
                (argument as VoiceInputPanelView).setPanelState(VoiceInputPanel.PanelState.IDLE)
            }

            else -> (target as tags.OnTagClickListener).onTagClick((argument as Ref.ObjectRef<*>).element)
        }
    }
}
