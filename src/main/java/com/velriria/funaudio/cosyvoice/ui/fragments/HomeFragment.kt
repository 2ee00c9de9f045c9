/*
 * Drives the home screen: it chooses between an attention card, a review card and an empty state,
 * fills the usage stat cards, and runs a looping banner carousel with dot indicators.
 * refreshDataCards picks the data state and hands it to setDataState, which toggles the layouts
 * and, for the two non-empty states, rebuilds the banners through setupBanners and
 * startAutoScroll. refreshView adds a 500 ms debounce and swaps the stats area by connectivity;
 * stats arrive asynchronously and are rendered on the view's lifecycle scope. onResume and
 * onHiddenChanged decide between the no-network page and a refresh, and the IME settings observer
 * keeps the keyboard tutorial card current. Listeners and observers registered in onViewCreated or
 * onResume are removed in onDestroyView, together with the pending carousel callback, before the
 * binding is set to null.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.velriria.funaudio.cosyvoice.AttentionRow
import com.velriria.funaudio.cosyvoice.CoCreationManager
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ReviewCard
import com.velriria.funaudio.cosyvoice.ReviewItem
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.StatsManager
import com.velriria.funaudio.cosyvoice.selretra.AudioMimeTypes
import com.velriria.funaudio.cosyvoice.selretra.SharedHolder
import com.velriria.funaudio.cosyvoice.selretra.StagedUpload
import com.velriria.funaudio.cosyvoice.globalvoice.SettingsChangeObserver
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.EdgeToEdgeHelper
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.databinding.HomeBinding
import callbacks.ActionCallback
import androidx.activity.result.contract.ActivityResultContracts
import app.support.InputMethodUtils
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The view binding exists only between onCreateView and onDestroyView, so every method that calls
 * requireBinding must run inside that window or it throws.
 */
class HomeFragment : BaseFragment() {
    /** 用户是否从首页发起过键盘启用流程。 */
    var keyboardRequested = false

    /**
     * 监听默认输入法设置变化的 ContentObserver。
     *
     * 保存引用以便在 onDestroyView 中注销。
     */
    var imeObserver: SettingsChangeObserver? = null

    /** 无网络页面是否正在显示。 */
    var noNetworkShown = false

    /** 上次 refreshView 的时间，用于防抖。 */
    @JvmField var lastRefreshTime = 0L

    /**
     * Not read or written by any code in this class.
     */
    var lastScrollX = 0

    /**
     * Registered as a field initializer because fragments must register activity-result launchers
     * before they are created; results go to FragmentResultHandler2 with this fragment.
     */
    val uploadLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FragmentResultHandler2(this))

    /**
     * Added in every onResume and removed only in onDestroyView.
     */
    val coCreationListener = FragmentPostRunnable(this, 0)

    /**
     * Added to DailyReviewApi.listeners in onViewCreated and removed in onDestroyView, both while
     * synchronized on that list.
     */
    val dailyReviewUpdateListener = HomeRefreshAction(this)

    /** Banner 圆点指示器视图。 */
    val dotViews = ArrayList<View>()

    /**
     * Bound to the main looper, so the carousel runnable posted here runs on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /** Banner 自动轮播任务。 */
    val autoScrollRunnable = CarouselAutoScroller(this)

    /**
     * Converts dp arguments to pixels with the display density and rounds each one, then pins the
     * image to the top-end corner. A negative marginEnd is passed through as is and pushes the
     * image past the end edge. The view's parent must use FrameLayout.LayoutParams, or the cast
     * throws.
     */
    fun positionBannerImage(view: ImageView, width: Float, height: Float, topMargin: Float, marginEnd: Float) {
        val density = view.resources.displayMetrics.density
        val params = view.layoutParams as FrameLayout.LayoutParams
        params.width = (width * density).roundToInt()
        params.height = (height * density).roundToInt()
        params.topMargin = (topMargin * density).roundToInt()
        params.marginEnd = (marginEnd * density).roundToInt()
        params.gravity = Gravity.TOP or Gravity.END
        view.layoutParams = params
    }

    /** 绑定回顾卡片中的单条内容，并让文字在行高内垂直居中。 */
    fun bindReviewItem(row: View, item: ReviewItem) {
        // Starred items get the highlight icon and all other items get the normal one.
        row.findViewById<ImageView>(R.id.iv_review_item_icon).setImageResource(
            if (item.starred) R.drawable.ic_review_item_highlight else R.drawable.ic_review_item_normal
        )
        val textView = row.findViewById<TextView>(R.id.tv_review_item_text)
        textView.text = item.content
        // The line height comes from a dimension resource, so it is already in pixels.
        val lineHeight = textView.resources.getDimensionPixelSize(R.dimen.review_item_line_height)
        TextViewCompat.setLineHeight(textView, lineHeight)
        val fontMetrics = textView.paint.fontMetrics
        // Half of the gap between the line height and the font's ascent-to-descent height goes on
        // top. For example, a 60 px line with a 40 px glyph height gives 10 px of top padding. The
        // result is clamped at zero so that a tall font never produces negative padding.
        val topOffset = ((lineHeight - (fontMetrics.descent - fontMetrics.ascent)) / 2f).coerceAtLeast(0f)
        // Only the top padding changes; left, right and bottom keep their current values.
        textView.setPadding(textView.paddingLeft, topOffset.roundToInt(), textView.paddingRight, textView.paddingBottom)
    }

    /**
     * Returns false when the fragment has no context, when there is no active network, or when the
     * network's capabilities are unavailable. Otherwise it checks only that the network declares
     * internet capability.
     */
    fun isNetworkAvailable(): Boolean {
        // The safe cast combined with the elvis operator also covers a null context, because the
        // call chain then yields null.
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** 根据启用态刷新首页 banner 与键盘引导卡片。 */
    fun refreshKeyboardCard() {
        // After onDestroyView the binding is null, so late calls from observers return here
        // quietly.
        val b = binding ?: return
        if (!isAdded) return

        // 入口 1 点过 + settings 已确认启用 → 上报 granted
        val ctx = context
        // The grant is reported only once per request: the flag is cleared right after tracking,
        // and onStop also clears it if the user left without enabling the keyboard.
        if (keyboardRequested && ctx != null && InputMethodUtils.isDefaultInputMethod(ctx)) {
            Stat.track(
                "permission_result", 103, mapOf(
                    "permission" to "keyboard",
                    "source" to "homepage",
                    "result" to "granted"
                ), Stat.Priority.LOW
            )
            keyboardRequested = false
        }

        // requireContext is safe at this point only because of the isAdded check above.
        val isEnabled = InputMethodUtils.isDefaultInputMethod(requireContext())

        // 启用后隐藏键盘引导卡片；有数据卡片时再刷新 banner
        b.bannerTutorial.container.visibility = if (isEnabled) View.GONE else View.VISIBLE

        // In the EMPTY state the banner layout is hidden, so there is nothing to rebuild.
        if (dataState != HomeDataState.EMPTY) {
            setupBanners()
        }
    }

    // ===== 数据卡片：填充实时数据 =====

    /**
     * 刷新注意事项/回顾卡片数据。
     * 显示注意事项卡片（仅当有待处理项时），否则显示最近一周回顾卡片。
     */
    fun refreshDataCards() {
        val b = binding ?: return
        if (!isAdded) return

        // 注意事项卡片
        val attentionItems = DailyReviewApi.queryActiveAttentions()
        if (attentionItems.isNotEmpty()) {
            Logger.d("HomeFragment", "refreshDataCards: attention state, count=${attentionItems.size}")
            bindAttentionCard(b, attentionItems)
            setDataState(HomeDataState.ATTENTION)
            return
        }

        // 在含今天在内的最近 7 天点评中，取第一条状态正常且有条目的记录
        val today = DateKeyUtils.todayKey()
        // Offsetting today by -6 gives a seven-day window that includes today. For example, on the
        // 10th the window runs from the 4th through the 10th.
        val startDate = DateKeyUtils.addDays(-6, today) // 6 days ago
        val reviews = DailyReviewApi.queryCards(startDate, today)

        // The first matching card is taken in whatever order queryCards returns. Cards with a
        // non-zero status or no items are skipped.
        val latestReview = reviews.firstOrNull { it.status == 0 && it.items.isNotEmpty() }
        if (latestReview != null) {
            Logger.d("HomeFragment", "refreshDataCards: review state, date=${latestReview.date}")
            // A card whose date key cannot be parsed makes bindReviewCard return false, and
            // execution then falls through to the empty state.
            if (bindReviewCard(b, latestReview)) {
                setDataState(HomeDataState.REVIEW)
                return
            }
        }

        // 注意事项和回顾都没有时进入空状态
        setDataState(HomeDataState.EMPTY)
    }

    /**
     * 绑定注意事项卡片：头部计数 + 前 3 条内容。
     */
    private fun bindAttentionCard(b: HomeBinding, items: List<AttentionRow>) {
        // The header count is the total number of items, even though at most three rows are listed
        // below it.
        b.attentionCard.tvAttentionCount.text = getString(R.string.home_attention_count, items.size)

        val container = b.attentionCard.attentionList
        // Rows are rebuilt from scratch on every refresh, so clearing first prevents duplicates
        // from repeated calls.
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        val paddingV = dpToPx(16)

        // 最新在前，取前 3 条
        val sorted = items.sortedByDescending { it.selectedAtMs }.take(3)
        sorted.forEachIndexed { index, item ->
            // 分割线：插在各条之间，第一条之前不插。
            if (index > 0) {
                val divider = View(requireContext())
                divider.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black_5))
                // Each divider is exactly 1 px tall regardless of density.
                val dividerParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1
                )
                container.addView(divider, dividerParams)
            }

            val row = inflater.inflate(R.layout.item_attention, container, false)
            // The 16 dp vertical padding replaces any padding set by the item layout.
            row.setPadding(0, paddingV, 0, paddingV)

            // 内容文案
            row.findViewById<TextView>(R.id.tv_content).text = item.content

            // 标签行
            val tagsContainer = row.findViewById<LinearLayout>(R.id.tags_container)
            // An empty main tag produces a single unnamed chip, and any sub-tags are then ignored.
            // When a main tag is present, up to three sub-tags become chips.
            if (item.tagMain.isEmpty()) {
                // 未命名：显示"未命名"标签
                val whiteTag = createTagChip(R.drawable.bg_tag_unnamed, R.color.cc_white, getString(R.string.home_unnamed))
                tagsContainer.addView(whiteTag)
            } else {
                // 已命名：显示标签（最多 3 个）
                item.tagSub.take(3).forEach { tag ->
                    val tagView = createTagChip(R.drawable.bg_tag_attention, R.color.chip_tag_text, tag)
                    tagsContainer.addView(tagView)
                }
            }

            // 时间
            row.findViewById<TextView>(R.id.tv_time).text = formatTime(item.selectedAtMs)

            container.addView(row)
        }

        // The listener is attached through setupCardClick, so a drag across the card does not
        // count as a tap.
        setupCardClick(b.attentionCard.root, HomeCardClickListener(this, 0))
    }

    /** 相对时间文案；时间戳无效时返回空串，未来时间按当前时间处理。 */
    private fun formatTime(timestamp: Long): String {
        // Zero or negative timestamps are treated as missing and produce an empty string.
        if (timestamp <= 0L) return ""
        val now = System.currentTimeMillis()
        // Capping the timestamp at now makes future times render as the current moment. Minute
        // resolution with abbreviated formatting means anything under a minute old shows as zero
        // minutes ago.
        return DateUtils.getRelativeTimeSpanString(
            timestamp.coerceAtMost(now),
            now,
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        ).toString()
    }

    /**
     * 绑定回顾卡片：根据最新有回顾的日期统计数据动态显示标题、日期和统计信息。
     * 日期无效时返回 false。
     */
    private fun bindReviewCard(b: HomeBinding, review: ReviewCard): Boolean {
        // 根据review的日期动态显示标题
        val reviewDate = DateKeyUtils.normalizeDayKey(review.date)
        // Returning false lets refreshDataCards fall back to the empty state rather than showing a
        // card with a broken title.
        if (reviewDate == null) {
            Logger.e("HomeFragment", "bindReviewCard invalid date=${review.date}, degrade to empty")
            return false
        }
        val todayKey = DateKeyUtils.todayKey()
        val card = b.reviewCard
        // Exact matches with today's or yesterday's key use localized words. Any other date is
        // rendered as year/month/day with Locale.US digits.
        val displayTitle = when (reviewDate) {
            todayKey -> getString(R.string.home_card_today_review)
            DateKeyUtils.addDays(-1, todayKey) -> getString(R.string.home_card_yesterday_review)
            else -> DateKeyUtils.formatDayKey(reviewDate, "yyyy/MM/dd", Locale.US)
        }
        card.tvReviewTitle.text = displayTitle
        card.tvEditedCount.text = review.recordCount.toString()
        card.tvCreatedCount.text = review.summaryCount.toString()

        val container = card.llReviewItems
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // At most three items are shown. Every row after the first gets a 16 dp top margin, so
        // spacing appears only between rows.
        review.items.take(3).forEachIndexed { index, item ->
            if (index > 0) {
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.topMargin = dpToPx(16)
                val row = inflater.inflate(R.layout.item_weekly_review, container, false)
                bindReviewItem(row, item)
                container.addView(row, params)
            } else {
                val row = inflater.inflate(R.layout.item_weekly_review, container, false)
                bindReviewItem(row, item)
                container.addView(row)
            }
        }

        val tagsContainer = card.llReviewTags
        tagsContainer.removeAllViews()
        // Sub-tags are gathered from all items, not only the three shown, then de-duplicated in
        // first-seen order, and the first three are kept.
        val allKeywords = review.items.flatMap { it.tagSub }.distinct()
        allKeywords.take(3).forEach { tag ->
            val textView = TextView(requireContext())
            // Each keyword is displayed with a leading hash sign.
            textView.text = "#$tag"
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_60))
            textView.setBackgroundResource(R.drawable.bg_tag_review)
            textView.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2))
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.marginEnd = dpToPx(6)
            textView.layoutParams = lp
            tagsContainer.addView(textView)
        }

        // 为回顾卡片设置点击监听器
        setupCardClick(card.root, HomeCardClickListener(this, 1))
        return true
    }

    /**
     * The product is truncated, not rounded. For example, 6 dp at density 2.625 gives 15.75, which
     * becomes 15 px.
     */
    fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    /**
     * 创建标签 chip 视图。
     *
     * @param bgRes 背景 drawable 资源
     * @param textColorRes 文字颜色资源
     * @param text 显示文字
     */
    fun createTagChip(bgRes: Int, textColorRes: Int, text: String): TextView {
        // Callers add the returned chip to a LinearLayout; the LinearLayout.LayoutParams set here
        // give it a 4 dp end margin as spacing between chips.
        val tv = TextView(requireContext())
        tv.text = text
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        tv.setTextColor(ContextCompat.getColor(requireContext(), textColorRes))
        tv.setBackgroundResource(bgRes)
        tv.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2))
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.marginEnd = dpToPx(4)
        tv.layoutParams = lp
        return tv
    }

    /** 防抖刷新数据卡片，并按网络状态切换统计区域。 */
    fun refreshView() {
        val now = System.currentTimeMillis()
        // Any call within 500 ms of the last accepted refresh is dropped. onResume resets
        // lastRefreshTime to zero so its own refresh always gets through.
        if (now - lastRefreshTime < 500L) {
            Logger.d("HomeFragment", "refreshView: skipped (debounce)")
            return
        }
        // The timestamp is stored before the work starts, so a refresh that reenters during this
        // call is also debounced.
        lastRefreshTime = now
        Logger.d("HomeFragment", "refreshView: refresh stats")
        // Data cards refresh even when offline, because they come from DailyReviewApi rather than
        // the stats request.
        refreshDataCards()
        if (isNetworkAvailable()) {
            requireBinding().layoutStatsOffline.visibility = View.GONE
            requireBinding().layoutStats.visibility = View.VISIBLE
            setupStats()
            return
        }
        // Offline, the stats layout is hidden and no request is sent, so earlier values stay in
        // place for the next time it is shown.
        requireBinding().layoutStats.visibility = View.GONE
        requireBinding().layoutStatsOffline.visibility = View.VISIBLE
    }

    /** 查询使用统计并填充统计卡片；失败时保留当前数值。 */
    private fun setupStats() {
        // The scope is captured before the request starts because viewLifecycleOwner throws if it
        // is read after the view has been destroyed.
        val scope = viewLifecycleOwner.lifecycleScope
        // The callback may arrive on any thread; launching on the view's lifecycleScope moves
        // rendering to the main thread and drops it if the view is destroyed first.
        StatsManager.queryUsageAsync { rc, response ->
            scope.launch { renderStats(rc, response) }
        }
    }

    /** Fills the stat cards from a usage answer; on failure the current values stay. */
    fun renderStats(rc: Int, response: StatsManager.UsageResponse?) {
        // A response that arrives after the binding has been cleared is ignored.
        val b = binding ?: return
        if (rc == 0 && response != null) {
            val wordCount = response.total.wordCount
            val lang = LocaleManager.getSavedLanguage(b.root.context)
            val unit = getString(R.string.common_unit_word)
            // Any saved language other than the two Chinese codes uses K/M suffixes with a plain
            // unit label. For example, 123456 becomes "123K", 2345678 becomes "2.3M" and 15000000
            // becomes "15M". Values below 10000 are shown in full.
            val (value, unitText) = if (lang != "zh_CN" && lang != "zh_TW") {
                val text = when {
                    wordCount < 10000 -> wordCount.toString()
                    wordCount < 1000000 -> "${wordCount / 1000}K"
                    wordCount < 10000000 -> String.format(Locale.US, "%.1fM", wordCount / 1e6)
                    else -> "${wordCount / 1000000}M"
                }
                text to unit
            } else if (wordCount >= 10000) {
                // 中文按数量级选单位，保证数值部分至少为个位数
                val units = if (lang == "zh_TW") {
                    listOf(
                        1000L to "千",
                        10000L to "萬",
                        100000L to "十萬",
                        1000000L to "百萬",
                        10000000L to "千萬",
                        100000000L to "億",
                        1000000000L to "十億"
                    )
                } else {
                    listOf(
                        1000L to "千",
                        10000L to "万",
                        100000L to "十万",
                        1000000L to "百万",
                        10000000L to "千万",
                        100000000L to "亿",
                        1000000000L to "十亿"
                    )
                }
                // The loop keeps the largest unit whose quotient is still at least 10. For
                // example, 250000 gives 250 for the thousands unit and 25 for the ten-thousands
                // unit, then 2 for the next unit, which stops the loop, so "25" is shown with the
                // ten-thousands unit. Integer division truncates the remainder.
                var chosen = units[0]
                for (candidate in units) {
                    if (wordCount / candidate.first < 10L) {
                        break
                    }
                    chosen = candidate
                }
                (wordCount / chosen.first).toString() to (chosen.second + unit)
            } else {
                wordCount.toString() to unit
            }
            b.statWords.tvValue.text = value
            // A leading space separates the unit from the value.
            b.statWords.tvUnit.text = " $unitText"
            Logger.d("HomeFragment", "setupStats: wordCount=$wordCount lang=$lang")
            // Both time totals are divided by 60 with integer division and shown next to a minute
            // label. For example, 150 becomes 2.
            val savedMinutes = response.total.typingTimeSaved / 60
            b.statSaved.tvValue.text = savedMinutes.toString()
            Logger.d("HomeFragment", "setupStats: savedMinutes=$savedMinutes")
            val speechMinutes = response.total.typingTime / 60
            b.statSpeech.tvValue.text = speechMinutes.toString()
            Logger.d("HomeFragment", "setupStats: speechMinutes=$speechMinutes")
            return
        }
        // On a non-zero rc or a null response, nothing on screen changes.
        Logger.w("HomeFragment", "Stats API failed rc=$rc, keeping current values")
    }

    /** Banner 多于一页时，4 秒后触发自动轮播。 */
    fun startAutoScroll() {
        // Autoscroll is allowed only while the view exists, the fragment is added, and a data card
        // is showing.
        if (binding != null && isAdded && dataState != HomeDataState.EMPTY) {
            val adapter = requireBinding().bannerPager.adapter as? BannerAdapter
            if (adapter != null && adapter.banners.size > 1) {
                // Removing before posting keeps at most one pending carousel tick, however often
                // this is called.
                mainHandler.removeCallbacks(autoScrollRunnable)
                mainHandler.postDelayed(autoScrollRunnable, 4000L)
            }
        }
    }

    /** 公告仅在活动期内且用户未关闭时显示。 */
    fun updateAnnouncement() {
        // The announcement shows only while the current time is at or after the start instant and
        // before the end instant, both computed in the device's default time zone.
        val now = System.currentTimeMillis()
        val timeZone = TimeZone.getDefault()
        val start = Calendar.getInstance(timeZone)
        // Clearing first zeroes every field, so no leftover time components leak into the instant.
        // Calendar month arguments are zero-based.
        start.clear()
        start.set(2026, 8, 18, 0, 0, 0)
        start.set(Calendar.MILLISECOND, 0)
        var visible = false
        if (now >= start.timeInMillis) {
            val end = Calendar.getInstance(timeZone)
            end.clear()
            end.set(2026, 9, 1, 0, 0, 0)
            end.set(Calendar.MILLISECOND, 0)
            if (now < end.timeInMillis) {
                // Inside the window, the announcement stays hidden once the dismissed flag has
                // been saved in app_setting_prefs.
                visible = !requireContext().getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE)
                    .getBoolean("home_announcement_dismissed", false)
            }
        }
        requireBinding().announcement.root.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The position must already be reduced to a dot index. onPageSelected does this with modulo
     * before calling.
     */
    fun updateDots(position: Int) {
        dotViews.forEachIndexed { index, dot ->
            val selected = index == position
            val params = dot.layoutParams as LinearLayout.LayoutParams
            // The selected dot is widened from 6 dp to 12 dp. All dots stay 4 dp tall, as set in
            // setupBanners.
            params.width = dpToPx(if (selected) 12 else 6)
            dot.layoutParams = params
            val drawable = GradientDrawable()
            // The very large corner radius turns every dot into a pill or circle whatever its
            // width.
            drawable.cornerRadius = 999f
            drawable.setColor(
                ContextCompat.getColor(requireContext(), if (selected) R.color.dot_active else R.color.dot_inactive)
            )
            dot.background = drawable
        }
    }

    /** 重建 banner 列表、圆点指示器，并重新开始自动轮播。 */
    fun setupBanners() {
        // The same guard as startAutoScroll applies, and it means setDataState must assign
        // dataState before calling this method.
        if (binding == null || !isAdded || dataState == HomeDataState.EMPTY) return
        // REVIEW and UPLOAD are always present, and TUTORIAL is added only while the app's
        // keyboard is not the default input method. HOT_WORDS is never added here.
        val kinds = arrayListOf(BannerKind.REVIEW)
        kinds.add(BannerKind.UPLOAD)
        if (!InputMethodUtils.isDefaultInputMethod(requireContext())) {
            kinds.add(BannerKind.TUTORIAL)
        }
        val adapter = BannerAdapter(this, kinds)
        requireBinding().bannerPager.adapter = adapter
        val singlePage = kinds.size <= 1
        requireBinding().bannerPager.isUserInputEnabled = !singlePage
        // When there are several banners, the pager starts at an offset equal to the banner count
        // so the user can swipe backward. That offset maps to dot 0 through the modulo in
        // onPageSelected.
        val startItem = if (adapter.banners.size <= 1) 0 else adapter.banners.size
        requireBinding().bannerPager.setCurrentItem(startItem, false)

        val count = kinds.size
        val dots = requireBinding().bannerDots
        // The dots and the dotViews list are rebuilt together so their indices stay aligned with
        // the banner order.
        dots.removeAllViews()
        dotViews.clear()
        dots.visibility = if (count > 1) View.VISIBLE else View.GONE
        if (count > 1) {
            for (i in 0 until count) {
                val dot = View(requireContext())
                val params = LinearLayout.LayoutParams(dpToPx(6), dpToPx(4))
                params.marginStart = dpToPx(2)
                params.marginEnd = dpToPx(2)
                dots.addView(dot, params)
                dotViews.add(dot)
            }
            updateDots(0)
        }
        // This restarts the four-second countdown, so any rebuild resets the carousel timer.
        startAutoScroll()
    }

    fun hideHeaderExtras() {
        if (binding != null && isAdded) {
            requireBinding().tvHeaderTitle.visibility = View.GONE
            requireBinding().tvHeaderHint.visibility = View.GONE
        }
    }

    // ===== Uri → File 复制 =====

    /** 将选中的文件复制为临时文件后暂存，并跳转到历史页的上传入口。 */
    fun handleUploadFileSelected(context: Context, displayName: String, uri: Uri, targetName: String) {
        // The launch uses the fragment's own lifecycleScope, not the view's, so the copy can
        // finish while the view is being recreated.
        lifecycleScope.launch {
            val tempFile = withContext(Dispatchers.IO) {
                // The copy runs on the IO dispatcher. A null result means it failed, and the user
                // then sees an error toast and nothing is staged.
                AudioMimeTypes.copyUriToTempFile(context, uri, targetName)
            }
            if (tempFile == null) {
                ToastUtils.show(context, R.string.upload_file_copy_failed, null, ToastUtils.Style.ERROR)
                return@launch
            }
            // The staged file is handed over through a shared holder; the history screen's upload
            // tab is expected to pick it up.
            SharedHolder.sharedInstance = StagedUpload(tempFile.absolutePath, displayName)
            Logger.i("HomeFragment", "handleUploadFileSelected: file staged, route to custom upload tab")
            val mainActivity = activity as? MainActivity
            // Navigation happens only when the host is a MainActivity whose binding is still set;
            // otherwise the file stays staged without any screen change.
            if (mainActivity != null && mainActivity.binding != null) {
                // The back stack is cleared before switching tabs, so back does not return to
                // stacked screens.
                MainActivity.clearBackStack(mainActivity.supportFragmentManager)
                mainActivity.switchFragment(mainActivity.historyFragment)
                mainActivity.updateTabSelection(mainActivity.tabHistory, mainActivity.tabs)
                mainActivity.historyFragment.openUploadTab()
            }
        }
    }

    /** 配置卡片点击监听器，仅在 ACTION_UP 且未移动时触发（区分点击与滑动）。 */
    fun setupCardClick(view: View, onClick: ActionCallback) {
        // Touch slop is the platform's distance threshold; movement beyond it on either axis marks
        // the gesture as a drag.
        val touchSlop = ViewConfiguration.get(requireContext()).scaledTouchSlop
        // These variables are captured by this card's listener only, so each card tracks its own
        // gesture.
        var downX = 0f
        var downY = 0f
        var moved = false
        // A normal tap goes through the click listener. The touch listener below only suppresses
        // clicks after a drag.
        view.setOnClickListener { onClick() }
        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (abs(event.rawX - downX) > touchSlop || abs(event.rawY - downY) > touchSlop) {
                        moved = true
                    }
                }
            }
            // Returning true consumes ACTION_UP only after movement, which prevents the click from
            // firing. Every other event returns false so the view's default handling, including
            // the click, still runs.
            event.actionMasked == MotionEvent.ACTION_UP && moved
        }
    }

    /** 按标题文字宽度撑开统计卡片，不小于最小宽度。 */
    fun fitWidthToText(card: View, titleView: TextView) {
        val text = titleView.text?.toString() ?: ""
        // A blank title leaves the layout width unchanged.
        if (text.isEmpty()) return
        val textWidth = titleView.paint.measureText(text)
        val minWidth = resources.getDimensionPixelSize(R.dimen.home_stat_card_min_width)
        // The text width is rounded up and 64 dp of room is added, with the result never below the
        // minimum dimension. For example, at density 2 a 100.3 px title gives 128 + 101 = 229 px.
        val width = max(minWidth, dpToPx(64) + ceil(textWidth.toDouble()).toInt())
        val lp = card.layoutParams
        // The params are reassigned only when the width actually changes, which avoids an extra
        // layout request.
        if (lp != null && lp.width != width) {
            lp.width = width
            card.layoutParams = lp
        }
    }

    /** 按 banner 类型和系统语言绑定图片、文案和按钮点击。 */
    fun bindBanner(view: View, kind: BannerKind) {
        val image = view.findViewById<ImageView>(R.id.iv_banner)
        val title = view.findViewById<TextView>(R.id.tv_banner_title)
        val subtitle = view.findViewById<TextView>(R.id.tv_banner_subtitle)
        val action = view.findViewById<TextView>(R.id.tv_banner_action)
        // All four kinds follow the same steps: choose an image from the saved language (Chinese
        // codes, Japanese, otherwise English), position it with fixed dp values, and set the
        // title, subtitle, action text and action-button listener.
        when (kind) {
            BannerKind.REVIEW -> {
                val imageRes = when (LocaleManager.getSavedLanguage(view.context)) {
                    "zh_CN", "zh_TW" -> R.drawable.banner_review_zh
                    "ja" -> R.drawable.banner_review_ja
                    else -> R.drawable.banner_review_en
                }
                image.setImageResource(imageRes)
                // Only the Japanese review image uses a smaller end margin.
                positionBannerImage(image, 161f, 201f, 14f, if (imageRes == R.drawable.banner_review_ja) 13f else 20f)
                image.visibility = View.VISIBLE
                title.text = getString(R.string.home_banner_review_title)
                subtitle.text = getString(R.string.home_banner_review_subtitle)
                action.text = getString(R.string.home_banner_review_action)
                view.findViewById<View>(R.id.btn_banner_action).setOnClickListener(HomeBannerClickListener(this, 0))
            }
            BannerKind.HOT_WORDS -> {
                val imageRes = when (LocaleManager.getSavedLanguage(view.context)) {
                    "zh_CN", "zh_TW" -> R.drawable.banner_hot_words_zh
                    "ja" -> R.drawable.banner_hot_words_ja
                    else -> R.drawable.banner_hot_words_en
                }
                image.setImageResource(imageRes)
                positionBannerImage(image, 122f, 185.67f, 14.06f, 12f)
                image.visibility = View.VISIBLE
                title.text = getString(R.string.home_banner_hot_words_title)
                subtitle.text = getString(R.string.home_banner_hot_words_subtitle)
                action.text = getString(R.string.home_banner_hot_words_action)
                view.findViewById<View>(R.id.btn_banner_action).setOnClickListener(HomeBannerClickListener(this, 7))
            }
            BannerKind.UPLOAD -> {
                val imageRes = when (LocaleManager.getSavedLanguage(view.context)) {
                    "zh_CN", "zh_TW" -> R.drawable.banner_upload_zh
                    "ja" -> R.drawable.banner_upload_ja
                    else -> R.drawable.banner_upload_en
                }
                image.setImageResource(imageRes)
                positionBannerImage(image, 137.67f, 185.67f, 14f, -4.67f)
                image.visibility = View.VISIBLE
                title.text = getString(R.string.home_banner_upload_title)
                subtitle.text = getString(R.string.home_banner_upload_subtitle)
                action.text = getString(R.string.home_banner_upload_action)
                view.findViewById<View>(R.id.btn_banner_action).setOnClickListener(HomeBannerClickListener(this, 2))
            }
            BannerKind.TUTORIAL -> {
                val imageRes = when (LocaleManager.getSavedLanguage(view.context)) {
                    "zh_CN", "zh_TW" -> R.drawable.banner_tutorial_zh
                    "ja" -> R.drawable.banner_tutorial_ja
                    else -> R.drawable.banner_tutorial_en
                }
                image.setImageResource(imageRes)
                positionBannerImage(image, 156f, 194f, 5.67f, -10f)
                image.visibility = View.VISIBLE
                title.text = getString(R.string.home_banner_tutorial_title)
                subtitle.text = getString(R.string.home_banner_tutorial_subtitle)
                action.text = getString(R.string.home_banner_tutorial_action)
                view.findViewById<View>(R.id.btn_banner_action).setOnClickListener(HomeBannerClickListener(this, 3))
            }
        }
    }

    // ===== 数据状态管理 =====

    enum class HomeDataState {
        /**
         * No attentions and no usable review; the banner area is hidden.
         */
        EMPTY,
        /**
         * At least one active attention; it takes priority over REVIEW.
         */
        ATTENTION,
        /**
         * A review card bound successfully and no attentions exist.
         */
        REVIEW
    }

    // ===== 轮播广告 Banner =====

    /** Banner 类型，驱动 adapter item 布局和绑定内容。 */
    enum class BannerKind {
        REVIEW,
        HOT_WORDS,
        UPLOAD,   // 上传音视频
        TUTORIAL  // 使用教程
    }

    /**
     * Starts as EMPTY, so banners and autoscroll stay off until refreshDataCards picks another
     * state.
     */
    @JvmField
    var dataState = HomeDataState.EMPTY

    /**
     * The state is assigned before the layouts change because setupBanners and startAutoScroll
     * read dataState to decide whether to run.
     */
    fun setDataState(state: HomeDataState) {
        dataState = state
        when (state) {
            HomeDataState.EMPTY -> {
                requireBinding().layoutDataCards.visibility = View.GONE
                requireBinding().layoutEmpty.visibility = View.VISIBLE
                requireBinding().layoutBanner.visibility = View.GONE
                // Leaving for the empty state cancels the pending carousel tick, since the banner
                // is hidden.
                mainHandler.removeCallbacks(autoScrollRunnable)
            }
            HomeDataState.ATTENTION -> {
                requireBinding().layoutDataCards.visibility = View.VISIBLE
                requireBinding().attentionCard.root.visibility = View.VISIBLE
                requireBinding().reviewCard.root.visibility = View.GONE
                requireBinding().layoutEmpty.visibility = View.GONE
                requireBinding().layoutBanner.visibility = View.VISIBLE
                setupBanners()
            }
            HomeDataState.REVIEW -> {
                requireBinding().layoutDataCards.visibility = View.VISIBLE
                requireBinding().attentionCard.root.visibility = View.GONE
                requireBinding().reviewCard.root.visibility = View.VISIBLE
                requireBinding().layoutEmpty.visibility = View.GONE
                requireBinding().layoutBanner.visibility = View.VISIBLE
                setupBanners()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching; the fragment manager attaches the returned root.
        val binding = HomeBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    /**
     * Throws when called outside the window between onCreateView and onDestroyView.
     */
    private fun requireBinding(): HomeBinding = binding!!

    /**
     * Writes come only from onCreateView and onDestroyView; other code reads it to check whether
     * the view still exists.
     */
    var binding: HomeBinding? = null
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EdgeToEdgeHelper.applyContentPadding(requireBinding().scrollContent, false, false)

        requireBinding().btnLogin.setOnClickListener(HomeBannerClickListener(this, 1))

        // 洞察数据名称
        requireBinding().statSaved.tvTitle.text = getString(R.string.home_cc_minutes_saving)
        requireBinding().statSaved.ivIcon.setImageResource(R.drawable.hours)
        requireBinding().statSaved.tvUnit.text = " " + getString(R.string.common_unit_minute)
        // The width is fitted right after the title text is set, because fitWidthToText measures
        // the current text.
        fitWidthToText(requireBinding().statSaved.root, requireBinding().statSaved.tvTitle)

        requireBinding().statSpeech.tvTitle.text = getString(R.string.home_cc_tts_saving)
        requireBinding().statSpeech.ivIcon.setImageResource(R.drawable.writing)
        requireBinding().statSpeech.tvUnit.text = " " + getString(R.string.common_unit_minute)
        fitWidthToText(requireBinding().statSpeech.root, requireBinding().statSpeech.tvTitle)

        requireBinding().statWords.tvTitle.setText(getString(R.string.cc_char_typed))
        requireBinding().statWords.ivIcon.setImageResource(R.drawable.minutes)
        requireBinding().statWords.tvUnit.text = " " + getString(R.string.common_unit_word)
        fitWidthToText(requireBinding().statWords.root, requireBinding().statWords.tvTitle)

        // 统计卡片横向滚动监听
        val scrollContainer = requireBinding().hsvStats
        val indicatorMinWidth = resources.getDimensionPixelSize(R.dimen.home_scroll_indicator_width)

        // Scroll and touch handling for the horizontal stats row is delegated to helper listeners;
        // the touch listener receives the indicator's minimum width in pixels.
        scrollContainer.setOnScrollChangeListener(
            ScrollIndicatorListener(this, scrollContainer)
        )
        scrollContainer.setOnTouchListener(HomeTouchListener(this, indicatorMinWidth))

        // 配置 banner 静态卡片（根据系统语言）
        bindBanner(requireBinding().bannerReview.container, BannerKind.REVIEW)
        // The hot-words container is hidden and never bound, so only the review, upload and
        // tutorial static cards are populated.
        requireBinding().bannerHotWords.container.visibility = View.GONE // Hide HOT_WORDS banner
        requireBinding().bannerUpload.container.visibility = View.VISIBLE // Show UPLOAD banner
        bindBanner(requireBinding().bannerUpload.container, BannerKind.UPLOAD)
        bindBanner(requireBinding().bannerTutorial.container, BannerKind.TUTORIAL)

        // 初始化键盘开关卡片
        refreshKeyboardCard()

        // 监听 ViewPager2 翻页，刷新圆点
        requireBinding().bannerPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // A page event can arrive after the view is destroyed, so the binding is checked
                // first.
                val currentBinding = binding ?: return  // Stop if view is destroyed
                val bAdapter = currentBinding.bannerPager.adapter as? BannerAdapter ?: return
                // Virtual pager positions are mapped back to a dot index. For example, with three
                // banners, position 4 gives dot 1.
                updateDots(position % bAdapter.banners.size)
            }
        })

        // 公告栏：整体点击与关闭按钮
        requireBinding().announcement.root.setOnClickListener(HomeBannerClickListener(this, 4))
        requireBinding().announcement.btnClose.setOnClickListener(HomeBannerClickListener(this, 5))

        // 注册输入法设置变化 ContentObserver，监听 DEFAULT_INPUT_METHOD
        if (imeObserver == null) {
            // The observer is given a main-looper handler, so onChange is delivered on the UI
            // thread.
            imeObserver = SettingsChangeObserver(this, Handler(Looper.getMainLooper()), 3)
            requireContext().contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD),
                false,
                imeObserver!!
            )
            Logger.i("HomeFragment", "registerImeObserver: watching DEFAULT_INPUT_METHOD")
        }

        // 注册每日点评更新监听器
        synchronized(DailyReviewApi.listeners) { DailyReviewApi.listeners.add(dailyReviewUpdateListener) }

        // 无网络时统计区域的点击
        requireBinding().layoutStatsOffline.setOnClickListener(HomeBannerClickListener(this, 6))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This undoes the registration made in onResume.
        CoCreationManager.removeStateChangeListener(coCreationListener)
        synchronized(DailyReviewApi.listeners) { DailyReviewApi.listeners.remove(dailyReviewUpdateListener) }
        val observer = imeObserver
        if (observer != null) {
            // The field is cleared before unregistering so that a later onViewCreated will
            // register a fresh observer.
            imeObserver = null
            context?.contentResolver?.unregisterContentObserver(observer)
            Logger.i("HomeFragment", "unregisterImeObserver")
        }
        // The pending tick is cancelled before the binding goes away, so the runnable never runs
        // against a destroyed view.
        mainHandler.removeCallbacks(autoScrollRunnable)
        binding = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A hidden fragment stops autoscroll; shown again, it resumes only via the branches below.
        if (hidden) {
            mainHandler.removeCallbacks(autoScrollRunnable)
        }
        if (!hidden && binding != null) {
            updateAnnouncement()
            // While the no-network page is up, nothing is refreshed until connectivity returns;
            // the content layout is then restored and refreshed.
            if (noNetworkShown) {
                if (isNetworkAvailable()) {
                    Logger.d("HomeFragment", "onHiddenChanged: network restored")
                    noNetworkShown = false
                    requireBinding().layoutNoNetwork.visibility = View.GONE
                    requireBinding().layoutContent.visibility = View.VISIBLE
                    refreshView()
                }
            } else {
                // refreshView is debounced, so a show that quickly follows onResume may skip its
                // data refresh, while startAutoScroll still runs.
                refreshView()
                startAutoScroll()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(autoScrollRunnable)
    }

    override fun onResume() {
        super.onResume()
        updateAnnouncement()
        DailyReviewApi.triggerCheck()
        // Resetting the debounce timestamp guarantees that the refresh below runs on every resume.
        lastRefreshTime = 0L
        Logger.d("HomeFragment", "onResume: refresh HomeFragment data")
        refreshKeyboardCard()
        // Added on every resume, while the matching removal happens only in onDestroyView.
        CoCreationManager.addStateChangeListener(coCreationListener)
        hideHeaderExtras()
        // An intent extra can force the no-network page even while a network is available.
        val showNoNetwork = activity?.intent?.getBooleanExtra("show_no_network", false) ?: false
        // When online and not forced, the no-network page is dismissed if showing, and the data,
        // stats and carousel are refreshed.
        if (!showNoNetwork && isNetworkAvailable()) {
            if (noNetworkShown) {
                Logger.d("HomeFragment", "onResume: network restored, hide no-network page")
                noNetworkShown = false
                requireBinding().layoutNoNetwork.visibility = View.GONE
                requireBinding().layoutContent.visibility = View.VISIBLE
            }
            refreshView()
            startAutoScroll()
            return
        }
        // The page is switched only once; repeated offline resumes leave it as it is.
        if (!noNetworkShown) {
            Logger.d("HomeFragment", "onResume: show no-network page")
            noNetworkShown = true
            requireBinding().layoutNoNetwork.visibility = View.VISIBLE
            requireBinding().layoutContent.visibility = View.GONE
        }
        if (showNoNetwork) {
            // The extra is removed once it has been acted on, so later resumes fall back to the
            // connectivity check.
            activity?.intent?.removeExtra("show_no_network")
        }
    }

    override fun onStop() {
        super.onStop()
        val ctx = context
        // If the user left while the keyboard was still not the default, the pending request is
        // dropped so that a later enable is not reported as a grant from this screen.
        if (ctx != null && keyboardRequested && !InputMethodUtils.isDefaultInputMethod(ctx)) {
            Logger.i("HomeFragment", "onStop: reset keyboardRequested, ime not selected in this picker session")
            keyboardRequested = false
        }
    }

    /**
     * Identifies this screen to BaseFragment.
     */
    override fun getPageName(): String = "home"
}
