/*
 * Bottom sheet that explains one permission (overlay, accessibility or background) and reports the
 * user's answer to the parent fragment manager. The permission name and the fallback and manage
 * flags come from the fragment arguments; together they choose the button label, the instruction
 * paragraphs and the cancel label. On dismissal the arguments are copied into a result bundle,
 * with the confirmed flag added, and sent under REQUEST_KEY.
 */
package com.velriria.funaudio.cosyvoice.globalvoice

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.BaseBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class GlobalVoicePermissionSheet : BaseBottomSheetDialogFragment() {
    @JvmField
    var confirmed = false

    /**
     * Parsed again on each access from the "permission" argument; a missing or unknown name
     * throws, so callers must set it to a Permission constant name.
     */
    val permission get() = Permission.valueOf(requireArguments().getString("permission")!!)

    override fun getTheme() = R.style.BackgroundSheetDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.global_voice_permission_sheet, container, false)

    override fun onStart() {
        super.onStart()
        // Only the BottomSheetDialog exposes the behavior configured here; any other
        // dialog keeps its defaults.
        val dialog = dialog as? BottomSheetDialog ?: return
        dialog.behavior.apply {
            // The sheet opens fully expanded and skips the collapsed step, so dragging it down
            // dismisses it instead of stopping half-way.
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val declaration = when (permission) {
            Permission.OVERLAY -> R.string.permission_declaration_overlay
            Permission.ACCESSIBILITY -> R.string.permission_declaration_accessibility
            Permission.BACKGROUND -> R.string.permission_declaration_background
        }
        view.findViewById<TextView>(R.id.btn_positive).apply {
            setText(declaration)
            setOnClickListener(PermissionSheetClickListener(0, this@GlobalVoicePermissionSheet))
        }
        val manage = requireArguments().getBoolean(KEY_MANAGE)
        // Fallback wins over manage: with KEY_FALLBACK set only the one-line description is shown,
        // whatever manage is. Manage changes the text only for BACKGROUND.
        val items = when {
            requireArguments().getBoolean(KEY_FALLBACK) ->
                listOf(when (permission) {
                    Permission.OVERLAY -> R.string.overlay_permission_desc
                    Permission.ACCESSIBILITY -> R.string.accessibility_permission_desc
                    Permission.BACKGROUND -> R.string.permission_title_background
                })

            permission == Permission.BACKGROUND && manage ->
                listOf(R.string.permission_explain_background_why, R.string.fallback_go_to_settings_take_action)

            else -> when (permission) {
                Permission.OVERLAY -> listOf(
                    R.string.overlay_permission_why,
                    R.string.overlay_permission_settings_step,
                )

                Permission.ACCESSIBILITY -> listOf(
                    R.string.accessibility_permission_why,
                    R.string.permission_note_accessibility_usage,
                )

                // listOfNotNull drops the autostart paragraph unless
                // PermissionHelper.uncheckedIsXiaomi is true, giving two or three paragraphs.
                Permission.BACKGROUND -> listOfNotNull(
                    R.string.permission_explain_background_why,
                    R.string.permission_explain_background_battery,
                    if (PermissionHelper.uncheckedIsXiaomi) R.string.permission_explain_background_autostart else null,
                )
            }
        }
        // Each string resource id is turned into text by PermissionTextResolver, and the
        // paragraphs are separated by a blank line.
        view.findViewById<TextView>(R.id.instructions).text = items.joinToString(
            "\n\n",
            transform = PermissionTextResolver(this),
        )
        val cancel = view.findViewById<TextView>(R.id.btn_cancel)
        // In manage mode the cancel button shows R.string.cancel; otherwise it keeps the text from
        // the layout.
        if (manage) {
            cancel.setText(R.string.cancel)
        }
        cancel.setOnClickListener(PermissionSheetDismisser(0, this))
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val activity = activity
        // No result is sent when the fragment is detached or the activity is only being recreated
        // for a configuration change, so a rotation does not count as an answer.
        if (isAdded && activity?.isChangingConfigurations != true) {
            // The result carries every argument, so the listener can tell which permission and
            // flags the sheet was shown with; confirmed is false unless it was set before
            // dismissal.
            parentFragmentManager.setFragmentResult(REQUEST_KEY, Bundle(requireArguments()).apply {
                putBoolean(KEY_CONFIRMED, confirmed)
            })
        }
    }

    companion object {
        const val KEY_CONFIRMED = "confirmed"
        const val KEY_FALLBACK = "fallback"
        private const val KEY_MANAGE = "manage"
        private const val REQUEST_KEY = "global_voice_permission_explanation_result"
    }
}
