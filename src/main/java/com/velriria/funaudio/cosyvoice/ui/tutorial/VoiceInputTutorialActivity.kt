/*
 * Runs the voice input tutorial in a ViewPager2 that cannot be swiped, and acts as the
 * VoiceInputHost that owns the submit button's look and state. onCreate checks the required views
 * and registers a reporter on AppSupportUtils, which onDestroy clears. It then wires the pager and
 * buttons, disables submit, links the demo fragment to this host and clears the fragment's input.
 * onResume and onPause toggle AppSupportUtils.running and pair page_view with page_close events.
 * completeTutorial stores the completion flag and replaces the task with MainActivity.
 */
package com.velriria.funaudio.cosyvoice.ui.tutorial

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2

import app.bridge.core.DispatchTask
import app.result.ResultListener

import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.AppSupportUtils
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import com.velriria.funaudio.cosyvoice.ui.MainActivity

import com.velriria.funaudio.cosyvoice.databinding.ActivityVoiceInputTutorialBinding

import app.tutorial.voiceinput.PageChangeCallback
import app.tutorial.voiceinput.ShowKeyboardRunnable
import app.tutorial.voiceinput.TutorialClickListener
import app.tutorial.voiceinput.VoiceInputHost
import app.tutorial.voiceinput.VoiceInputPagerAdapter

/**
 * 语音输入教程页面
 *
 * 包含 ViewPager2 的主布局
 */
class VoiceInputTutorialActivity : BaseActivity(), VoiceInputHost {

    /**
     * Always answers true to BaseActivity.
     */
    override fun isPermissionRequest() = true

    /**
     * Assigned in onCreate before any other method reads it; an earlier read throws.
     */
    lateinit var binding: ActivityVoiceInputTutorialBinding
    /**
     * Assigned in setupViewPager; resetDemoInput and syncFragmentHost read it, so they must run
     * after that.
     */
    lateinit var adapter: VoiceInputPagerAdapter
    /**
     * Start of the current visible interval in ms. 0 means no interval is open, so onPause reports
     * only after onResume set it.
     */
    var pageStartTime = 0L
    /**
     * While false, onResume neither starts timing nor sends page_view.
     */
    var tutorialStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent, since setContentView attaches the root.
        val view = layoutInflater.inflate(R.layout.activity_voice_input_tutorial, null, false)
        // Holds the id being checked, so the exception below names the first missing view.
        var missingId = R.id.submit_button
        val submitButton = ViewBindings.findChildViewById<TextView>(view, R.id.submit_button)
        if (submitButton != null) {
            missingId = R.id.secondary_button
            val secondaryButton = ViewBindings.findChildViewById<TextView>(view, R.id.secondary_button)
            if (secondaryButton != null) {
                missingId = R.id.header_layout
                if (ViewBindings.findChildViewById<LinearLayout>(view, R.id.header_layout) != null) {
                    missingId = R.id.view_pager
                    val pager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.view_pager)
                    if (pager != null) {
                        val layout = view as ConstraintLayout
                        binding = ActivityVoiceInputTutorialBinding.bind(layout)
                        setContentView(layout)

                        // A static slot on AppSupportUtils; onDestroy sets it back to null so it
                        // does not keep pointing at this finished activity.
                        AppSupportUtils.reporter = ResultListener(5, this)

                        setupViewPager()
                        setupClickListeners()
                        // Submit starts disabled until the demo fragment reports text.
                        setSubmitEnabled(false)
                        // Both calls return early if the pager has not yet created the demo
                        // fragment or its view.
                        syncFragmentHost()
                        resetDemoInput()
                        (binding.viewPager as ViewPager2).post(DispatchTask(26, this))
                        // Returning here skips the exception for missing views.
                        return
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroy() {
        super.onDestroy()
        AppSupportUtils.reporter = null
    }

    override fun onResume() {
        super.onResume()
        // True only between onResume and onPause.
        AppSupportUtils.running = true
        // Relinks the fragment on every resume, so it reports to this activity.
        syncFragmentHost()
        // 恢复页面停留时间统计
        if (tutorialStarted) {
            // A resume at 10000 ms followed by a pause at 25000 ms gives page_close with
            // duration_ms "15000".
            pageStartTime = System.currentTimeMillis()
            Stat.track("page_view", 100, mapOf("page_name" to "onboarding_voice_to_text"))
        }
    }

    override fun onPause() {
        super.onPause()
        AppSupportUtils.running = false
        // Sends page_close only when a matching page_view opened an interval.
        if (pageStartTime > 0L) {
            val duration = System.currentTimeMillis() - pageStartTime
            Stat.track("page_close", 101, mapOf(
                "page_name" to "onboarding_voice_to_text",
                "duration_ms" to duration.toString()
            ))
            // Closes the interval, so a repeated onPause sends nothing.
            pageStartTime = 0L
        }
    }

    private fun setupViewPager() {
        adapter = VoiceInputPagerAdapter(this)
        (binding.viewPager as ViewPager2).adapter = adapter
        (binding.viewPager as ViewPager2).isUserInputEnabled = false

        (binding.viewPager as ViewPager2).registerOnPageChangeCallback(PageChangeCallback(this))
    }

    private fun setupClickListeners() {
        (binding.submitButton as TextView).setOnClickListener(TutorialClickListener(this, 0))

        (binding.secondaryButton as TextView).setOnClickListener(TutorialClickListener(this, 1))
    }

    /**
     * The flag is stored before MainActivity is started.
     */
    fun completeTutorial() {
        AppPreferences.getTutorialPrefs(this)
            .edit()
            .putBoolean("tutorial_completed", true)
            .apply()

        Intent(this, MainActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK removes the existing task, so Back cannot return to the
            // tutorial; finish also ends this activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }.also { startActivity(it) }

        finish()
    }

    // ==================== VoiceInputHost ====================

    override fun setSubmitEnabled(enabled: Boolean) {
        (binding.submitButton as TextView).isEnabled = enabled
        (binding.submitButton as TextView).text = getString(R.string.onboarding_voice2text_btn_need_proceed)
        // The label is the same in both states; only the background and the text color change.
        if (enabled) {
            (binding.submitButton as TextView).setBackgroundResource(R.drawable.bg_filled_button)
            (binding.submitButton as TextView).setTextColor(getColor(R.color.space_black))
        } else {
            (binding.submitButton as TextView).setBackgroundResource(R.drawable.bg_filled_button_disable)
            (binding.submitButton as TextView).setTextColor(getColor(R.color.neutral_60))
        }
    }

    /**
     * Puts the demo fragment back in the same starting state as its setupViews, then asks for the
     * keyboard again after 300 ms.
     */
    fun resetDemoInput() {
        // Returns when there is no demo fragment; the next line returns when its view is not
        // created.
        val fragment = adapter.getTutorialFragment() as VoiceInputDemoFragment? ?: return
        val fragmentBinding = fragment._binding ?: return
        (fragmentBinding.inputField as EditText).setText("")
        (fragmentBinding.demoLayout as LinearLayout).visibility = View.GONE
        (fragmentBinding.hintView as TextView).visibility = View.VISIBLE
        // Reports false to the host, because the input was just cleared.
        fragment.updateSubmitState()
        (fragmentBinding.inputField as EditText).postDelayed(ShowKeyboardRunnable(fragment, 0), 300)
    }

    /**
     * Points the fragment at this activity as its host and refreshes the submit state only when
     * the fragment's view exists.
     */
    fun syncFragmentHost() {
        val fragment = adapter.getTutorialFragment() as VoiceInputDemoFragment? ?: return
        fragment.voiceInputHost = this
        if (fragment._binding != null) {
            fragment.updateSubmitState()
        }
    }
}
