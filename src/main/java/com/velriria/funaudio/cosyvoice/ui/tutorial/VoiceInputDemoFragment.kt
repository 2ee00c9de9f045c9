/*
 * Runs the "try it" page of the voice input tutorial. It inflates and checks its layout, and puts
 * the demo back to the hint state. It then attaches touch, text-change and insets listeners and
 * asks for the keyboard 300 ms later. The submit button belongs to the host, so updateSubmitState
 * only reports to the host whether the input holds non-blank text. The binding exists only between
 * onCreateView and onDestroyView, so any outside caller must check _binding before touching views.
 */
package com.velriria.funaudio.cosyvoice.ui.tutorial

import com.velriria.funaudio.cosyvoice.R
import app.bridge.core.ScrollChangeListener

import com.velriria.funaudio.cosyvoice.databinding.FragmentVoiceInputDemoBinding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBindings

import com.velriria.funaudio.cosyvoice.MultiModeTouchListener
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.InputTextWatcher
import com.velriria.funaudio.cosyvoice.ui.EdgeToEdgeHelper

import callbacks.Disposable

import app.tutorial.voiceinput.ShowKeyboardRunnable
import app.tutorial.voiceinput.VoiceInputHost

/**
 * 语音输入教程 - 试一试页面 Fragment
 */
class VoiceInputDemoFragment : Fragment() {

    /**
     * Receives submit-state updates. The activity may set it through syncFragmentHost before or
     * after the view exists; otherwise onViewCreated fills it from the activity.
     */
    var voiceInputHost: VoiceInputHost? = null

    // View references
    var _binding: FragmentVoiceInputDemoBinding? = null
    /**
     * Throws if read outside the onCreateView to onDestroyView window, which is why
     * updateSubmitState checks _binding first.
     */
    private val binding get() = _binding!!

    // Disposables
    var listenerDisposable: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        val view = inflater.inflate(R.layout.fragment_voice_input_demo, container, false)
        // missingId is always the id being checked, so the exception names the first required view
        // that is absent; if demo_layout is missing, the message names demo_layout.
        var missingId = R.id.input_field
        val inputField = ViewBindings.findChildViewById<EditText>(view, R.id.input_field)
        if (inputField != null) {
            missingId = R.id.content_layout
            val contentLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.content_layout)
            if (contentLayout != null) {
                missingId = R.id.demo_layout
                val demoLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.demo_layout)
                if (demoLayout != null) {
                    // The root itself must be a NestedScrollView, or this cast throws
                    // ClassCastException.
                    val scrollView = view as NestedScrollView
                    missingId = R.id.demo_title
                    // demo_title is only checked for presence and is not kept.
                    if (ViewBindings.findChildViewById<TextView>(view, R.id.demo_title) != null) {
                        missingId = R.id.hint_view
                        val hintView = ViewBindings.findChildViewById<TextView>(view, R.id.hint_view)
                        if (hintView != null) {
                            _binding = FragmentVoiceInputDemoBinding.bind(scrollView)
                            return scrollView
                        }
                    }
                }
            }
        }
        // Reached only when one of the nested lookups returned null.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps a host the activity set earlier, and falls back to the activity only when it
        // implements VoiceInputHost.
        voiceInputHost = voiceInputHost ?: (activity as? VoiceInputHost)
        setupViews()
    }

    override fun onDestroyView() {
        // Nulling after dispose means a repeated onDestroyView skips the call.
        listenerDisposable?.dispose()
        listenerDisposable = null
        // A null binding marks the view as gone; updateSubmitState and the activity's
        // resetDemoInput and syncFragmentHost test it before using views.
        _binding = null
        super.onDestroyView()
    }

    private fun setupViews() {
        // Initial state
        (binding.demoLayout as LinearLayout).visibility = View.GONE
        (binding.hintView as TextView).visibility = View.VISIBLE
        (binding.inputField as EditText).setText("")
        // The input was just cleared, so this reports false and the host disables submit.
        updateSubmitState()

        // Touch listener
        (binding.inputField as EditText).setOnTouchListener(MultiModeTouchListener(6))

        // Text change watcher
        (binding.inputField as EditText).addTextChangedListener(
            InputTextWatcher(8, this)
        )

        // Stored so onDestroyView can dispose the registration together with the view.
        listenerDisposable = EdgeToEdgeHelper.addLayoutInsetsListener(
            binding.scrollView as NestedScrollView,
            ScrollChangeListener(6, this)
        )

        // Show keyboard
        (binding.inputField as EditText).postDelayed(
            ShowKeyboardRunnable(this, 0), 300
        )
    }

    /**
     * Returns early once the view is destroyed. "  " reports false and "hi" reports true. It uses
     * the stored host, else the activity if it is a VoiceInputHost, and does nothing when neither
     * exists.
     */
    fun updateSubmitState() {
        if (_binding == null) return
        val hasContent = !(binding.inputField as EditText).text.isNullOrBlank()
        (voiceInputHost ?: (activity as? VoiceInputHost))
            ?.setSubmitEnabled(hasContent)
    }
}
