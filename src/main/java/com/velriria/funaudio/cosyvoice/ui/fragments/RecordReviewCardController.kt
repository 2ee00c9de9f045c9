/*
 * Keeps a set of review cards inside HistoryFragment in one shared state and redraws every
 * registered card whenever that state changes. bindLatestCard picks the day to show: the selected
 * date, then today, then the last seven days, falling back to a promo card. bindDataCard and
 * bindPromoCard store that choice in currentReview, pendingDate and promoReady and push it to
 * every card. A card inflated later copies the stored state, so cards may register at any time.
 * The generating state hides both other panes and runs a sliding indicator whose per-card
 * AnimationHolder is cancelled on release, on unregister or when the indicator detaches.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.profileinstaller.a_2

import androidx.viewbinding.ViewBindings
import cards.CardBinding
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.ReviewCard
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.RecordReviewModuleManager.CardState
import androidx.core.widget.TextViewCompat
import frames.FrameBinding
import history.HistoryDetailBinding
import app.tasks.DispatchTask

import java.util.Locale

class RecordReviewCardController(
    val fragment: HistoryFragment,
    val headerBinding: View.OnClickListener,
    val footerBinding: View.OnClickListener
) {
    /**
     * Starts locked until a bind call runs; only updateCardState changes it.
     */
    var cardState: CardState = CardState.PROMO_LOCKED
    /**
     * Day key of the card being shown, not necessarily the current day: bindDataCard and
     * bindPromoCard overwrite it with the bound date.
     */
    var todayDate: String = DateKeyUtils.todayKey()
    /**
     * Non-null only while a data card is bound; bindPromoCard clears it, and inflateCardView uses
     * it to choose between populateCard and the promo pane.
     */
    var currentReview: ReviewCard? = null
    /**
     * Date of the bound promo card, null while a data card is shown; inflateCardView falls back to
     * todayDate when it is null.
     */
    var pendingDate: String? = null
    /**
     * Eligibility from the last bindPromoCard, reused so a card inflated later shows the same
     * ready or locked promo.
     */
    var promoReady: Boolean = false
    /**
     * Main-thread handler that the generation timeout callback is posted to and removed from.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every registered card; each bind method iterates this list so all cards show the same
     * content.
     */
    val cardViews = ArrayList<CardBinding>()
    /**
     * Holds at most one AnimationHolder per card, created lazily by showGeneratingState and
     * removed on release or unregister.
     */
    val cardAnimators = LinkedHashMap<CardBinding, AnimationHolder>()
    /**
     * When set, bindLatestCard shows only this day and skips the today and seven-day lookups.
     */
    var selectedDate: String? = null

    /**
     * Pending timeout callback on mainHandler, or null; resetTransientState removes and clears it.
     */
    var generateTimeout: a_2? = null

    /**
     * Incremented by resetTransientState, so a result tagged with an older id no longer matches
     * the current request.
     */
    @JvmField
    var generateRequestId: Int = 0

    /**
     * Inflates a card from R.layout.view_record_review_card, binds its views and registers it.
     */
    fun inflateCardView(layout: FrameLayout): CardBinding {
        // Throws with the resource name of a missing id, so a layout that lacks a required view
        // fails at inflation rather than later.
        fun missingView(parent: View, id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + parent.resources.getResourceName(id))

        // Inflated without attaching, so the root is added to the layout only after every lookup
        // below has succeeded.
        val view = LayoutInflater.from(layout.context).inflate(R.layout.view_record_review_card, layout, false)
        val headerIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.rr_card_header_icon)
            ?: missingView(view, R.id.rr_card_header_icon)
        val headerLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.rr_card_data_content)
            ?: missingView(view, R.id.rr_card_data_content)
        val root = view as FrameLayout
        val contentLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.rr_card_body)
            ?: missingView(view, R.id.rr_card_body)
        val headerText = ViewBindings.findChildViewById<TextView>(view, R.id.rr_card_date_title)
            ?: missingView(view, R.id.rr_card_date_title)
        val divider: View = ViewBindings.findChildViewById<View>(view, R.id.rr_card_data_divider)
            ?: missingView(view, R.id.rr_card_data_divider)
        val listLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.rr_card_key_points)
            ?: missingView(view, R.id.rr_card_key_points)
        val promoRoot: View = ViewBindings.findChildViewById<View>(view, R.id.rr_card_promo)
            ?: missingView(view, R.id.rr_card_promo)
        // Looked up under promoRoot, so these ids must live inside the promo sub-layout.
        val promoButton = ViewBindings.findChildViewById<LinearLayout>(promoRoot, R.id.rr_card_promo_action)
            ?: missingView(promoRoot, R.id.rr_card_promo_action)
        val promoImage = ViewBindings.findChildViewById<ImageView>(promoRoot, R.id.rr_card_promo_image)
            ?: missingView(promoRoot, R.id.rr_card_promo_image)
        val promoSubtitle = ViewBindings.findChildViewById<TextView>(promoRoot, R.id.rr_card_promo_subtitle)
            ?: missingView(promoRoot, R.id.rr_card_promo_subtitle)
        val promoTitle = ViewBindings.findChildViewById<TextView>(promoRoot, R.id.rr_card_promo_title)
            ?: missingView(promoRoot, R.id.rr_card_promo_title)
        val promoBinding = HistoryDetailBinding(
            promoRoot as ConstraintLayout,
            promoButton,
            promoImage,
            promoSubtitle,
            promoTitle
        )
        val countText = ViewBindings.findChildViewById<TextView>(view, R.id.rr_card_record_count)
            ?: missingView(view, R.id.rr_card_record_count)
        val generatingRoot: View = ViewBindings.findChildViewById<View>(view, R.id.rr_card_generating)
            ?: missingView(view, R.id.rr_card_generating)
        val generatingIndicator: View = ViewBindings.findChildViewById<View>(generatingRoot, R.id.rr_card_generating_indicator)
            ?: missingView(generatingRoot, R.id.rr_card_generating_indicator)
        val generatingBinding = FrameBinding(generatingIndicator, generatingRoot as FrameLayout)
        val tagsLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.rr_card_tags)
            ?: missingView(view, R.id.rr_card_tags)
        val titleText = ViewBindings.findChildViewById<TextView>(view, R.id.rr_card_date_subtitle)
            ?: missingView(view, R.id.rr_card_date_subtitle)
        val summaryText = ViewBindings.findChildViewById<TextView>(view, R.id.rr_card_summary_count)
            ?: missingView(view, R.id.rr_card_summary_count)
        val card = CardBinding(
            root,
            headerIcon,
            headerLayout,
            contentLayout,
            headerText,
            divider,
            listLayout,
            promoBinding,
            countText,
            generatingBinding,
            tagsLayout,
            titleText,
            summaryText
        )
        // Attached only after all lookups passed, so a failed lookup leaves the layout unchanged.
        layout.addView(root)
        // Kind 1 is the header icon and kind 0 the promo action button; populateCard sets kind 2
        // on the whole card.
        headerIcon.setOnClickListener(RecordReviewClickListener(this, 1))
        promoButton.setOnClickListener(RecordReviewClickListener(this, 0))
        cardViews.add(card)
        Logger.d("RecordReviewModule", "registerCardView count=" + cardViews.size)
        // A late-registered card copies the current shared state: a bound review is drawn as data
        // unless a generation is running.
        val review = currentReview
        if (review != null && cardState != CardState.GENERATING) {
            populateCard(card, review)
            return card
        }
        // Otherwise show the promo for the pending date, or todayDate when none is pending, and
        // cover it with the generating pane if a generation is running.
        bindPromoContent(card, pendingDate ?: todayDate, promoReady)
        if (cardState == CardState.GENERATING) {
            showGeneratingState(card)
        }
        return card
    }

    /**
     * Only a card that is still registered is touched, so a second unregister of the same card
     * does nothing; its holder's posted task and animator are cancelled.
     */
    fun unregisterCardView(cardBinding: CardBinding) {
        if (cardViews.remove(cardBinding)) {
            cardAnimators.remove(cardBinding)?.let { holder ->
                cancelCardAnimation(holder)
            }
            Logger.d("RecordReviewModule", "unregisterCardView count=" + cardViews.size)
        }
    }

    /**
     * Multiplies by screen density and truncates toward zero; e.g. 56 at density 2.75 gives 154,
     * and 6 at 2.75 gives 16 from 16.5.
     */
    fun dpToPx(px: Int): Int {
        return (px * fragment.resources.displayMetrics.density).toInt()
    }

    /**
     * Always stores the new state; the log line appears only on a real change, so rebinding the
     * same state writes nothing.
     */
    fun updateCardState(
        newState: CardState,
        reason: String
    ) {
        val previousState = this.cardState
        this.cardState = newState
        if (newState != previousState) {
            Logger.i("RecordReviewModule", "card state from=$previousState to=$newState reason=$reason")
        }
    }

    /**
     * Sets background and height for a state: both promo states use the promo background and hide
     * the data-only view, and only DATA gets a fixed height while all other states wrap content.
     */
    fun bindCardState(
        card: CardBinding,
        state: CardState,
        cardCount: Int
    ) {
        val isPromo = state == CardState.PROMO_READY || state == CardState.PROMO_LOCKED
        card.cardBody.setBackgroundResource(if (isPromo) R.drawable.bg_rr_card_promo else R.drawable.bg_rr_card_data)
        card.dataOnlyView.visibility = if (isPromo) 8 else View.VISIBLE
        // A card without layout params keeps its height, though the background and visibility
        // above are already applied.
        val layoutParams = card.root.layoutParams ?: return
        // With fewer than three key points the fixed height shrinks by 56dp per missing item; e.g.
        // cardCount 1 subtracts 2 × dpToPx(56) and cardCount 0 subtracts three of them.
        val targetHeight = if (state == CardState.DATA) {
            if (cardCount >= 3) {
                fragment.resources.getDimensionPixelSize(R.dimen.rr_card_data_height)
            } else {
                fragment.resources.getDimensionPixelSize(R.dimen.rr_card_data_height) - (3 - cardCount) * dpToPx(56)
            }
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Layout params are reassigned only when the height differs, which avoids a needless
        // relayout.
        if (layoutParams.height != targetHeight) {
            layoutParams.height = targetHeight
            card.root.layoutParams = layoutParams
        }
    }

    /**
     * Returns early when the fragment is not added, since the bind paths read fragment.resources.
     */
    fun bindLatestCard(reason: String) {
        if (!fragment.isAdded) return
        val today = DateKeyUtils.todayKey()
        val sel = selectedDate
        // A selected date is final: with no status-0 card for that day, that day's promo is shown
        // instead of searching other days.
        if (sel != null) {
            val cards = DailyReviewApi.queryCards(sel, sel)
            // Only cards with status 0 qualify, and the first match in the returned list wins.
            val card = cards.firstOrNull { it.status == 0 }
            if (card != null) {
                bindDataCard(card, reason)
            } else {
                bindPromoCard(sel, reason)
            }
            return
        }
        val todayCard = DailyReviewApi.queryCards(today, today)
            .firstOrNull { it.status == 0 }
        if (todayCard != null) {
            bindDataCard(todayCard, reason)
            return
        }
        // addDays(-6, today) spans seven days including today; the first status-0 card in
        // queryCards' list is bound, so which day wins depends on that list's order.
        val windowStart = DateKeyUtils.addDays(-6, today)
        val latestCard = DailyReviewApi.queryCards(windowStart, today)
            .firstOrNull { it.status == 0 }
        if (latestCard != null) {
            bindDataCard(latestCard, reason)
            return
        }
        // No qualifying card in the window, so today's promo is shown.
        bindPromoCard(today, reason)
    }

    /**
     * An unparseable date falls back to today's promo. On success the normalized key becomes
     * todayDate and pendingDate is cleared, so cards inflated later render this review.
     */
    fun bindDataCard(review: ReviewCard, reason: String) {
        val normalizedDate = DateKeyUtils.normalizeDayKey(review.date)
        if (normalizedDate == null) {
            Logger.e("RecordReviewModule", "bindDataCard invalid date=" + review.date + ", degrade to promo")
            bindPromoCard(DateKeyUtils.todayKey(), reason)
        } else {
            todayDate = normalizedDate
            currentReview = review
            pendingDate = null
            cardViews.forEach { populateCard(it, review) }
            updateCardState(CardState.DATA, reason)
        }
    }

    /**
     * Hides the generating pane and drops the card's holder after cancelling it, so the next
     * showGeneratingState builds a fresh holder.
     */
    fun releaseCardAnimation(card: CardBinding) {
        ((card.generatingState.root as FrameLayout)).visibility = View.GONE
        cardAnimators.remove(card)?.let { holder ->
            cancelCardAnimation(holder)
        }
    }

    /**
     * Clears the review, stores the date as pending and caches eligibility from DailyReviewApi, so
     * cards inflated later match the ones drawn here.
     */
    fun bindPromoCard(
        date: String,
        reason: String
    ) {
        todayDate = date
        currentReview = null
        pendingDate = date
        val eligible = DailyReviewApi.isEligibleForReview(date)
        promoReady = eligible
        cardViews.forEach { card ->
            bindPromoContent(card, date, eligible)
        }
        updateCardState(if (eligible) CardState.PROMO_READY else CardState.PROMO_LOCKED, reason)
    }

    /**
     * Draws the promo pane on one card: image by saved language, title and subtitle by
     * eligibility, action button only when eligible.
     */
    fun bindPromoContent(
        card: CardBinding,
        date: String,
        eligible: Boolean
    ) {
        val context = card.root.context
        // Stops any generating animation first and hides its pane, so it does not cover the promo.
        this.releaseCardAnimation(card)

        bindDateTitle(card, date)
        val state1Binding = card.promoState
        val lang = LocaleManager.getSavedLanguage(context)
        // zh_CN and zh_TW share one image, ja has its own, and any other or unset language gets
        // the English one.
        val imageRes = when (lang) {
            "zh_CN", "zh_TW" -> R.drawable.rr_card_promo_image_zh
            "ja" -> R.drawable.rr_card_promo_image_ja
            else -> R.drawable.rr_card_promo_image_en
        }
        (state1Binding.image as ImageView).setImageResource(imageRes)
        val titleText = context.getString(if (eligible) R.string.rr_card_promo_ready_title else R.string.rr_card_promo_locked_title)
        val titleView = state1Binding.title as TextView
        titleView.text = titleText
        val subtitleText = context.getString(if (eligible) R.string.rr_card_promo_ready_subtitle else R.string.rr_card_promo_locked_subtitle)
        val subtitleView = state1Binding.subtitle as TextView
        subtitleView.text = subtitleText
        // Applied after the text is set, because the padding is computed from the view's current
        // font metrics.
        applyCenteredTextSize(titleView, 24f)
        applyCenteredTextSize(subtitleView, 16f)
        (state1Binding.actionButton as LinearLayout).visibility =
            if (eligible) View.VISIBLE else View.GONE
        (card.dataContent).visibility = View.GONE
        (state1Binding.root as ConstraintLayout).visibility = View.VISIBLE
        // The whole promo card ignores taps; only the action button wired in inflateCardView
        // responds.
        card.root.setOnClickListener(null)
        // Card count 0 has no effect here, because promo states always wrap content.
        bindCardState(card, if (eligible) CardState.PROMO_READY else CardState.PROMO_LOCKED, 0)
    }

    /**
     * 卡片标题行绑定：今天显示“今天”和月日，其他日期显示 yyyy/MM/dd 和星期。
     * 推广卡和数据卡共用。
     */
    fun bindDateTitle(card: CardBinding, date: String) {
        val context = card.root.context
        val today = DateKeyUtils.todayKey()
        // Compares with the current day key, not todayDate, so a card bound to an earlier day
        // shows its full date in a fixed Locale.US pattern.
        card.dateTitle.text = if (date == today) {
            context.getString(R.string.rr_card_today)
        } else {
            DateKeyUtils.formatDayKey(date, "yyyy/MM/dd", Locale.US)
        }
        card.dateSubtitle.text = if (date == today) {
            val locale = fragment.resources.configuration.locales.get(0)
            // The MMMd skeleton lets the platform pick month and day order and punctuation for the
            // UI locale.
            val skeleton = DateFormat.getBestDateTimePattern(locale, "MMMd")
            DateKeyUtils.formatDayKey(date, skeleton, locale)
        } else {
            val locale = fragment.resources.configuration.locales.get(0)
            DateKeyUtils.formatDayKey(date, "EEE", locale)
        }
    }

    /**
     * Fills one card with a review: counts, up to three key points and up to three distinct tags,
     * then switches to the data pane and makes the whole card tappable.
     */
    fun populateCard(card: CardBinding, review: ReviewCard) {
        val context = card.root.context
        this.releaseCardAnimation(card)

        // Falls back to the raw date string when it cannot be normalized.
        bindDateTitle(card, DateKeyUtils.normalizeDayKey(review.date) ?: review.date)
        card.recordCountText.text = review.recordCount.toString()
        card.summaryCountText.text = review.summaryCount.toString()
        val keyPointsContainer = card.keyPointsContainer
        // Cleared first because the same card is repopulated on every bind.
        keyPointsContainer.removeAllViews()
        val inflater = LayoutInflater.from(context)
        // Only the first three items are shown; that count also sets the card height in
        // bindCardState.
        val displayItems = review.items.take(3)
        displayItems.forEachIndexed { index, item ->
            val itemView = inflater.inflate(R.layout.item_record_review_key_point, keyPointsContainer, false)
            itemView.findViewById<ImageView>(R.id.rr_key_point_star)
                .setImageResource(if (item.starred) R.drawable.rr_key_point_starred else R.drawable.rr_key_point_unstarred)
            val contentView = itemView.findViewById<TextView>(R.id.rr_key_point_text).apply {
                text = item.content
            }
            val lineHeight = contentView.resources.getDimensionPixelSize(R.dimen.rr_key_point_line_height)
            TextViewCompat.setLineHeight(contentView, lineHeight)
            val fontMetrics = contentView.paint.fontMetrics
            // Centres one line of glyphs in the fixed line height: e.g. line height 60 px and
            // descent − ascent 44 px give 8 px; a negative result is clamped to 0.
            var topPadding = (lineHeight - (fontMetrics.descent - fontMetrics.ascent)) / 2f
            if (topPadding < 0f) {
                topPadding = 0f
            }
            contentView.setPadding(
                contentView.paddingLeft,
                Math.round(topPadding),
                contentView.paddingRight,
                contentView.paddingBottom
            )
            // Each item after the first gets a 16dp top margin; the first keeps the params from
            // inflation.
            if (index > 0) {
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.topMargin = dpToPx(16)
                keyPointsContainer.addView(itemView, lp)
            } else {
                keyPointsContainer.addView(itemView)
            }
        }
        val tagsContainer = card.tagsContainer
        tagsContainer.removeAllViews()
        // Tags from all items are merged and distinct keeps first-seen order, so the three shown
        // follow item order.
        val allTags = review.items.flatMap { it.tagSub }
        val uniqueTags = allTags.distinct().take(3)
        uniqueTags.forEach { tag ->
            val pill = TextView(context).apply {
                text = "#$tag"
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.rr_card_tag_text))
                setBackgroundResource(R.drawable.bg_rr_tag_pill)
                setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2))
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.marginEnd = dpToPx(6)
            pill.layoutParams = lp
            tagsContainer.addView(pill)
        }
        (card.dataContent).visibility = View.VISIBLE
        (card.promoState.root as ConstraintLayout).visibility = View.GONE
        // Kind 2 makes the whole data card respond to taps.
        card.root.setOnClickListener(RecordReviewClickListener(this, 2))
        bindCardState(card, CardState.DATA, displayItems.size)
    }

    /**
     * Hides data and promo panes, shows the generating pane and restarts the sliding indicator.
     * The holder and its detach listener are created once per card and reused on later calls.
     */
    fun showGeneratingState(card: CardBinding) {
        (card.dataContent).visibility = View.GONE
        (card.promoState.root as ConstraintLayout).visibility = View.GONE
        val stateBinding = card.generatingState
        (stateBinding.root as FrameLayout).visibility = View.VISIBLE
        card.root.setOnClickListener(null)
        bindCardState(card, CardState.GENERATING, 0)
        var holder = cardAnimators[card]
        if (holder == null) {
            val indicator = stateBinding.indicator as View
            indicator.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                // A detached indicator stops sliding; the holder stays for the next showGeneratingState.
                override fun onViewDetachedFromWindow(v: View) {
                    cardAnimators[card]?.let { cancelCardAnimation(it) }
                }
            })
            holder = AnimationHolder(indicator)
            cardAnimators[card] = holder
        }
        // Any earlier run is cancelled before a new task is posted, so repeated calls do not stack
        // animations.
        cancelCardAnimation(holder)
        val indicator = holder.view
        // Stored as the tracker so cancelCardAnimation can remove it if it has not run yet.
        val runnable = DispatchTask(13, indicator, holder, this)
        holder.tracker = runnable
        indicator.post(runnable)
    }

    /** Header arrow: the module view that expands the card is not in the build; only the state is kept. */
    var expanded: Boolean = false

    /**
     * Only flips and logs the flag; nothing on screen changes here.
     */
    fun toggleExpand() {
        expanded = !expanded
        Logger.i("RecordReviewModule", "toggleExpand expanded=$expanded")
    }

    /**
     * Sets collapsed whatever the current value; the reason appears only in the log.
     */
    fun collapseToCollapsedState(reason: String) {
        expanded = false
        Logger.i("RecordReviewModule", "collapse reason=$reason")
    }

    /** Drops a running generation: its watchdog is cancelled and a late result is ignored. */
    fun resetTransientState() {
        generateTimeout?.let { mainHandler.removeCallbacks(it) }
        generateTimeout = null
        // The id changes even when no timeout was pending.
        generateRequestId++
    }

    /** Stops every card's generating animation. */
    fun cleanupUi() {
        // Cards stay registered; only their animations and holders are dropped.
        cardViews.forEach { releaseCardAnimation(it) }
    }

    /** Forgets the registered cards, whose views are being destroyed. */
    fun clearCardViewRefs() {
        // Holders are discarded here without cancelCardAnimation; cleanupUi is the path that
        // cancels them.
        cardViews.clear()
        cardAnimators.clear()
    }

    companion object {
        /**
         * Moves the indicator from −slideWidth to 2 × slideWidth over 1200 ms at constant speed
         * and restarts without end; e.g. slideWidth 100 travels 300 px per cycle. The animator is
         * kept in the holder so cancelCardAnimation can stop it.
         */
        @JvmStatic
        fun startSlideAnimation(w: AnimationHolder, slideWidth: Int) {
            val indicator = w.view
            val animator = ObjectAnimator.ofFloat(
                indicator,
                View.TRANSLATION_X,
                -slideWidth.toFloat(),
                slideWidth.toFloat() * 2
            ).apply {
                duration = 1200L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                interpolator = LinearInterpolator()
            }
            animator.start()
            w.animator = animator
        }

        /**
         * Undoes everything a run may leave behind: the posted task, a layout-change listener, the
         * animator and the translation, which returns to 0. Each field is nulled, so a second call
         * changes nothing.
         */
        @JvmStatic
        fun cancelCardAnimation(w: AnimationHolder) {
            val indicator = w.view
            w.tracker?.let { indicator.removeCallbacks(it) }
            w.tracker = null
            w.state?.let { indicator.removeOnLayoutChangeListener(it) }
            w.state = null
            w.animator?.cancel()
            w.animator = null
            indicator.translationX = 0f
        }

        /**
         * Treats the value as sp, converts it to px and uses it as the line height, then splits
         * the slack over the font's descent − ascent into padding with the odd pixel at the
         * bottom; e.g. 66 px and text height 51 give padding 15: top 7, bottom 8.
         */
        @JvmStatic
        fun applyCenteredTextSize(view: TextView, heightPx: Float) {
            val targetHeight = Math.round(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    heightPx,
                    view.resources.displayMetrics
                )
            )
            TextViewCompat.setLineHeight(view, targetHeight)
            val fontMetrics = view.paint.fontMetricsInt
            val textHeight = fontMetrics.descent - fontMetrics.ascent
            val padding = maxOf(targetHeight - textHeight, 0)
            val top = padding / 2
            val bottom = padding - top
            view.setPadding(view.paddingLeft, top, view.paddingRight, bottom)
        }
    }
}
