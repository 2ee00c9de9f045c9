/*
 * Screen for creating or editing one dictation style, made of a name, a description and an emoji
 * icon label. onCreate builds the view binding from the inflated layout and reads the intent
 * extras: a null or empty style id means create mode, and anything else means edit mode with the
 * name and description pre-filled. Tapping save sets the saving flag, disables the button and
 * calls DictationStyleManager.create or update. Their callback lands in onSaveResult, which turns
 * error codes into toasts, or on success records the icon offset and selection, clears the cached
 * style list, logs a stat and finishes. Edit mode also adds a header delete icon that runs a
 * confirm dialog and then an async delete.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.tasks.UpdateDownloadCallback

import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.DictationStyleManager
import com.velriria.funaudio.cosyvoice.LoginCoordinator
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

import layouts.IncludedLayoutBinding
import androidx.viewbinding.ViewBindings

class SkillStyleEditorActivity : BaseActivity() {
    override fun getPageName(): String = "skill_style_editor"

    /**
     * Assigned once in onCreate before any listener can fire; onSaveResult still checks
     * isInitialized before touching it.
     */
    lateinit var binding: UpdateDownloadCallback

    /** null or empty = create, otherwise edit */
    @JvmField var styleId: String? = null
    /**
     * Trimmed intent extras in edit mode, empty in create mode; they pre-fill the fields and go to
     * update as currentName and currentDesc.
     */
    var styleName: String = ""
    var styleDesc: String = ""

    /**
     * Guards against double submission: set true just before the request starts and reset first
     * thing in onSaveResult, whatever the result.
     */
    var saving = false
    var changed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate the layout and look up each required child view
        val root = layoutInflater.inflate(R.layout.skill_style_editor_layout, null, false)
        // Fails fast with the resource name of any child view the layout lacks, so a broken layout
        // throws here rather than later on click.
        fun requireView(id: Int): View =
            ViewBindings.findChildViewById<View>(root, id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        // Each child is cast to the widget class its field expects, so a layout whose view has
        // another type throws ClassCastException during onCreate.
        val binding = UpdateDownloadCallback(
            layout = root as LinearLayout,
            skipCheckBox = requireView(R.id.skipCheckBox) as TextView,
            aliases = requireView(R.id.aliases) as EditText,
            contentView = requireView(R.id.contentView) as TextView,
            skipButton = IncludedLayoutBinding.bind(requireView(R.id.skipButton)),
            statusText = requireView(R.id.statusText) as TextView,
            progressBar = requireView(R.id.progressBar) as EditText,
            dialog = requireView(R.id.dialog) as FrameLayout,
            actionLayout = requireView(R.id.actionLayout) as TextView,
            confirmButton = requireView(R.id.confirmButton) as TextView,
        )
        this.binding = binding
        setContentView(binding.root)

        styleId = intent.getStringExtra("extra_style_id")
        // Both a missing extra and an empty string select create mode, matching the styleId
        // field's own note.
        val isCreate = styleId.isNullOrEmpty()
        if (!isCreate) {
            styleName = intent.getStringExtra("extra_name").orEmpty().trim()
            styleDesc = intent.getStringExtra("extra_desc").orEmpty().trim()
        }

        // Header: back button
        (binding.skipButton as IncludedLayoutBinding).backButton.setOnClickListener { finishWithFade() }

        // Title
        (binding.skipButton as IncludedLayoutBinding).title.setText(
            if (isCreate) R.string.skill_style_create_title else R.string.skill_style_edit_title
        )

        // Header: add delete button only in edit mode
        if (!isCreate) {
            val container = (binding.skipButton as IncludedLayoutBinding).root as LinearLayout
            val size = resources.getDimensionPixelSize(R.dimen.d500)
            // Negative end margin offsets the icon's own padding
            val bleed = (12 * resources.displayMetrics.density).toInt()
            val deleteBtn = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    marginEnd = -bleed
                }
                setPadding(bleed, bleed, bleed, bleed)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageResource(R.drawable.svg_delete)
                imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.FF1A1CC3)
                )
                contentDescription = getString(R.string.skill_style_delete)
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    showDeleteConfirmDialog()
                }
            }
            // Appended after the header's existing children, so it sits at the end of the row
            // after the title.
            container.addView(deleteBtn)
        }

        // Only shown when creating a style
        binding.actionLayout.visibility = if (isCreate) View.VISIBLE else View.GONE

        // Save button
        binding.statusText.setText(
            if (isCreate) R.string.skill_style_save else R.string.skill_style_update
        )

        // Icon picker: initialize display and register click listener
        updateIconOffsetLabel(isEdit = !isCreate)
        // Receives the edit flag and this activity, so a tap can act on the current styleId.
        val iconListener = SkillStyleIconClickListener(!isCreate, this)
        (binding.dialog as View).setOnClickListener(iconListener)

        // Pre-fill existing values
        (binding.aliases as EditText).setText(styleName)
        (binding.progressBar as EditText).setText(styleDesc)

        // Name: EmojiAllowedInputFilter + 30-char counter
        val counterView = binding.contentView as TextView
        (binding.aliases as EditText).apply {
            // Assigning the array replaces any input filters set on this field before.
            filters = arrayOf(EmojiAllowedInputFilter())
            // Calling afterTextChanged right away makes the counter show the pre-filled name's
            // length before the user types.
            val nameWatcher = CharCounterWatcher(this@SkillStyleEditorActivity, counterView, 30)
            addTextChangedListener(nameWatcher)
            nameWatcher.afterTextChanged(text)
        }

        // Desc: 500-char counter
        val descWatcher = CharCounterWatcher(this, binding.skipCheckBox, 500)
        (binding.progressBar as EditText).addTextChangedListener(descWatcher)
        // Same initial call for the 500-char description counter, so edit mode shows the existing
        // length at once.
        descWatcher.afterTextChanged((binding.progressBar as EditText).text)

        // Save
        binding.statusText.setOnClickListener {
            // Taps are ignored while a create or update request is still pending.
            if (saving) return@setOnClickListener
            val name = (binding.aliases as EditText).text.toString().trim()
            val desc = (binding.progressBar as EditText).text.toString().trim()
            // Fields that are blank after trimming are ignored with no toast, and the saving flag
            // stays false.
            if (name.isEmpty() || desc.isEmpty()) return@setOnClickListener
            saving = true
            // Stays disabled until onSaveResult re-enables it.
            binding.statusText.isEnabled = false
            if (isCreate) {
                DictationStyleManager.create(this, name, desc) { json, code -> onSaveResult(json, code, name, desc, isCreate = true) }
            } else {
                DictationStyleManager.update(
                    this, styleId ?: "", name, desc,
                    currentName = styleName, currentDesc = styleDesc,
                ) { json, code -> onSaveResult(json, code, name, desc, isCreate = false) }
            }
        }

    }

    fun finishWithFade() {
        finish()
        // Called after finish so the closing transition uses the platform fade animations instead
        // of the default.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /** Confirms, then deletes the style; a deleted selected style falls back to standard polish. */
    fun showDeleteConfirmDialog() {
        // Without a style id there is nothing to delete, so no dialog is shown.
        val sid = styleId ?: return
        // The listener is tied to this activity's lifecycle and uses the same request key passed
        // to the dialog below. Any result action other than "confirm", such as cancel, leaves the
        // style untouched.
        supportFragmentManager.setFragmentResultListener("request_delete_skill_style", this) { _, result ->
            if (result.getString("result_action") != "confirm") return@setFragmentResultListener
            VoiceInputManager.deleteDictationStyleAsync(sid) { code, _ ->
                if (code != 0) {
                    ToastUtils.showResourceText(this, R.string.style_delete_failed, style = ToastUtils.Style.ERROR)
                    return@deleteDictationStyleAsync
                }
                DictationStyleManager.removeStyle(sid)
                // Only if the deleted style was the selected polish style does selection fall back
                // to standard.
                if (AppPreferences.getPolishStyle(this) == sid) DictationStyleManager.clearSelectionFallbackToStandard(this)
                ToastUtils.showResourceText(this, R.string.style_delete_success, style = ToastUtils.Style.SUCCESS)
                finish()
            }
        }
        FragmentFactory.newConfirmDialog(
            getString(R.string.style_delete_confirm_title), getString(R.string.style_delete_confirm_message),
            getString(R.string.style_delete_confirm_button), getString(R.string.style_delete_cancel_button),
            "request_delete_skill_style", "warning"
        ).show(supportFragmentManager, "confirm_delete_skill_style")
    }

    /** Update the emoji icon Label to show current or next icon */
    fun updateIconOffsetLabel(isEdit: Boolean) {
        // In edit mode the index is the hash of the style id plus the offset saved under
        // "icon_offset_<id>", defaulting to 0. In create mode it is the next index the manager
        // would hand out.
        val emoji = if (isEdit) {
            val sid = styleId ?: ""
            val baseIndex = DictationStyleManager.hashToIconIndex(sid)
            val offset = getSharedPreferences("dictation_style", MODE_PRIVATE)
                .getInt("icon_offset_$sid", 0)
            DictationStyleManager.getIconForIndex(baseIndex + offset)
        } else {
            DictationStyleManager.getIconForIndex(DictationStyleManager.nextIconIndex())
        }
        binding.confirmButton.text = emoji
    }


    // ── Save result handler ──────────────────────────────────────────────

    fun onSaveResult(resultJson: String?, rc: Int, name: String, desc: String, isCreate: Boolean) {
        // Reset before any early return, so every outcome allows another save attempt.
        saving = false
        if (::binding.isInitialized) {
            binding.statusText.isEnabled = true
        }
        if (rc != 0) {
            Logger.e("SkillStyleEditor", "save failed rc=$rc isCreate=$isCreate nameLen=${name.length} descLen=${desc.length}")
            // Code -10 sends the user to log in and shows no error toast.
            if (rc == -10) {
                LoginCoordinator.requestLogin(applicationContext)
                return
            }
            // Known server codes get specific messages, and any other non-zero code gets the
            // generic failure text.
            val toastRes = when (rc) {
                -3001 -> R.string.skill_style_empty_fields
                -3002 -> R.string.skill_style_name_duplicated
                -3003 -> {
                    // Drop the styles cache so the next list fetch reloads it from the server
                    DictationStyleManager.styles = emptyList()
                    R.string.skill_style_max_count_reached
                }
                -3004 -> R.string.skill_style_content_unsafe
                else -> R.string.skill_style_save_failed
            }
            ToastUtils.showResourceText(this, toastRes, style = ToastUtils.Style.ERROR)
            return
        }

        // Resolve styleId from the response body
        val resolvedId = DictationStyleManager.parseStyleId(resultJson)
        // A success response without a parsable id counts as a failure, so nothing is persisted
        // and the screen stays open.
        if (resolvedId.isNullOrEmpty()) {
            Logger.e("SkillStyleEditor", "save success but styleId missing")
            ToastUtils.showResourceText(this, R.string.skill_style_save_failed, style = ToastUtils.Style.ERROR)
            return
        }

        // Migrate temp offset to the newly created styleId (keeps the same emoji)
        if (isCreate) {
            // Stores the offset that makes hash(newId) + offset reproduce the index shown while
            // creating. Example with 10 icons: next index 2 and hash 7 give -5, and (-5 + 10) % 10
            // = 5, so 7 + 5 = 12, which is 2 modulo 10. The formula stays non-negative only while
            // freshOffset is at least -size.
            val freshOffset = DictationStyleManager.nextIconIndex() -
                DictationStyleManager.hashToIconIndex(resolvedId)
            val normalizedOffset = (freshOffset + DictationStyleManager.emojiIcons.size) %
                DictationStyleManager.emojiIcons.size
            DictationStyleManager.persistTempOffsetAs(resolvedId, normalizedOffset, this)
        }

        // Persist styleId as polish style and output mode
        if (isCreate) {
            // Only a new style becomes the selected polish style with STYLE output mode; editing
            // leaves the current selection alone.
            AppPreferences.setPolishStyle(this, resolvedId)
            AppPreferences.setOutputMode(this, AppPreferences.OutputMode.STYLE)
            // Also update the live polish style
            VoiceInputManager.setPolishStyle(resolvedId)
        }

        // Invalidate cache so list refreshes on next open
        DictationStyleManager.styles = emptyList()

        Logger.i("SkillStyleEditor", "save success isCreate=$isCreate styleId=$resolvedId")
        val hintRes = if (isCreate) R.string.skill_style_save_success else R.string.skill_style_update_success
        ToastUtils.showResourceText(this, hintRes, style = ToastUtils.Style.SUCCESS)

        // Create events also carry name and description lengths in code points, so an emoji made
        // of a surrogate pair counts as one.
        val key = if (isCreate) "skill_style_create" else "skill_style_edit"
        val args = mutableMapOf("position" to key, "style_id" to resolvedId)
        if (isCreate) {
            args["name_len"] = name.codePointCount(0, name.length).toString()
            args["desc_len"] = desc.codePointCount(0, desc.length).toString()
        }
        Stat.track("click", 110, args, Stat.Priority.LOW)
        // Plain finish without the fade used by the back button.
        finish()
    }

    companion object {
        const val RC_OK = 0
    }
}
