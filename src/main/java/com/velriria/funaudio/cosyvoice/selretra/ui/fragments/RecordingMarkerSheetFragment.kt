package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.BaseBottomSheetDialogFragment
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyViewUtils
import timeutil.TimeFormatter

/**
 * Bottom sheet that lists the markers of the current recording and lets the
 * user edit their text.
 *
 * Layout (outer to inner):
 *   FrameLayout root
 *     ├─ LinearLayout (vertical)
 *     │    ├─ KeyView (title header)
 *     │    ├─ ScrollView
 *     │    │    └─ LinearLayout (marker rows)
 *     │    └─ FrameLayout (confirm row, GONE until something is edited)
 *     └─ scroll-to-top button
 *
 * The markers come from [SelreTraHolder.currentService]'s annotations; confirm writes the edited
 * texts back to them, and they are saved with the record.
 */
class RecordingMarkerSheetFragment : BaseBottomSheetDialogFragment() {

    /**
     * Assigned in onCreateView. Reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listContainer: LinearLayout
    lateinit var scrollView: RecordingScrollView
    lateinit var scrollToTopButton: ImageView
    lateinit var confirmContainer: FrameLayout

    var bottomSpacing: Int = 0
    // Keyboard or navigation bar height, kept by the insets listener; the marker list shrinks by it.
    @JvmField var bottomInset: Int = 0
    var focusId: String? = null
    var edited: Boolean = false
    var focusedEditText: EditText? = null

    // Current text per marker id, for markers the user has edited.
    val prefillTexts = LinkedHashMap<String, String>()
    // Stored text per marker id, as it was when the list was built.
    val originalTexts = LinkedHashMap<String, String>()

    override fun getTheme(): Int = R.style.RecordingMarkerBottomSheet

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val ctx = requireContext()
        val density = resources.displayMetrics.density
        // Truncates toward zero. At density 2.75, dp(20) = 55 and dp(112) = 308.
        fun dp(v: Int): Int = (v * density).toInt()

        focusId = arguments?.getString(ARG_FOCUS_ID)
        // Seed the edited text of the focused marker, on a fresh open only.
        arguments?.getString(ARG_PREFILL_TEXT)?.takeIf { it.isNotEmpty() }
            ?.let { prefillText ->
                if (focusId != null && savedInstanceState == null) {
                    // The !! is needed because focusId is a mutable property, so the null check
                    // above cannot smart-cast it.
                    prefillTexts[focusId!!] = prefillText
                    Logger.i(
                        TAG,
                        "onCreateView: seed prefill id=$focusId textLen=${prefillText.length}"
                    )
                }
            }

        // --- Root FrameLayout carrying the sheet background.
        val root = FrameLayout(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            setBackgroundResource(R.drawable.sk_radial_gradient_0)
            minimumHeight = dp(200)
        }

        // --- Inner LinearLayout. NO background — sheet shows gradient directly.
        val innerStack = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

        // --- Title KeyView
        val keyView = KeyViewUtils.inflateKeyView(
            innerStack,
            R.string.deprecated_recording_marker,
            SheetValueSupplier(2, this),
        )
        innerStack.addView(keyView)

        // --- ScrollView for markers, limited to the screen height minus 112dp.
        val screenHeight = resources.displayMetrics.heightPixels
        val sheetBoostPx = dp(112)
        // For example, a 2400px screen at density 2.75 gives a 2400 - 308 = 2092px cap.
        val maxH = screenHeight - sheetBoostPx
        scrollView = RecordingScrollView(maxH, this, density, ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // False, so the scroll view wraps its rows instead of stretching them to the viewport.
            isFillViewport = false
            isVerticalScrollBarEnabled = false
            // This 48dp bottom padding must match the unedited value in refreshConfirmState. With
            // clipToPadding off, rows scroll through the padding instead of being cut at it.
            setPadding(dp(20), 0, dp(20), dp(48))
            clipToPadding = false
            setOnScrollChangeListener(RecordingMarkerInsetsListener(this@RecordingMarkerSheetFragment))
        }

        // Inner marker rows container
        listContainer = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        scrollView.addView(listContainer)
        innerStack.addView(scrollView)

        // --- Confirm container (GONE by default, shown when there are edits).
        confirmContainer = FrameLayout(ctx).apply {
            setPadding(dp(20), dp(16), dp(20), dp(16))
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            addView(
                TextView(ctx).apply {
                    text = getString(R.string.confirm)
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(ctx, R.color.evsk_primary))
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    gravity = Gravity.CENTER
                    setBackgroundResource(R.drawable.evsk_cupertino_button_bg)
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(48),
                    )
                    setOnClickListener {
                        saveEdits()
                        dismiss()
                    }
                },
            )
        }
        innerStack.addView(confirmContainer)

        root.addView(innerStack)

        // --- Scroll-to-top button (overlays the root, anchored bottom-center,
        // 56dp above the bottom).
        scrollToTopButton = ImageView(ctx).apply {
            setImageResource(R.drawable.record_detail_arrow_top)
            setBackgroundResource(R.drawable.sk_keyboard_shadow)
            scaleType = ImageView.ScaleType.CENTER
            // No elevation shadow in night mode.
            val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            // Elevation is 4dp in day mode. With a 0f elevation in night mode, only the background
            // drawable remains.
            elevation = if (uiMode == Configuration.UI_MODE_NIGHT_YES) 0f else 4f * density
            visibility = View.GONE
            val sizePx = dp(32)
            layoutParams = FrameLayout.LayoutParams(sizePx, sizePx).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(56)
            }
            setOnClickListener { scrollView.smoothScrollTo(0, 0) }
        }
        root.addView(scrollToTopButton)

        // --- Apply system bar insets to root.
        val insetsListener = RecordingMarkerInsetsListener(this)
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener)

        // Order matters: rebuildMarkerList fills originalTexts first. hasUnsavedEdits compares
        // against originalTexts. Before the rebuild, any seeded prefill would count as unsaved,
        // because a missing original is null.
        rebuildMarkerList()
        refreshConfirmState()
        return root
    }

    override fun onStart() {
        super.onStart()
        // Keeps the keyboard up and resizes the window, so the sheet and confirm row stay above
        // it.
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )

        val dialog = dialog as? BottomSheetDialog ?: return
        val behavior = dialog.behavior
        // Opens fully expanded. With skipCollapsed, a downward drag hides the sheet instead of
        // stopping at a peek height.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
    }

    // ---------------------------------------------------------------------
    // Row builder
    // ---------------------------------------------------------------------

    fun focusEditText(editText: EditText) {
        editText.requestFocus()
        // Puts the cursor at the end. A null text gives position 0.
        editText.setSelection(editText.text?.length ?: 0)
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Writes the edited texts to the recording's markers and sends them to the engine. */
    fun saveEdits() {
        val service = SelreTraHolder.currentService ?: return
        service.pendingAnnotations.replaceAll { marker ->
            prefillTexts[marker.annotationId]?.let { marker.copy(text = it) } ?: marker
        }
        service.uploadAnnotationsNow()
    }

    fun hasUnsavedEdits(): Boolean {
        // An empty map can hold no differing entry, so this returns early.
        if (prefillTexts.isEmpty()) return false
        // An id with no entry in originalTexts counts as unsaved, since null never equals a
        // prefill string.
        return prefillTexts.any { (id, prefill) -> originalTexts[id] != prefill }
    }

    private fun rebuildMarkerList() {
        // Clears rows so a rebuild never duplicates them. originalTexts is not cleared, so ids of
        // markers no longer listed keep their old entries.
        listContainer.removeAllViews()

        // Snapshots the annotations. A null service or a null list both yield an empty list, and
        // the sheet then shows no rows.
        val markers = SelreTraHolder.currentService?.pendingAnnotations?.toList().orEmpty()
        if (markers.isEmpty()) {
            Logger.i(TAG, "rebuild: no annotations")
        }

        val ctx = requireContext()
        val density = resources.displayMetrics.density
        fun dp(v: Int): Int = (v * density).toInt()

        val textPrimary = ContextCompat.getColor(ctx, R.color.evsk_recording_marker_text_primary)
        val textSecondary = ContextCompat.getColor(ctx, R.color.evsk_recording_marker_text_secondary)
        val cursorColor = ContextCompat.getColor(ctx, R.color.evsk_cursor)
        val textHint = ContextCompat.getColor(ctx, R.color.evsk_text_hint)

        // Track the focused input so we can scrollTo it after layout.
        var focusedInput: EditText? = null
        var focusedContainer: LinearLayout? = null

        markers.forEach { marker ->
            // Remember the stored text so edits can be compared against it.
            originalTexts[marker.annotationId] = marker.text
            // Prefer text the user has already edited.
            val initialText = prefillTexts[marker.annotationId] ?: marker.text

            // --- Single column: header + input.
            val rowContainer = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.evsk_cupertino_key_value_container_bg)
                setPadding(dp(16), dp(12), dp(16), dp(12))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    bottomMargin = dp(8)
                }
            }

            // Header row: icon + time.
            val labelRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            }
            val bulletView = ImageView(ctx).apply {
                setImageResource(R.drawable.record_detail_bullet)
                layoutParams = LinearLayout.LayoutParams(dp(20), dp(20))
            }
            val timeLabel = TextView(ctx).apply {
                text = TimeFormatter.format(marker.anchorMs)
                textSize = 14f
                setTextColor(textPrimary)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    marginStart = dp(8)
                }
            }
            labelRow.addView(bulletView)
            labelRow.addView(timeLabel)
            rowContainer.addView(labelRow)

            // Edit text — multi-line wrapping, no horizontal scroll.
            val editText = EditText(ctx).apply {
                setText(initialText)
                // Places the cursor after the initial text.
                setSelection(initialText.length)
                // Track user typing so the confirm row can be shown.
                addTextChangedListener(EditTextWatcher(2, this@RecordingMarkerSheetFragment, marker))
                textSize = 14f
                setTextColor(textSecondary)
                background = null
                setPadding(0, 0, 0, 0)
                setLineSpacing(4f, 1f)
                // textCursorDrawable exists from API 29. Older versions keep the default cursor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val cursorDrawable = android.graphics.drawable.GradientDrawable().apply {
                        shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                        // Only the 2dp width is set. The height is left at 0 for the editor to
                        // size.
                        setSize(dp(2), 0)
                        setColor(cursorColor)
                    }
                    textCursorDrawable = cursorDrawable
                }
                // MULTI_LINE together with IME_ACTION_NONE lets Enter insert a newline instead of
                // triggering an editor action.
                setRawInputType(
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE
                )
                // Together with the unlimited maxLines, long text wraps and the field grows
                // downward instead of scrolling sideways.
                setHorizontallyScrolling(false)
                maxLines = Int.MAX_VALUE
                imeOptions = EditorInfo.IME_ACTION_NONE
                // Empty bodies stay hidden so no blank line shows under the header.
                visibility = if (initialText.isEmpty()) View.GONE else View.VISIBLE
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = dp(10)
                }

                onFocusChangeListener = RecordingMarkerFocusListener(
                    this@RecordingMarkerSheetFragment,
                    marker,
                    textHint,
                    bulletView,
                    cursorColor,
                    timeLabel,
                    rowContainer,
                    density,
                    textSecondary,
                    textPrimary,
                )
            }

            rowContainer.addView(editText)
            // The whole row focuses the input and moves the cursor to the end.
            rowContainer.setOnClickListener {
                editText.visibility = View.VISIBLE
                focusEditText(editText)
            }
            listContainer.addView(rowContainer)

            // If several markers share focusId, the last matching row wins.
            if (marker.annotationId == focusId) {
                focusedInput = editText
                focusedContainer = rowContainer
            }
        }

        val input = focusedInput
        if (input != null) {
            // The focused input is shown even when empty, so the user can type into a marker with
            // no text.
            input.visibility = View.VISIBLE
            // Posted so it runs after layout. Before then row.top is still 0, and focus and the
            // keyboard may not take.
            input.post {
                focusEditText(input)
                focusedContainer?.let { row ->
                    scrollView.smoothScrollTo(0, row.top)
                }
            }
            // Cleared so later rebuilds do not refocus or scroll again.
            focusId = null
        }
    }

    // ---------------------------------------------------------------------
    // Confirm / scroll-to-top visibility
    // ---------------------------------------------------------------------

    /**
     * Shows the confirm row when something is edited and adjusts the
     * scroll view padding and the bottom spacing to match.
     */
    fun refreshConfirmState() {
        val density = resources.displayMetrics.density
        fun dp(v: Int): Int = (v * density).toInt()

        // Shown if edited is set, or if any prefill differs from its stored text.
        val show = edited || hasUnsavedEdits()
        confirmContainer.visibility = if (show) View.VISIBLE else View.GONE

        // The confirm row replaces the bottom padding while it is visible.
        scrollView.setPadding(dp(20), 0, dp(20), if (show) 0 else dp(48))

        // 80dp while the confirm row is visible, otherwise 0.
        bottomSpacing = if (show) dp(80) else 0
        scrollView.requestLayout()
        // Re-evaluated with the current offset, because edits hide the button regardless of scroll
        // position.
        updateScrollToTopVisibility(scrollView.scrollY)
    }

    /** Scroll-to-top button: visible when scrolled more than 20dp and nothing is edited. */
    fun updateScrollToTopVisibility(scrollY: Int) {
        val density = resources.displayMetrics.density
        // At density 3 the threshold is 60px, so scrollY 61 shows the button and 60 does not.
        val show = !edited && !hasUnsavedEdits() && scrollY > 20f * density
        val target = if (show) View.VISIBLE else View.GONE
        // Assigns only on change, so repeated scroll events do not set the same visibility again.
        if (scrollToTopButton.visibility != target) {
            scrollToTopButton.visibility = target
        }
    }

    companion object {
        private const val TAG = "RecordingMarkerSheet"
        /**
         * Argument keys. ARG_FOCUS_ID selects the marker to focus. ARG_PREFILL_TEXT is used only
         * when non-empty and a focus id is present.
         */
        private const val ARG_FOCUS_ID = "focus_id"
        private const val ARG_PREFILL_TEXT = "prefill_text"
    }
}
