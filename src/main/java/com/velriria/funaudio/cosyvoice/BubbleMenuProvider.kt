/*
 * Builds the fan menu for the floating voice bubble. It returns null when the bubble is inactive,
 * the input view is hidden, there is no voice panel, or the panel is busy. Four fixed items always
 * appear: keyboard, delete, symbols and the editor action. A fifth slot is added when undo, redo,
 * reselect or delete is available, and its label and icon follow the slot mode. Each build is
 * logged and reported as a keyboard_bubble_menu_open gesture.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.LayoutCallback
import com.velriria.funaudio.cosyvoice.ui.widgets.FanMenuItem
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import app.screen.geometry.RotationGeometry
import java.util.ArrayList

internal class BubbleMenuProvider(
    private val service: FunAudioInputMethodService
) : LayoutCallback {

    override fun buildMenuItems(trigger: String): ArrayList<FanMenuItem>? {
        val s = service
        val bubble = s.bubbleView
        if (bubble == null || !bubble.isActive || !s.isInputViewShown) return null

        val voicePanel = s.voicePanel ?: return null
        val panelState = voicePanel.panelState
        // Only the idle, completed and undo panel states show the menu; any other state logs the
        // skip and returns null.
        if (panelState != VoiceInputPanelView.PanelState.IDLE
            && panelState != VoiceInputPanelView.PanelState.COMPLETED
            && panelState != VoiceInputPanelView.PanelState.UNDO
        ) {
            Logger.i(
                "FunAudioIME",
                "bubbleFan: skipped cause=state " +
                    "state=${panelState.name} trigger=$trigger"
            )
            return null
        }

        val canRestore = s.hasVoiceUndo()
        val canRedo = s.hasVoiceRedo()
        val canReselect = s.hasTextAroundCursor()
        val canDelete = s.validateDeleteSnapshotHost()
        // Any one of the four capabilities is enough to add the fifth slot.
        val showClearRestore = canRestore || canRedo || canReselect || canDelete

        // Slot mode priority: undo > redo > reselect > clear.
        val s30Kind = when {
            // Example: with no undo but redo available the mode is 3, which later picks the redo
            // title and the undo icon.
            canRestore -> 2
            canRedo -> 3
            canReselect -> 0
            else -> 1
        }

        // Strings are read from a context with the app locale applied, not from the service
        // directly.
        val ctx: Context = LocaleManager.applyLocale(s)
        val editorInfo: EditorInfo? = s.currentInputEditorInfo
        // With no editor info, the action label is resolved from IME_ACTION_NONE.
        val imeOptions = editorInfo?.imeOptions ?: EditorInfo.IME_ACTION_NONE
        val actionLabel = ctx.getString(
            ActionKeyboardUtils.getLabelRes(
                ActionKeyboardUtils.resolveEditorAction(s, imeOptions)
            )
        )

        // The capacity matches the final count: five items with the extra slot, four without.
        val items = ArrayList<FanMenuItem>(if (showClearRestore) 5 else 4)
        items.add(
            FanMenuItem(1, ctx.getString(R.string.bubble_fan_keyboard), R.drawable.ic_bubble_keyboard)
        )
        items.add(
            FanMenuItem(2, ctx.getString(R.string.bubble_fan_delete), R.drawable.ic_key_delete)
        )
        items.add(
            FanMenuItem(5, ctx.getString(R.string.bubble_fan_symbols), R.drawable.ic_bubble_symbols)
        )
        // Item 4 is the editor action; its label comes from the current IME action.
        val editorActionId = 4
        items.add(FanMenuItem(editorActionId, actionLabel, null))
        if (showClearRestore) {
            val titleRes = when (s30Kind) {
                1 -> R.string.bubble_fan_redo
                2 -> R.string.bubble_fan_undo
                3 -> R.string.bubble_fan_redo
                else -> R.string.bubble_fan_voice
            }
            // Only mode 0 uses the voice icon; every other mode shows the undo icon.
            val iconRes = when (s30Kind) {
                0 -> R.drawable.ic_bubble_voice
                else -> R.drawable.ic_undo
            }
            items.add(
                FanMenuItem(
                    6,
                    ctx.getString(titleRes),
                    iconRes
                )
            )
        }

        // The editor action item is enabled only when the current editor accepts its action.
        val editorActionEnabledNow = s.isEditorActionEnabled(
            s.currentInputEditorInfo?.let { ActionKeyboardUtils.resolveEditorAction(s, it.imeOptions) }
                ?: EditorInfo.IME_ACTION_NONE
        )
        // Items are matched by index, so the enabled flag lands on the editor action item wherever
        // it sits in the list.
        for (item in items) {
            if (item.index == 4) item.enabled = editorActionEnabledNow
        }

        Logger.i(
            "FunAudioIME",
            "bubbleFan: items=${items.size} state=${panelState.name} " +
                "trigger=$trigger " +
                "showClearRestore=$showClearRestore " +
                "mode=$s30Kind"
        )
        // The form value falls back to orientation name 0 when the bubble view is gone by this
        // point.
        FunAudioInputMethodService.trackGestureWithExtras(
            "keyboard_bubble_menu_open",
            hashMapOf(
                "item_count" to items.size.toString(),
                "trigger" to trigger,
                "form" to (s.bubbleView?.let { RotationGeometry.getOrientationName(it.bubbleForm) }
                    ?: RotationGeometry.getOrientationName(0))
            )
        )
        return items
    }
}
