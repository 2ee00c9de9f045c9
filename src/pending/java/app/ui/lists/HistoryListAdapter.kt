/*
 * Feeds a RecyclerView with history entries placed between an optional top header row and an
 * optional footer row, and maps adapter positions onto the backing list by subtracting
 * headerCount. getItemViewType picks one of four row kinds, onCreateViewHolder inflates the
 * matching layout and builds a binding from its required child views, and onBindViewHolder fills
 * that binding from the entry at the mapped index. Record rows take one of three looks: failed,
 * retrying placeholder, or normal. Each record holder keeps its own spinner and pulse animators,
 * which binding and onViewRecycled start and stop so a reused holder does not carry over
 * animation. headerCount, hasFooter and anchorPosition are read on every count and type query, so
 * they must be set before the list is shown or notified of changes.
 */
package app.ui.lists

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.bridge.core.ModeTouchListener
import app.bridge.core.TaskRunnable
import bindings.DateHeaderBinding
import bindings.HistoryEntryBinding
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.MultiActionClickListener2
import com.velriria.funaudio.cosyvoice.ui.adapters.HistoryAdapter.PositionInGroup
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryHeaderCallback
import highlight.HighlightText
import requests.BridgeRequest

/**
 * Lists history entries after an optional top header row and before an optional footer row.
 * Adapter position p maps to items[p - headerCount].
 */
class HistoryListAdapter(
    val items: ArrayList<HistoryEntry>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Expected to be 0 or 1: only position 0 is ever treated as the header, so a larger value
     * would shift the mapping without drawing extra headers.
     */
    var headerCount: Int = 0
    /**
     * When true, getItemCount reports one extra row after the last entry, which is typed 3 and
     * inflated from anchorPosition.
     */
    var hasFooter: Boolean = false
    /**
     * Receives the top header view once, right after onCreateViewHolder inflates it; when null,
     * that call is skipped.
     */
    var headerBinder: HistoryHeaderCallback? = null
    /**
     * Receives the same header view on every bind, so updates that must happen on each bind belong
     * here rather than in headerBinder; when null, the bind does nothing.
     */
    var headerRebinder: HistoryHeaderCallback? = null
    /**
     * Used as the layout resource id inflated for the footer row, not as a list position.
     */
    var anchorPosition: Int = 0
    var actionListener: BridgeRequest? = null
    /**
     * Passed to HighlightText.highlight with each record's text. As a val it stays the same for
     * the adapter's whole life.
     */
    val separator: String = ""
    /**
     * Read through each holder's adapter at bind time. When false, the divider group is hidden and
     * the search for group bounds is skipped, so a change only shows on rows bound afterwards.
     */
    var groupingEnabled: Boolean = false
    /**
     * A val, so every record row gets the same menu button visibility.
     */
    val showMenuButton: Boolean = true

    /**
     * Rows run in a fixed order of header, entries, then footer; getItemViewType and
     * onBindViewHolder rely on that same order.
     */
    override fun getItemCount(): Int {
        // Example: 10 items, one header and a footer give 12 rows.
        return items.size + headerCount + (if (hasFooter) 1 else 0)
    }

    /**
     * View types: 0 date header, 1 record, 2 top header, 3 footer.
     */
    override fun getItemViewType(position: Int): Int {
        // Checked first, so when there is a header, position 0 never reaches the items lookup
        // below.
        if (headerCount > 0 && position == 0) {
            return 2
        }
        // The footer is matched at the last position, after every entry.
        if (hasFooter && position == headerCount + items.size) {
            return 3
        }

        // Any position left is an entry, and subtracting headerCount gives its list index: with
        // one header, position 3 reads items[2]. The when has no else branch, so it compiles only
        // because HeaderItem and DictationRecord cover every HistoryEntry subtype.
        return when (items[position - headerCount]) {
            is HeaderItem -> 0
            is DictationRecord -> 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header and footer rows are handled by type first and return early, so the items lookup
        // below is never reached for them.
        val headerRebinder1 = holder.itemView

        // The top header is not backed by an entry, so only its view is handed to the callback and
        // items is not read.
        if (holder is HeaderViewHolder) {
            headerRebinder?.onHeaderBound(headerRebinder1)
            return
        }

        if (holder is LoadingViewHolder) {
            // Footer work is posted so it runs after the current layout pass instead of during
            // binding.
            headerRebinder1.post(TaskRunnable(17, holder, this))
            return
        }

        // Uses the same index mapping as getItemViewType, so the holder's type matches this
        // entry's type and the casts below hold.
        val item = items[position - headerCount]
        when (item) {
            is HeaderItem -> {
                // The cast holds because type 0 made onCreateViewHolder build a
                // DateHeaderViewHolder for this position.
                val headerCallback = holder as DateHeaderViewHolder
                headerCallback.binding.titleText.text = item.title
                // A collapsed group shows the down chevron and an expanded one shows the up arrow,
                // so the icon follows the item's collapsed flag on every bind.
                val arrowRes = if (item.collapsed) R.drawable.cosy_chevron_down else R.drawable.cosy_date_arrow_up
                headerCallback.binding.arrowIcon.setImageResource(arrowRes)
                // GONE removes the spacing from layout, so headers without it sit flush against
                // the row above.
                headerCallback.binding.spacingView.visibility = if (item.showSpacing) View.VISIBLE else View.GONE
                // A new listener is built on every bind from the holder's owner and this item, so
                // a reused holder acts on the header it currently shows.
                headerCallback.binding.toggleGroup.setOnClickListener(
                    MultiActionClickListener2(9, headerCallback.owner, item)
                )
            }

            is DictationRecord -> {
                // The cast holds because type 1 falls to the else branch of onCreateViewHolder,
                // which builds a HistoryEntryViewHolder.
                val headerCallback = holder as HistoryEntryViewHolder
                val itemBinding = headerCallback.binding
                // Grouping, separator, menu and items settings are read below through this
                // holder's adapter reference rather than through this.
                val adapter = headerCallback.adapter
                val context = itemBinding.root.context
                // Index of this entry in items, computed from the holder's own position the same
                // way as for position.
                val positionInGroup = headerCallback.bindingAdapterPosition - adapter.headerCount

                // The whole divider group follows groupingEnabled. When it is off, the top and
                // bottom divider settings below are skipped, but the hidden group keeps them out
                // of view.
                itemBinding.dividerGroup.visibility =
                    if (adapter.groupingEnabled) View.VISIBLE else View.GONE

                // Dividers depend on where the entry sits inside its date group, so the
                // neighbouring headers are searched for in both directions.
                if (adapter.groupingEnabled) {
                    // Find the bounds of the date group that contains this entry
                    var groupStart = positionInGroup - 1
                    // Stops on the nearest header above, or at -1 when there is none; the group
                    // then starts at index 0.
                    while (groupStart >= 0) {
                        if (adapter.items[groupStart] is HeaderItem) {
                            break
                        }
                        groupStart--
                    }

                    var groupEnd = positionInGroup + 1
                    // Stops on the nearest header below, or at items.size; the group then runs to
                    // the last entry.
                    while (groupEnd < adapter.items.size) {
                        if (adapter.items[groupEnd] is HeaderItem) {
                            break
                        }
                        groupEnd++
                    }

                    // Counts entries strictly between the two bounds. Example: headers at 2 and 6
                    // give entries 3, 4 and 5, so the size is 3; at index 3 the entry is FIRST, at
                    // 5 LAST, at 4 MIDDLE.
                    val groupSize = ((groupEnd - 1) - (groupStart + 1)) + 1
                    val position = when {
                        // An empty or one-entry group is SINGLE, which hides both dividers.
                        groupSize <= 0 -> PositionInGroup.SINGLE
                        groupSize == 1 -> PositionInGroup.SINGLE
                        // Once groupSize is at least 2, the entry just after the upper bound is
                        // FIRST and the one just before the lower bound is LAST. Example: headers
                        // at 2 and 5 leave entries 3 and 4, so 3 is FIRST and 4 is LAST, with no
                        // MIDDLE.
                        positionInGroup == groupStart + 1 -> PositionInGroup.FIRST
                        positionInGroup == groupEnd - 1 -> PositionInGroup.LAST
                        else -> PositionInGroup.MIDDLE
                    }

                    // Bottom divider is INVISIBLE rather than GONE so its space is kept and row
                    // heights stay even.
                    itemBinding.bottomDivider.visibility =
                        if (position == PositionInGroup.MIDDLE || position == PositionInGroup.LAST) {
                            View.VISIBLE
                        } else {
                            View.INVISIBLE
                        }

                    // Top divider uses GONE, so a first or single row takes no space for it.
                    itemBinding.topDivider.visibility =
                        if (position == PositionInGroup.MIDDLE || position == PositionInGroup.FIRST) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                }

                // The shown text comes from displayContent(context), while the colour check in the
                // normal branch further down tests item.content directly.
                val content = item.displayContent(context)
                val highlighted = HighlightText.highlight(context, content, adapter.separator)
                itemBinding.contentText.text = highlighted

                val timeText = item.time
                itemBinding.timeText.text = timeText
                // The time view is hidden when empty; the branches below may override this.
                itemBinding.timeText.visibility = if (timeText.isEmpty()) View.GONE else View.VISIBLE

                // The menu listener is still attached when the button is hidden; it simply cannot
                // be tapped.
                itemBinding.menuButton.visibility = if (adapter.showMenuButton) View.VISIBLE else View.GONE
                // Listeners are replaced on every bind because holders are reused for different
                // entries.
                itemBinding.menuButton.setOnClickListener(
                    HistoryItemClickListener(adapter, item, headerCallback, 0)
                )

                val resultStatus = item.resultStatus
                // Any non-zero status is a failure: -2 is shown as a duplicate error, every other
                // value as a network error.
                val isFailure = resultStatus != 0
                // Scales the dp paddings in every branch below to pixels for this screen.
                val density = context.resources.displayMetrics.density

                // Three looks follow: failed (any non-zero status), retrying placeholder, and
                // normal. Each branch sets background, padding and visibility itself because the
                // holder may last have shown an entry with a different look.
                if (isFailure) {
                    itemBinding.rowContainer.setBackgroundResource(R.drawable.cosy_history_item_bg)
                    // Padding is given in dp and converted to pixels: 12dp at density 3.0 is 36px.
                    val padding = (12.0f * density).toInt()
                    itemBinding.rowContainer.setPadding(padding, padding, padding, padding)
                    // The content group and leading frame are hidden and the processing group is
                    // shown in their place, so a failed row shows a title and error text instead
                    // of the entry's content.
                    itemBinding.contentGroup.visibility = View.GONE
                    itemBinding.leadingFrame.visibility = View.GONE
                    itemBinding.processingGroup.visibility = View.VISIBLE
                    itemBinding.titleText.text = context.getString(R.string.cosy_history_item_failed)
                    // Example: status -2 gives the duplicate message, while 1 or -1 both give the
                    // network message.
                    itemBinding.errorText.text = if (resultStatus == -2) {
                        context.getString(R.string.cosy_history_item_error_duplicate)
                    } else {
                        context.getString(R.string.cosy_history_item_error_network)
                    }

                    if (item.isRetrying) {
                        // The spinner is started only when none is running, so rebinding a
                        // retrying row does not stack animators.
                        if (headerCallback.spinnerAnimator == null) {
                            // Rotates the spinner icon a full turn, 0 to 360 degrees, once per
                            // second.
                            val animator = ObjectAnimator.ofFloat(itemBinding.spinnerIcon, "rotation", 0.0f, 360.0f)
                            animator.duration = 1000L
                            // -1 repeats the animation until it is stopped.
                            animator.repeatCount = -1
                            // Linear timing keeps the speed constant, so each turn runs into the
                            // next without easing at the joins.
                            animator.interpolator = LinearInterpolator()
                            animator.start()
                            // Stored on the holder so the null check above and stopSpinner can
                            // find it on later binds.
                            headerCallback.spinnerAnimator = animator
                        }
                    } else {
                        // A failed row that is no longer retrying stops any spinner left from an
                        // earlier bind of this holder.
                        headerCallback.stopSpinner()
                    }

                    // A fresh listener for the spinner icon carries the current item, so a tap
                    // acts on the entry shown now.
                    itemBinding.spinnerIcon.setOnClickListener(
                        HistoryItemClickListener(item, adapter, headerCallback, 1)
                    )
                    // Failed rows never pulse, so any pulse left over from a reused holder is
                    // stopped.
                    headerCallback.stopPulse()
                } else {
                    // A successful entry that is still retrying shows a placeholder: the text is
                    // kept in layout but invisible, and a pulsing icon stands in for it.
                    if (item.isRetrying) {
                        itemBinding.rowContainer.setBackgroundResource(R.drawable.cosy_history_item_bg)
                        // Non-failed rows use 16dp padding, compared with 12dp on failed rows: at
                        // density 2.0 this is 32px against 24px.
                        val padding = (16.0f * density).toInt()
                        itemBinding.rowContainer.setPadding(padding, padding, padding, padding)
                        itemBinding.contentGroup.visibility = View.VISIBLE
                        itemBinding.processingGroup.visibility = View.GONE
                        // The spinner belongs only to the failed look, so one left running by a
                        // previous failed entry is stopped here.
                        headerCallback.stopSpinner()
                        itemBinding.leadingFrame.visibility = View.VISIBLE
                        itemBinding.retryButton.visibility = View.GONE
                        itemBinding.progressBar.visibility = View.GONE
                        itemBinding.pulseIcon.visibility = View.VISIBLE
                        itemBinding.contentText.visibility = View.INVISIBLE
                        // Forced visible even when the time is empty, replacing the GONE set
                        // earlier for an empty time.
                        itemBinding.timeText.visibility = View.VISIBLE
                        // The old pulse is stopped before a new one is started so a reused holder
                        // never runs two.
                        headerCallback.stopPulse()

                        val pulseAnimator = ObjectAnimator.ofFloat(itemBinding.pulseIcon, "alpha", 0.2f, 0.6f)
                        // Alpha cycles between 0.2 and 0.6, each way over 1.2s, reversing until
                        // stopped.
                        pulseAnimator.duration = 1200L
                        pulseAnimator.repeatCount = -1
                        pulseAnimator.repeatMode = ValueAnimator.REVERSE
                        pulseAnimator.interpolator = AccelerateDecelerateInterpolator()
                        pulseAnimator.start()
                        // Kept on the holder so stopPulse, called from later binds and from
                        // onViewRecycled, can stop it.
                        headerCallback.pulseAnimator = pulseAnimator
                    } else {
                        // Normal look: content is shown, and the processing group, retry button,
                        // progress bar and pulse icon are all hidden.
                        itemBinding.rowContainer.setBackgroundResource(R.drawable.cosy_history_item_bg)
                        val padding = (16.0f * density).toInt()
                        itemBinding.rowContainer.setPadding(padding, padding, padding, padding)
                        itemBinding.contentGroup.visibility = View.VISIBLE
                        itemBinding.processingGroup.visibility = View.GONE
                        headerCallback.stopSpinner()
                        itemBinding.leadingFrame.visibility = View.VISIBLE
                        itemBinding.retryButton.visibility = View.GONE
                        itemBinding.progressBar.visibility = View.GONE
                        itemBinding.pulseIcon.visibility = View.GONE
                        itemBinding.contentText.visibility = View.VISIBLE

                        // Time is shown again only when there is text, keeping the earlier GONE
                        // for empty time.
                        if (timeText.isNotEmpty()) {
                            itemBinding.timeText.visibility = View.VISIBLE
                        }

                        // Blank content, meaning empty or only whitespace such as "  ", uses the
                        // secondary colour; any other text uses the primary colour.
                        itemBinding.contentText.setTextColor(
                            context.getColor(
                                if (item.content.isBlank()) {
                                    R.color.cosy_text_secondary
                                } else {
                                    R.color.cosy_text_primary
                                }
                            )
                        )
                        // A holder that last showed a retrying entry would otherwise keep pulsing
                        // an icon that is now hidden.
                        headerCallback.stopPulse()
                    }
                }

                // Set for every record type, even where the retry button is hidden.
                itemBinding.retryButton.setOnClickListener(
                    HistoryItemClickListener(item, adapter, headerCallback, 2)
                )

                // Mock entries get no tap or touch handling; the explicit nulls clear handlers
                // left by an earlier entry bound to this holder.
                if (item.isMock) {
                    // The row is made unclickable as well as losing its listeners, so taps on it
                    // give no pressed feedback or action.
                    itemBinding.rowContainer.isClickable = false
                    itemBinding.rowContainer.setOnClickListener(null)
                    itemBinding.rowContainer.setOnTouchListener(null)
                    // Returning here skips only the row listeners; the menu, spinner and retry
                    // listeners set above stay attached.
                    return
                }

                // Set back to true because a mock entry bound earlier to this holder may have set
                // it false.
                itemBinding.rowContainer.isClickable = true
                itemBinding.rowContainer.setOnClickListener(
                    HistoryItemClickListener(adapter, item, headerCallback, 3)
                )
                // Touch handling is in addition to the click listener above.
                itemBinding.rowContainer.setOnTouchListener(ModeTouchListener(2, headerCallback))
            }
        }
    }

    /**
     * Builds a holder for each view type. Type 1 falls to the else branch, so any value other than
     * 0, 2 and 3 also gets a record row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            0 -> {
                // Inflated with the parent only for layout parameters; the RecyclerView attaches
                // the view itself.
                val view = inflater.inflate(R.layout.cosy_item_history_date_header, parent, false)
                // Every required view is looked up by id; a missing one fails at once with its
                // resource name.
                val spacingView = ViewBindings.findChildViewById<View>(view, R.id.date_header_spacing)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.date_header_spacing)
                        )
                    )
                val container = ViewBindings.findChildViewById<LinearLayout>(view, R.id.date_header_toggle_group)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.date_header_toggle_group)
                        )
                    )
                val arrowIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.date_header_arrow_icon)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.date_header_arrow_icon)
                        )
                    )
                val titleText = ViewBindings.findChildViewById<TextView>(view, R.id.date_header_title_text)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.date_header_title_text)
                        )
                    )
                // The inflated date header root must be a LinearLayout or the cast fails.
                val containerView = view as LinearLayout
                // The binding wraps the root and the four child views that onBindViewHolder sets
                // for a date header.
                DateHeaderViewHolder(this, DateHeaderBinding(containerView, spacingView, container, arrowIcon, titleText))
            }

            2 -> {
                // The header layout is fixed, unlike the footer, whose layout is chosen by
                // anchorPosition.
                val view = inflater.inflate(R.layout.cosy_item_history_header, parent, false)
                // Called at creation; onBindViewHolder calls headerRebinder on each bind of the
                // same view.
                headerBinder?.onHeaderBound(view)
                // The header holder keeps no binding; the callbacks receive the raw view instead.
                HeaderViewHolder(view)
            }

            3 -> {
                // The footer inflates whatever layout id anchorPosition holds, so it must be a
                // valid layout before a footer row is shown.
                val view = inflater.inflate(anchorPosition, parent, false)
                // This holder only gets work posted to it through TaskRunnable in
                // onBindViewHolder.
                LoadingViewHolder(view)
            }

            else -> {
                // Eighteen child views are required here. Sixteen go into the binding with the
                // root, and all lookups run before the root cast, so a missing child is reported
                // before a wrong root type.
                val view = inflater.inflate(R.layout.cosy_item_history, parent, false)
                val leadingFrame = ViewBindings.findChildViewById<FrameLayout>(view, R.id.history_leading_frame)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_leading_frame)
                        )
                    )
                val menuButton = ViewBindings.findChildViewById<ImageView>(view, R.id.history_menu_button)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_menu_button)
                        )
                    )
                val retryButton = ViewBindings.findChildViewById<TextView>(view, R.id.history_retry_button)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_retry_button)
                        )
                    )
                val spinnerIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.history_spinner)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_spinner)
                        )
                    )
                val rowContainer = ViewBindings.findChildViewById<FrameLayout>(view, R.id.history_row_container)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_row_container)
                        )
                    )
                val processingGroup = ViewBindings.findChildViewById<LinearLayout>(view, R.id.history_processing_group)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_processing_group)
                        )
                    )
                // These two are checked for presence only and not stored in the binding.
                ViewBindings.findChildViewById<ImageView>(view, R.id.history_process_icon)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_process_icon)
                        )
                    )
                val progressBar = ViewBindings.findChildViewById<ProgressBar>(view, R.id.history_progress_bar)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_progress_bar)
                        )
                    )
                val pulseIcon = ViewBindings.findChildViewById<View>(view, R.id.history_pulse_icon)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_pulse_icon)
                        )
                    )
                val topDivider = ViewBindings.findChildViewById<View>(view, R.id.history_top_divider)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_top_divider)
                        )
                    )
                val dividerGroup = ViewBindings.findChildViewById<LinearLayout>(view, R.id.history_divider_group)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_divider_group)
                        )
                    )
                ViewBindings.findChildViewById<View>(view, R.id.history_edge_divider)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_edge_divider)
                        )
                    )
                val bottomDivider = ViewBindings.findChildViewById<View>(view, R.id.history_bottom_divider)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_bottom_divider)
                        )
                    )
                val contentGroup = ViewBindings.findChildViewById<LinearLayout>(view, R.id.history_content_group)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_content_group)
                        )
                    )
                val titleText = ViewBindings.findChildViewById<TextView>(view, R.id.history_process_title)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_process_title)
                        )
                    )
                val timeText = ViewBindings.findChildViewById<TextView>(view, R.id.history_time_text)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_time_text)
                        )
                    )
                val contentText = ViewBindings.findChildViewById<TextView>(view, R.id.history_content_text)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_content_text)
                        )
                    )
                val errorText = ViewBindings.findChildViewById<TextView>(view, R.id.history_error_text)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            view.resources.getResourceName(R.id.history_error_text)
                        )
                    )
                // The record root must be a LinearLayout, as with the date header, or this cast
                // throws.
                val root = view as LinearLayout
                // Arguments are matched by position, and many share a type such as View or
                // TextView, so a swapped pair would still compile but bind the wrong views.
                val binding = HistoryEntryBinding(
                    root,
                    leadingFrame,
                    menuButton,
                    retryButton,
                    spinnerIcon,
                    rowContainer,
                    processingGroup,
                    progressBar,
                    pulseIcon,
                    topDivider,
                    dividerGroup,
                    bottomDivider,
                    contentGroup,
                    titleText,
                    timeText,
                    contentText,
                    errorText
                )
                HistoryEntryViewHolder(this, binding)
            }
        }
    }

    /**
     * Only the pulse is stopped when a row is recycled; a running spinner is stopped when the
     * holder is next bound.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Only record holders own animators; header, date header and footer holders need no
        // cleanup.
        if (holder is HistoryEntryViewHolder) {
            // Stops the pulse as soon as the row leaves the screen, so it does not keep animating
            // while the holder waits in the pool.
            holder.stopPulse()
        }
    }
}
