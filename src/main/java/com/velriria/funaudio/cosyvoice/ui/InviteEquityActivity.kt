/*
 * Shows the user's own invite code, lets them bind another code, and shows their invite reward
 * counts. On each onResume, loadData first paints cached values from EquityEngine's synchronous
 * getters, then overwrites them from the suspending getters. showInviteDetail takes boundCode from
 * the loaded detail. updateBindingViews then switches between the input form and the bound-code
 * display, depending on whether boundCode is empty. Taps and editor actions go to
 * InviteEquityClickListener, InputTextWatcher and InviteEquityEditorListener, each of which gets
 * this activity.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.InputTextWatcher
import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.equity.InviteDetail
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import kotlinx.coroutines.launch

class InviteEquityActivity : BaseActivity() {
    override fun getPageName(): String = "invite_equity"

    private lateinit var myCodeText: TextView
    private lateinit var copyMyButton: ImageView
    lateinit var inputContainer: LinearLayout
    private lateinit var inviteCodeInput: EditText
    lateinit var confirmButton: TextView
    private lateinit var bindNote: TextView
    private lateinit var boundContainer: LinearLayout
    private lateinit var boundCodeText: TextView
    private lateinit var copyBoundButton: ImageView
    private lateinit var rewardSection: LinearLayout
    private lateinit var invitedCountText: TextView
    private lateinit var rewardHotwordsText: TextView
    private lateinit var rewardSummaryText: TextView
    private lateinit var rewardStyleText: TextView

    /**
     * True while a verifyInviteCode call is running, so repeated confirm taps start only one
     * request; it is cleared as soon as the call returns, before the result is handled.
     */
    private var confirming = false
    /**
     * Holds the code shown in myCodeText; a null from the suspending getter leaves it empty.
     */
    @JvmField var myCode: String = ""
    /**
     * An empty value means no code is bound; a successful confirm sets it, and each loaded
     * InviteDetail replaces it.
     */
    @JvmField var boundCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_equity)

        with(findViewById<View>(R.id.header_layout)) {
            findViewById<ImageView>(R.id.back_icon).setOnClickListener(InviteEquityClickListener(this@InviteEquityActivity, 0))
            findViewById<TextView>(R.id.title).text = getString(R.string.invite_equity_title)
        }

        myCodeText = findViewById(R.id.my_code_text)
        copyMyButton = findViewById(R.id.copy_my_btn)
        inputContainer = findViewById(R.id.input_container)
        inviteCodeInput = findViewById(R.id.invite_code_input)
        confirmButton = findViewById(R.id.confirm_btn)
        bindNote = findViewById(R.id.bind_note)
        boundContainer = findViewById(R.id.bound_container)
        boundCodeText = findViewById(R.id.bound_code_text)
        copyBoundButton = findViewById(R.id.copy_bound_btn)
        rewardSection = findViewById(R.id.reward_section)
        invitedCountText = findViewById(R.id.invited_count_text)
        rewardHotwordsText = findViewById(R.id.reward_hotwords_text)
        rewardSummaryText = findViewById(R.id.reward_summary_text)
        rewardStyleText = findViewById(R.id.reward_style_text)

        // The copy and confirm buttons share one listener class and are told apart by index 1, 2
        // or 3; the back icon uses 0.
        copyMyButton.setOnClickListener(InviteEquityClickListener(this, 1))
        copyBoundButton.setOnClickListener(InviteEquityClickListener(this, 2))
        confirmButton.setOnClickListener(InviteEquityClickListener(this, 3))
        inviteCodeInput.addTextChangedListener(InputTextWatcher(4, this))
        inviteCodeInput.setOnEditorActionListener(InviteEquityEditorListener(this))

        // The reward section is visible from the start, showing "--" placeholders until loadData
        // supplies an InviteDetail.
        rewardSection.visibility = View.VISIBLE
        invitedCountText.text = "--"
        rewardHotwordsText.text = "--"
        rewardSummaryText.text = "--"
        rewardStyleText.text = "--"
    }

    private fun updateBindingViews() {
        // When bound, the input and the note are hidden and the bound code is shown; when unbound,
        // the bound container is hidden but keeps its old text.
        val isBound = boundCode.isNotEmpty()
        inputContainer.visibility = if (isBound) View.GONE else View.VISIBLE
        bindNote.visibility = if (isBound) View.GONE else View.VISIBLE
        boundContainer.visibility = if (isBound) View.VISIBLE else View.GONE
        if (isBound) {
            boundCodeText.text = boundCode
        }
    }

    fun copyCode(code: String) {
        // An empty code copies nothing, for example before loadData has produced one.
        if (code.isEmpty()) return
        // The safe cast turns a missing clipboard service into null, which is logged instead of
        // throwing.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard == null) {
            Logger.e("InviteEquityActivity", "copyCode: clipboard service unavailable")
            return
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("invite_code", code))
        ToastUtils.showResourceText(this, R.string.copy_success, style = ToastUtils.Style.SUCCESS)
    }

    fun onConfirmClicked() {
        if (confirming) return
        // Surrounding spaces are trimmed, so " AB12 " is sent as "AB12" and a blank field does
        // nothing.
        val code = inviteCodeInput.text.toString().trim()
        if (code.isEmpty()) return

        confirming = true
        // lifecycleScope runs on the main thread, so the view updates after the suspend call need
        // no thread switch.
        lifecycleScope.launch {
            val rc = EquityEngine.verifyInviteCode(code)
            confirming = false
            when (rc) {
                0 -> {
                    ToastUtils.showResourceText(
                        this@InviteEquityActivity,
                        R.string.bind_success,
                        style = ToastUtils.Style.SUCCESS
                    )
                    inviteCodeInput.setText("")
                    // Clears the error background that a previous failed attempt may have left.
                    inputContainer.setBackgroundResource(R.drawable.invite_input_bg)
                    inviteCodeInput.clearFocus()
                    // The entered code is shown at once; loadData then reloads the detail, whose
                    // bindInviteCode replaces boundCode.
                    boundCode = code
                    updateBindingViews()
                    loadData()
                }
                -1103, -1102, -4 -> {
                    ToastUtils.showResourceText(
                        this@InviteEquityActivity,
                        R.string.error_invite_not_exist,
                        style = ToastUtils.Style.ERROR
                    )
                    inputContainer.setBackgroundResource(R.drawable.invite_input_bg_error)
                }
                else -> {
                    Logger.e("InviteEquityActivity", "verifyInviteCode failed: cause=equity rc=$rc len=${code.length}")
                    ToastUtils.showResourceText(
                        this@InviteEquityActivity,
                        R.string.error_invite_network,
                        style = ToastUtils.Style.ERROR
                    )
                    inputContainer.setBackgroundResource(R.drawable.invite_input_bg_error)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        // Cached values, if present, are painted synchronously so the screen is not blank while
        // the fresh requests run.
        EquityEngine.getInviteCodeSync()?.let { code ->
            myCode = code
            myCodeText.text = code
        }

        EquityEngine.getInviteDetailSync()?.let { detail ->
            showInviteDetail(detail)
        }

        lifecycleScope.launch {
            // A null code becomes "", which clears both the text and myCode even if the cached
            // call had filled them.
            val code = EquityEngine.getInviteCode() ?: ""
            myCode = code
            myCodeText.text = code

            // If the fresh detail is null, whatever detail was rendered last stays on screen and
            // only an error is logged.
            EquityEngine.getInviteDetail()?.let { detail ->
                showInviteDetail(detail)
            } ?: Logger.e("InviteEquityActivity", "loadData: invite detail unavailable, keep existing reward render")
        }
    }

    private fun showInviteDetail(detail: InviteDetail) {
        // An empty bindInviteCode in the detail brings the input form back.
        boundCode = detail.bindInviteCode
        updateBindingViews()
        rewardSection.visibility = View.VISIBLE
        invitedCountText.text = getString(R.string.invite_invited_count_fmt, detail.inviteNum)
        // The three reward lines share one format resource, each filled with its own obtained
        // value.
        rewardHotwordsText.text = getString(R.string.invite_reward_available_fmt, detail.hotWordsDaysObtained)
        rewardSummaryText.text = getString(R.string.invite_reward_available_fmt, detail.recordSummaryObtained)
        rewardStyleText.text = getString(R.string.invite_reward_available_fmt, detail.styleStrategyObtained)
    }
}
