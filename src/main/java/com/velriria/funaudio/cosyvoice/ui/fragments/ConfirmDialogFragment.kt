/*
 * Shows a generic confirm dialog driven entirely by its arguments: title, message, button texts,
 * style, request key and behaviour flags. The dialog window is set up in onCreateDialog, the text
 * and buttons are filled in onViewCreated, and the width is fixed in onStart. Every exit reports
 * to the parent fragment manager under "arg_request_key", with "result_action" set to "confirm" or
 * "cancel". Because of requireArguments, the fragment must be created with an arguments bundle.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.databinding.FragmentConfirmDialogBinding

/**
 * 确认对话框,通过 Fragment Result 回传 result_action。
 */
class ConfirmDialogFragment : androidx.fragment.app.DialogFragment() {
    var binding: FragmentConfirmDialogBinding? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
        val d = super.onCreateDialog(savedInstanceState)
        d.window?.apply {
            // Called before any content is attached to the window, which requestFeature requires.
            requestFeature(android.view.Window.FEATURE_NO_TITLE)
            // Clears the default window background so only the inflated layout is drawn.
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.40f)
        }
        // A single flag controls both back-press and outside-touch cancelling; it defaults to
        // true.
        d.setCancelable(requireArguments().getBoolean("arg_dismiss_on_back_or_outside", true))
        d.setCanceledOnTouchOutside(requireArguments().getBoolean("arg_dismiss_on_back_or_outside", true))
        return d
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentConfirmDialogBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        // 宽度:294dp 封顶,窄屏取屏宽的 85%
        val density = resources.displayMetrics.density
        val maxWidthPx = (294 * density).toInt()
        val screenWidth = resources.displayMetrics.widthPixels
        // Example at density 3: the cap is 882 px; a 1080 px screen gives 918, so the width is
        // 882; a 1000 px screen gives 850, so the width is 850.
        val targetWidth = kotlin.math.min(maxWidthPx, (screenWidth * 0.85).toInt())
        dialog?.window?.setLayout(targetWidth, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding!!

        b.confirmTitle.text = requireArguments().getString("arg_title", "")
        // message 支持 CharSequence
        b.confirmMessage.text = requireArguments().getCharSequence("arg_message", "")
        b.confirmBtn.text = requireArguments().getString("arg_confirm_text", "")

        val style = requireArguments().getString("arg_style", "normal")
        // A missing or unknown style falls back to the normal look.
        val isWarning = style == "warning"
        // 警告态用警告底色与文字色
        b.confirmBtn.setBackgroundResource(
            if (isWarning) R.drawable.bg_chip_warning_tint else R.drawable.bg_confirm_dialog_btn_confirm,
        )
        val confirmColor = androidx.core.content.ContextCompat.getColor(
            requireContext(),
            if (isWarning) R.color.errorColorDeep else R.color.reimagineMuted700,
        )
        b.confirmBtn.setTextColor(confirmColor)

        // cancel_text 为空时隐藏取消按钮
        val cancelText = requireArguments().getString("arg_cancel_text", "")
        // With no cancel text, the dialog can still be cancelled through the close button, back
        // press or an outside tap, if those are enabled.
        if (cancelText.isEmpty()) {
            b.cancelBtn.visibility = View.GONE
        } else {
            b.cancelBtn.visibility = View.VISIBLE
            b.cancelBtn.text = requireArguments().getString("arg_cancel_text", "")
            b.cancelBtn.setOnClickListener {
                dismissWithResult("cancel")
            }
        }

        b.confirmBtn.setOnClickListener {
            dismissWithResult("confirm")
        }
        // A disabled confirm button is dimmed and cannot be clicked; it is enabled by default.
        if (!requireArguments().getBoolean("arg_confirm_enabled", true)) {
            b.confirmBtn.isEnabled = false
            b.confirmBtn.alpha = 0.4f
        }
        // arg_show_close 为 false 时隐藏右上角 ✕,默认显示
        b.dialogClose.visibility = if (requireArguments().getBoolean("arg_show_close", true)) View.VISIBLE else View.GONE
        // The close button reports the same "cancel" result as the cancel button.
        b.dialogClose.setOnClickListener { dismissWithResult("cancel") }
    }

    /**
     * Runs only when the dialog is cancelled by back press or an outside tap. dismiss() in
     * dismissWithResult does not call this, so each exit sends exactly one result.
     */
    override fun onCancel(dialog: android.content.DialogInterface) {
        super.onCancel(dialog)
        val reqKey = requireArguments().getString("arg_request_key", "")
        parentFragmentManager.setFragmentResult(
            reqKey,
            bundleOf("result_action" to "cancel")
        )
    }

    /**
     * The result is set before dismissing, so the listener receives it while this fragment is
     * still attached to its manager.
     */
    fun dismissWithResult(action: String) {
        val reqKey = requireArguments().getString("arg_request_key", "")
        parentFragmentManager.setFragmentResult(
            reqKey,
            bundleOf("result_action" to action)
        )
        dismiss()
    }

}
