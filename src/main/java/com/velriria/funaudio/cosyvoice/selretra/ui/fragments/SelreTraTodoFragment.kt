package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.InputStateTask
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.selretra.RecordTodoItem
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraOriginalFragment.TranslationMode
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import selretra.data.MeetingDetail
import selretra.data.Todo
import detail.DetailViewModel
import app.selretra.view.LoadingView
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min

/** Told the engine's result code once the todos are saved. */
typealias SubmitCallback = (Int) -> Unit

/**
 * Acts as the search controller and summary marker for its tab. State here is read and written on
 * the main thread, and IO calls run inside lifecycleScope coroutines that return to the main
 * thread before touching fields.
 */
class SelreTraTodoFragment : Fragment(), TextMatchController, SummaryMarker {
    // SelreTra 待办页。待办列表同时承载正常编辑、搜索高亮、关注切换和译文展示。
    var scrollView: NestedScrollView? = null
    // 加载视图、待办列表和操作栏统一放在这个纵向滚动容器里。
    var todoList: RecyclerView? = null
    var loadingView: LoadingView? = null
    /**
     * The adapter built in onCreateView and given this fragment; it is null once the view is
     * destroyed, so every notify call is null-safe.
     */
    var todoAdapter: InputServiceHolder? = null
    var actionBar: LinearLayout? = null
    var addButton: LinearLayout? = null
    var addTextView: TextView? = null
    var emptyState: LinearLayout? = null
    /**
     * Supplies the record id that submitNow saves under; if it or its id is null, queued callbacks
     * get -1 and nothing is sent.
     */
    var draft: MeetingDetail? = null
    var dirty = false
    /**
     * True while editTodos is running; a submitNow call in that window only queues its callback.
     */
    var saving = false
    // hasEdited 在待办成功提交给引擎后置为 true。
    var hasEdited = false
    var loaded = false
    /**
     * Keyboard height from handleFocusChanged; bottomInset comes from setCursor, and the bottom
     * padding and visible viewport use the larger of the two.
     */
    var topInset = 0
    var bottomInset = 0
    /**
     * focusedTodoId and selectedTodoId are set together on a click and cleared together; either
     * one being non-null counts as editing, which swaps the add button for the done text.
     */
    var focusedTodoId: String? = null
    var selectedTodoId: String? = null
    var pendingTodoId: String? = null
    /**
     * Decides which texts rebuildSearchMatches searches: originals unless TRANSLATION_ONLY, and
     * translations unless OFF.
     */
    var translationMode = TranslationMode.OFF
    var searchQuery = ""
    val searchMatches = mutableListOf<TodoSearchMatch>()
    /**
     * Index into searchMatches of the current hit, or -1 when there is none.
     */
    var currentMatchIndex = -1
    /**
     * Held weakly; dismissTip closes the layout if it still exists and drops the reference.
     */
    var tipRef: WeakReference<SwipeRevealLayout>? = null
    /**
     * Mirrors the search state set in setSearchActive; while true, clicks are ignored and the
     * footer and empty state stay hidden.
     */
    var readOnly = false
    /**
     * Delayed task posted on mainHandler after a save that left the list dirty; every submitNow
     * and onDestroyView removes it first.
     */
    var pendingScroll: FragmentTaskRunnable? = null
    val viewModelLazy = activityViewModels<DetailViewModel>()
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each color is resolved by its ColorResolver on first use, so it must not be read before the
     * fragment has a context.
     */
    val normalTextColor by lazy(ColorResolver(this, 1))
    val normalMatchColor by lazy(ColorResolver(this, 2))
    val currentMatchColor by lazy(ColorResolver(this, 3))
    val currentTextColor by lazy(ColorResolver(this, 4))
    val matchBackgroundColor by lazy(ColorResolver(this, 5))
    val currentMatchBackgroundColor by lazy(ColorResolver(this, 6))
    val currentMatchTextColor by lazy(ColorResolver(this, 0))
    /**
     * Source of truth for the rows; a list position is the rowIndex that search matches and
     * adapter notifications refer to.
     */
    val todos = mutableListOf<TodoItem>()
    // 已被关注的待办：待办 id → 关注记录 id 与内容快照。
    val focusedSnapshots = mutableMapOf<String, FocusedInfo>()
    // 提交期间传入的回调先排队，提交结束后统一回调结果码。
    val pendingCallbacks = mutableListOf<(Int) -> Unit>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val density = resources.displayMetrics.density
        // 根容器是 FrameLayout：滚动内容（加载视图、待办列表、操作栏）在下，空状态居中叠在上面。
        return FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scrollView = NestedScrollView(requireContext()).apply {
                isFillViewport = true
                isVerticalScrollBarEnabled = false
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            val content = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(
                    resources.getDimensionPixelSize(R.dimen.easy_memo_page_padding_horizontal),
                    (16 * density).toInt(),
                    resources.getDimensionPixelSize(R.dimen.easy_memo_page_padding_horizontal),
                    (12 * density).toInt()
                )
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            loadingView = LoadingView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                visibility = View.GONE
            }
            content.addView(loadingView)
            // With nested scrolling off and a wrap-content height, the list lays out every row
            // inside the outer scroll view, and the scroll view does the scrolling; this is why
            // scrollChildIntoView measures rows in scroll-view coordinates.
            todoList = RecyclerView(requireContext()).apply {
                layoutManager = LinearLayoutManager(requireContext())
                adapter = InputServiceHolder(this@SelreTraTodoFragment).also { todoAdapter = it }
                setHasFixedSize(false)
                // No item animator, so notifyItemChanged from highlight changes redraws rows at
                // once without a crossfade.
                itemAnimator = null
                isNestedScrollingEnabled = false
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            content.addView(todoList)
            actionBar = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL or Gravity.END
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = (16 * density).toInt()
                }
            }
            // The add button gets weight 1, so it fills the row beside the done text, which is
            // placed at the end.
            addButton = createFocusButton(
                density = density,
                params = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
            actionBar?.addView(addButton)
            addTextView = TextView(requireContext()).apply {
                text = getString(R.string.easy_memo_todo_done)
                textSize = 14f
                setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_white))
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setPadding((12 * density).toInt(), 0, 0, 0)
                includeFontPadding = false
                TextViewCompat.setLineHeight(this, (20 * resources.displayMetrics.scaledDensity).toInt())
                isClickable = true
                visibility = View.GONE
                setOnClickListener(TodoClickListener(this@SelreTraTodoFragment, 0))
            }
            actionBar?.addView(addTextView)
            content.addView(actionBar)
            scrollView?.addView(content)
            // The system touch slop is passed to the drag listener as its movement threshold.
            val slop = ViewConfiguration.get(requireContext()).scaledTouchSlop
            scrollView?.setOnTouchListener(DragGestureListener(slop, this@SelreTraTodoFragment, 1))
            addView(scrollView)
            // The empty state carries its own add button built by createFocusButton, so it has the
            // same click listener as the footer button.
            emptyState = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                visibility = View.GONE
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                addView(ImageView(requireContext()).apply {
                    setImageResource(R.drawable.vector_todos_empty)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    layoutParams = LinearLayout.LayoutParams(
                        (132 * density).toInt(),
                        (132 * density).toInt()
                    )
                })
                addView(TextView(requireContext()).apply {
                    text = getString(R.string.easy_memo_todo_empty_title)
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.text_time))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                })
                addView(createFocusButton(
                    density = density,
                    params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = (10 * density).toInt()
                    }
                ).apply {
                    minimumWidth = (133 * density).toInt()
                })
            }
            addView(emptyState)
        }
    }

    /**
     * resetEditing runs before the view fields are cleared, so blank rows are dropped and a final
     * save can start. That save runs on the fragment's lifecycleScope, so it may finish after the
     * views are gone; the callbacks it would deliver are cleared here.
     */
    override fun onDestroyView() {
        resetEditing()
        super.onDestroyView()
        pendingScroll?.let(mainHandler::removeCallbacks)
        focusedSnapshots.clear()
        pendingCallbacks.clear()
        loadingView?.stop()
        loadingView = null
        scrollView = null
        todoList = null
        todoAdapter = null
        tipRef = null
        actionBar = null
        addButton = null
        addTextView = null
        emptyState = null
    }

    /**
     * The fragment tag is read as "f" followed by a number and compared with the activity's
     * current tab. For example, tag "f2" gives 2, and editing is reset only when another tab is
     * now current. A tag that does not parse returns early and leaves editing as it is.
     */
    override fun onPause() {
        // 离开当前 Tab 时不能把弹窗和键盘一直留着。
        super.onPause()
        dismissTip()
        val index = tag?.removePrefix("f")?.toIntOrNull() ?: return
        if ((activity as? SelreTraDetailActivity)?.currentTab != index) {
            resetEditing()
        }
    }

    /**
     * Gives a one-based position over the total, for example index 0 of 3 matches gives "1/3";
     * with no matches it gives "0/0".
     */
    override fun getQuery(): String {
        if (searchMatches.isEmpty()) return "0/0"
        return "${currentMatchIndex + 1}/${searchMatches.size}"
    }

    /**
     * Turning search on drops any edit selection and hides the keyboard. Turning it off only
     * clears readOnly; visibility is then recomputed in both cases.
     */
    override fun setSearchActive( active: Boolean) {
        readOnly = active
        if (active) {
            // 进入搜索态后，待办页只保留匹配高亮和定位能力，不再接受编辑焦点。
            if (focusedTodoId != null || selectedTodoId != null) {
                hideKeyboard()
            }
            focusedTodoId = null
            selectedTodoId = null
            dismissTip()
        }
        updateListVisibility()
        updateFooterVisibility()
    }

    /**
     * Negative values are clamped to 0, and an unchanged value returns without touching padding or
     * scroll.
     */
    override fun setCursor( y: Int) {
        // 底部遮挡高度变化时重新计算列表底部留白，并把当前命中项滚回可见区域。
        if (scrollView == null) return
        val nextInset = y.coerceAtLeast(0)
        if (bottomInset == nextInset) return
        bottomInset = nextInset
        applyBottomPadding()
        currentMatchIndex.takeIf { it >= 0 }?.let(::scrollToMatch)
    }

    /**
     * Moves to the next match and stops at the last: with 3 matches, -1 goes to 0, 0 to 1, and 2
     * stays at 2. It returns true whenever any match exists, even if the index did not move.
     */
    override fun hasMatches(): Boolean {
        if (searchMatches.isEmpty()) return false
        val previous = currentMatchIndex
        currentMatchIndex = if (previous < 0) 0 else min(previous + 1, searchMatches.size - 1)
        refreshItemsAt(previous, currentMatchIndex)
        scrollToMatch(currentMatchIndex)
        return true
    }

    /**
     * Redraws every row because matches can change on any of them, then returns the new match
     * count.
     */
    override fun findMatch( keyword: String): Int {
        // 重新计算命中并刷新高亮，然后滚动到当前命中的那一条。
        searchQuery = keyword
        rebuildSearchMatches()
        todoAdapter?.notifyDataSetChanged()
        updateFooterVisibility()
        scrollToMatch(currentMatchIndex)
        return searchMatches.size
    }

    /**
     * Moves to the previous match and stops at 0; from -1 it also lands on 0.
     */
    override fun isActive(): Boolean {
        if (searchMatches.isEmpty()) return false
        val previous = currentMatchIndex
        currentMatchIndex = if (previous < 0) 0 else (previous - 1).coerceAtLeast(0)
        refreshItemsAt(previous, currentMatchIndex)
        scrollToMatch(currentMatchIndex)
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        parentFragmentManager.setFragmentResultListener(
            "selretra_todo_delete",
            this,
            FragmentResultCallback(this, 2)::accept,
        )
        viewModelLazy.value.detail.observe(viewLifecycleOwner, TodoSwipeCallback(this, 1)::invoke)
        viewModelLazy.value.todoState.observe(viewLifecycleOwner, TodoSwipeCallback(this, 0)::invoke)
        viewModelLazy.value.translationMode.observe(viewLifecycleOwner) { mode ->
            translationMode = mode
            todoAdapter?.notifyDataSetChanged()
        }
        if (todos.isEmpty() && !loaded) {
            showLoadingState()
        }
    }

    // 给某一行的原文或译文叠加搜索高亮；当前命中项使用单独的颜色。
    fun applySearchHighlight(spannable: Spannable, rowIndex: Int, isTranslation: Boolean) {
        if (searchQuery.isEmpty()) return
        val length = spannable.length
        searchMatches.forEachIndexed { index, match ->
            if (match.rowIndex == rowIndex && match.isTranslation == isTranslation) {
                val start = match.range.first.coerceIn(0, length)
                val end = (match.range.last + 1).coerceIn(0, length)
                if (start < end) {
                    val current = index == currentMatchIndex
                    val background = if (current) currentMatchBackgroundColor else matchBackgroundColor
                    val foreground = if (current) currentMatchTextColor else normalTextColor
                    spannable.setSpan(BackgroundColorSpan(background), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(ForegroundColorSpan(foreground), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    /**
     * Builds a 52dp square with 16dp rounded corners in the given color, holding a centred 20dp
     * icon; ColorStateList.valueOf(-1) tints the icon opaque white.
     */
    fun createIconButton(
        density: Float,
        colorRes: Int,
        iconRes: Int,
        description: String,
        marginStart: Int,
        onClick: () -> Unit,
    ): FrameLayout {
        return FrameLayout(requireContext()).apply {
            background = GradientDrawable().apply {
                cornerRadius = 16 * density
                setColor(ContextCompat.getColor(requireContext(), colorRes))
            }
            contentDescription = description
            layoutParams = LinearLayout.LayoutParams(
                (52 * density).toInt(),
                (52 * density).toInt()
            ).apply {
                this.marginStart = marginStart
            }
            setOnClickListener { onClick() }
            addView(ImageView(requireContext()).apply {
                setImageResource(iconRes)
                imageTintList = ColorStateList.valueOf(-1)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                layoutParams = FrameLayout.LayoutParams(
                    (20 * density).toInt(),
                    (20 * density).toInt()
                ).apply {
                    gravity = Gravity.CENTER
                }
            })
        }
    }

    /**
     * Looks the row up by id rather than by position, so it still works after rows have shifted;
     * an unknown id does nothing.
     */
    fun notifyTodoChanged(todoId: String) {
        val index = todos.indexOfFirst { it.id == todoId }
        if (index >= 0) {
            todoAdapter?.notifyItemChanged(index)
        }
    }

    /**
     * When the id is already in focusedSnapshots, the focus is removed; otherwise it is added and
     * then read back, because the attention id comes only from getAttentionState. Only an
     * existing, active state with a positive id is cached, preferring the stored content over the
     * passed text; anything else is reported with code -1.
     */
    fun toggleFocus(todoId: String, content: String) {
        if (focusedSnapshots.containsKey(todoId)) {
            lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    DailyReviewApi.unfocusBySource(2, todoId)
                }
                if (result != 0) {
                    showToggleError(result, "unfocusBySource", todoId)
                    return@launch
                }
                focusedSnapshots.remove(todoId)
                notifyTodoChanged(todoId)
                // If the fragment has lost its context, the map and row are still updated but no
                // toast is shown.
                val context = context ?: return@launch
                ToastUtils.showResourceText(
                    context = context,
                    resId = R.string.easy_memo_todo_focus_removed,
                    style = ToastUtils.Style.SUCCESS,
                )
            }
            return
        }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                DailyReviewApi.addAttention(2, todoId, content)
            }
            if (result != 0) {
                showToggleError(result, "addAttention", todoId)
                return@launch
            }
            val state = withContext(Dispatchers.IO) {
                DailyReviewApi.getAttentionState(2, todoId)
            }
            if (state.exists && state.active && state.attentionId > 0L) {
                val snapshot = if (state.content.isNotEmpty()) state.content else content
                focusedSnapshots[todoId] = FocusedInfo(state.attentionId, snapshot)
                notifyTodoChanged(todoId)
                val context = context ?: return@launch
                ToastUtils.showResourceText(
                    context = context,
                    resId = R.string.easy_memo_todo_focus_added,
                    style = ToastUtils.Style.SUCCESS,
                )
                return@launch
            }
            showToggleError(-1, "getAttentionState", todoId)
        }
    }

    /**
     * Uses the larger inset, for example a keyboard of 800 and a bottom inset of 300 gives 800 px.
     * clipToPadding is off, so rows can scroll into the padded area.
     */
    fun applyBottomPadding() {
        val view = scrollView ?: return
        val bottom = max(topInset, bottomInset)
        if (view.paddingBottom == bottom) return
        view.clipToPadding = false
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottom)
    }


    /**
     * Later rows are rebound as well as the removed one, because their positions, and with them
     * their row indices, have shifted. Only when persist is true is the list marked dirty and
     * saved.
     */
    fun removeTodoAt(index: Int, persist: Boolean) {
        val todo = todos.getOrNull(index) ?: return
        if (focusedTodoId == todo.id) {
            focusedTodoId = null
            selectedTodoId = null
            hideKeyboard()
        }
        todos.removeAt(index)
        todoAdapter?.notifyItemRemoved(index)
        todoAdapter?.notifyItemRangeChanged(
            index,
            todos.size - index,
            null,
        )
        updateListVisibility()
        updateFooterVisibility()
        refreshDetailState()
        if (persist) {
            dirty = true
            submitNow(null)
        }
    }

    fun updateViewState() {
        if (loaded || todos.isNotEmpty()) {
            loadingView?.takeIf { it.isVisible }?.let {
                it.stop()
                it.visibility = View.GONE
            }
        } else {
            showLoadingState()
        }
        updateListVisibility()
        updateFooterVisibility()
        updateDetailActivity()
    }

    /**
     * Hides the list, footer and empty state while loading, so only the loading view is seen.
     */
    fun showLoadingState() {
        loadingView?.visibility = View.VISIBLE
        loadingView?.start()
        todoList?.visibility = View.GONE
        actionBar?.visibility = View.GONE
        emptyState?.visibility = View.GONE
    }

    fun updateListVisibility() {
        emptyState?.visibility = if (shouldShowEmptyState()) View.VISIBLE else View.GONE
        todoList?.visibility = if (todos.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * The footer is hidden while the loading view is visible, in search mode, before loading, and
     * whenever the empty state is shown.
     */
    fun updateFooterVisibility() {
        val hasFocus = loadingView?.isVisible == true
        val show = loaded && !readOnly && !hasFocus && !shouldShowEmptyState()
        actionBar?.visibility = if (show) View.VISIBLE else View.GONE
        val editing = focusedTodoId != null || selectedTodoId != null
        addButton?.visibility = if (editing) View.GONE else View.VISIBLE
        addTextView?.visibility = if (editing) View.VISIBLE else View.GONE
    }

    /**
     * True only when loading is done, the list is empty, search is off and the loading view is not
     * visible.
     */
    fun shouldShowEmptyState(): Boolean {
        return todos.isEmpty() && loaded && !readOnly && loadingView?.isVisible != true
    }

    /**
     * The keyboard height is stored as topInset first. On gaining focus the edited row is scrolled
     * into view. On losing focus the method acts only when focusedTodoId is set and selectedTodoId
     * is null: it clears editing, drops blank rows and saves.
     */
    fun handleFocusChanged(keyboard: Int, focused: Boolean) {
        if (scrollView == null) return
        topInset = keyboard
        applyBottomPadding()
        if (focused) {
            focusedTodoId?.let(::scrollToTodoId)
            return
        }
        if (focusedTodoId == null || selectedTodoId != null) {
            return
        }
        focusedTodoId = null
        selectedTodoId = null
        val view = todoList?.findFocus()
        view?.clearFocus()
        hideKeyboard()
        removeBlankTodos()
        submitNow(null)
    }

    /**
     * Turns match indices into row indices, skipping -1 and indices that are out of range; the set
     * means two matches in the same row refresh it only once.
     */
    fun refreshItemsAt( first: Int, second: Int) {
        val positions = listOf(first, second)
            .filter { it in searchMatches.indices }
            .map { match -> searchMatches[match].rowIndex }
            .filter { it in todos.indices }
            .toSet()
        positions.forEach { todoAdapter?.notifyItemChanged(it) }
    }

    /**
     * Searches the lowercased text for a key the caller has already lowercased. Each next search
     * starts at the previous end, so hits do not overlap, for example "aaaa" with "aa" gives 0..1
     * and 2..3.
     */
    fun addSearchKeys( text: String, key: String, stride: Int, rowIndex: Int, isTranslation: Boolean) {
        if (text.isEmpty()) return
        val query = text.lowercase()
        var start = query.indexOf(key)
        while (start >= 0) {
            val end = start + stride
            searchMatches.add(TodoSearchMatch(rowIndex, start until end, isTranslation))
            start = query.indexOf(key, end)
        }
    }

    /**
     * Matches are ordered by row, and within a row the original comes before the translation; the
     * first match becomes current when there is any.
     */
    fun rebuildSearchMatches() {
        searchMatches.clear()
        currentMatchIndex = -1
        if (searchQuery.isEmpty()) {
            return
        }
        val key = searchQuery.lowercase()
        val includeOriginal = translationMode != TranslationMode.TRANSLATION_ONLY
        todos.forEachIndexed { rowIndex, todo ->
            if (includeOriginal) {
                addSearchKeys(todo.name, key, searchQuery.length, rowIndex, false)
            }
            val translation = todo.translatedName.trim()
            if (translationMode != TranslationMode.OFF && translation.isNotEmpty()) {
                addSearchKeys(
                    translation,
                    key,
                    searchQuery.length,
                    rowIndex,
                    isTranslation = true,
                )
            }
        }
        if (searchMatches.isNotEmpty()) {
            currentMatchIndex = 0
        }
    }

    fun updateDetailActivity() {
        val activity = activity as? SelreTraDetailActivity ?: return
        val editableTodos = todos.map {
            RecordTodoItem(
                todoType = it.todoType,
                name = it.name,
            )
        }.filter { it.name.trim().isNotEmpty() }
        val hasOnlyOriginalTodos = editableTodos.isNotEmpty() && editableTodos.all {
            it.todoType == 0
        }
        activity.updateTabState(
            currentTabIndex = 2,
            showQuery = hasOnlyOriginalTodos,
        )
    }

    fun refreshDetailState() {
        val activity = activity as? SelreTraDetailActivity ?: return
        activity.updateFabVisibility()
        updateDetailActivity()
    }

    /**
     * Clicks are ignored in search mode, for rows with status 2 (which submitNow saves with a
     * completion time), and for rows in translation-only mode that have a non-blank translation.
     */
    fun onTodoClicked(position: Int) {
        // 点击待办项后把它标记成当前编辑项，并滚动到它的位置。
        if (readOnly) return
        dismissTip()
        val todo = todos.getOrNull(position) ?: return
        if (todo.status == 2) return
        if (translationMode == TranslationMode.TRANSLATION_ONLY && todo.translatedName.trim().isNotEmpty()) return
        val id = todo.id
        focusedTodoId = id
        selectedTodoId = id
        todoAdapter?.notifyItemChanged(position)
        updateFooterVisibility()
        scrollToTodoId(id)
    }

    /**
     * For example, one saved blank row and one blank draft are both removed and the list is marked
     * dirty; if only a blank draft is removed, dirty is left unchanged.
     */
    fun removeBlankTodos() {
        // 已保存过的待办被清空后删除，需要重新提交；空草稿删除则不需要。
        val hadBlank = todos.any {
            !it.isDraft && it.name.trim().isEmpty()
        }
        val removed = todos.removeAll { it.name.trim().isEmpty() }
        if (hadBlank) {
            dirty = true
        }
        if (removed) {
            todoAdapter?.notifyDataSetChanged()
            refreshDetailState()
        }
        updateListVisibility()
        updateFooterVisibility()
    }

    /**
     * Posted, so the scroll runs after any pending layout has placed the row.
     */
    fun scrollToTodoId( id: String) {
        val view = scrollView ?: return
        val list = todoList ?: return
        val index = todos.indexOfFirst { it.id == id }
        if (index < 0) return
        list.post(InputStateTask(this, view, list, index, 4))
    }

    /**
     * Returns false when the row has no view holder yet. The row's rect is moved into scroll-view
     * coordinates and 72dp of space is added below it. The view scrolls only downward, for example
     * viewport 1000, scrollY 0 and rect bottom 1100 give 1172, so it scrolls to 172.
     */
    fun scrollChildIntoView( scrollView: NestedScrollView, recyclerView: RecyclerView, index: Int): Boolean {
        val itemView = recyclerView.findViewHolderForAdapterPosition(index)?.itemView ?: return false
        val rect = Rect()
        itemView.getDrawingRect(rect)
        scrollView.offsetDescendantRectToMyCoords(itemView, rect)
        val spacing = (72 * resources.displayMetrics.density).toInt()
        val viewport = scrollView.height - max(topInset, bottomInset)
        val bottom = rect.bottom + spacing
        if (viewport > 0 && bottom > scrollView.scrollY + viewport) {
            scrollView.smoothScrollTo(0, bottom - viewport)
        }
        return true
    }

    /**
     * An index outside searchMatches, including -1, does nothing.
     */
    fun scrollToMatch( index: Int) {
        val match = searchMatches.getOrNull(index) ?: return
        val density = resources.displayMetrics.density
        todoList?.post(ScrollOrLayoutTask(this, match, density, 0))
    }

    /**
     * Both add buttons come from here; the icon's side equals the 16dp horizontal padding.
     */
    fun createFocusButton( density: Float, params: LinearLayout.LayoutParams): LinearLayout {
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            setBackgroundResource(R.drawable.bg_easy_memo_btn)
            val horizontal = (16 * density).toInt()
            val vertical = (12 * density).toInt()
            setPadding(horizontal, vertical, horizontal, vertical)
            contentDescription = getString(R.string.easy_memo_todo_add_action)
            layoutParams = params
            setOnClickListener(TodoClickListener(this@SelreTraTodoFragment, 1))
            addView(ImageView(requireContext()).apply {
                setImageResource(R.drawable.ic_selretra_add)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                layoutParams = LinearLayout.LayoutParams(horizontal, horizontal)
            })
            addView(TextView(requireContext()).apply {
                text = getString(R.string.easy_memo_todo_add_action)
                textSize = 14f
                setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_white))
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = (8 * density).toInt()
                }
            })
        }
    }

    /**
     * The log cause joins the failing step with "_result", for example "addAttention_result".
     */
    fun showToggleError(result: Int, reason: String, todoId: String) {
        Logger.e("SelreTraTodoFragment", "toggleFocus failed: cause=${reason}_result rc=$result todoId=$todoId")
        val context = context ?: return
        ToastUtils.showResourceText(
            context = context,
            resId = R.string.easy_memo_todo_toggle_error,
            style = ToastUtils.Style.ERROR,
        )
    }

    /**
     * The list is copied and cleared before the calls, so a callback that calls submitNow again
     * can queue a new callback without it being run in this pass.
     */
    fun deliverCallbacks(result: Int) {
        if (pendingCallbacks.isEmpty()) return
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        callbacks.forEach { it.invoke(result) }
    }

    fun dismissTip() {
        tipRef?.get()?.let(SwipeRevealLayout::closeIfOpen)
        tipRef = null
    }

    /**
     * Blank rows are always dropped and a save is attempted, but the keyboard is hidden only if a
     * row was being edited.
     */
    fun resetEditing() {
        // 关闭当前 Tab 或结束编辑时，优先收掉可能遮住列表的临时状态。
        dismissTip()
        if (focusedTodoId != null || selectedTodoId != null) {
            hideKeyboard()
        }
        focusedTodoId = null
        selectedTodoId = null
        removeBlankTodos()
        submitNow(null)
    }

    fun submitNow( callback: SubmitCallback?) {
        // 把非空待办整体提交给引擎；提交进行中再次调用时只把回调排队。
        pendingScroll?.let(mainHandler::removeCallbacks)
        if (saving) {
            if (callback != null) {
                pendingCallbacks.add(callback)
            }
            return
        }
        if (!dirty) {
            callback?.invoke(0)
            return
        }
        if (callback != null) {
            pendingCallbacks.add(callback)
        }
        // A missing draft or record id fails every queued callback with -1 and leaves dirty set.
        val value = draft ?: run {
            deliverCallbacks(-1)
            return
        }
        val recordId = value.id ?: run {
            deliverCallbacks(-1)
            return
        }
        val normalizedTodos = todos.filter { it.name.trim().isNotEmpty() }
        val now = System.currentTimeMillis()
        // Timestamps of 0 or less become the current time, for example a new row with createdAtMs
        // 0 is sent with now. Status is reduced to 2 or 0, and only status 2 gets a completion
        // time.
        val models = normalizedTodos.mapTo(ArrayList(normalizedTodos.size)) {
            Todo(
                createdAtMs = it.createdAtMs.takeIf { create -> create > 0L } ?: now,
                completedAtMs = if (it.status == 2) {
                    it.completedAtMs.takeIf { complete -> complete > 0L } ?: now
                } else {
                    0L
                },
                updatedAtMs = it.updatedAtMs.takeIf { update -> update > 0L } ?: now,
                status = if (it.status == 2) 2 else 0,
                todoType = it.todoType,
                todoId = it.id,
                name = it.name.trim(),
                "",
            )
        }
        // dirty is cleared before the save starts, so any edit during the save sets it again and
        // is caught below.
        saving = true
        dirty = false
        // Ids sent in this save; rows added while it runs stay drafts after it succeeds.
        val keptIds = normalizedTodos.mapTo(HashSet(normalizedTodos.size)) { it.id }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                SelreTraEngine.editTodos(recordId, models)
            }
            saving = false
            // On failure the list is marked dirty again, so the next call resends it.
            if (result != 0) {
                dirty = true
                Logger.e("SelreTraTodoFragment", "editTodos failed: cause=engine_result rc=$result recordId=$recordId")
                deliverCallbacks(result)
            } else {
                hasEdited = true
                todos.forEach {
                    if (keptIds.contains(it.id)) {
                        it.isDraft = false
                    }
                }
                // If callbacks are waiting, the save is run again at once and they are answered by
                // that next save; otherwise another save is scheduled a second later.
                if (dirty) {
                    // 提交期间又有修改：有等待的回调就立即再提交，否则延迟一秒再提交。
                    if (pendingCallbacks.isNotEmpty()) {
                        submitNow(null)
                        return@launch
                    } else {
                        pendingScroll?.let(mainHandler::removeCallbacks)
                        val scroll = FragmentTaskRunnable(this@SelreTraTodoFragment, 4)
                        pendingScroll = scroll
                        mainHandler.postDelayed(scroll, 1_000L)
                    }
                }
                syncFocusedSnapshots()
                val iterator = focusedSnapshots.keys.iterator()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    if (todos.none { it.id == key }) {
                        iterator.remove()
                    }
                }
                deliverCallbacks(result)
            }
        }
    }

    /**
     * Reloads all active focus records with source type 2, keyed by their source reference id, and
     * replaces the cache whole; the list is redrawn only when the new map differs.
     */
    suspend fun refreshFocusedTodos() {
        val latest = withContext(Dispatchers.IO) {
            DailyReviewApi.queryActiveAttentions()
                .filter { it.sourceType == 2 }
                .associate {
                    it.sourceRefId to FocusedInfo(it.id, it.content)
                }
        }
        if (latest == focusedSnapshots) return
        focusedSnapshots.clear()
        focusedSnapshots.putAll(latest)
        todoAdapter?.notifyDataSetChanged()
    }

    suspend fun syncFocusedSnapshots() {
        if (focusedSnapshots.isEmpty()) return
        // 把内容已改动、且仍被关注的待办文本同步到对应的关注记录。
        val updates = todos.mapNotNull { todo ->
            val snapshot = focusedSnapshots[todo.id] ?: return@mapNotNull null
            todo.name.trim().takeIf { it.isNotEmpty() && snapshot.snapshot != it }?.let {
                Triple(todo.id, snapshot.attentionId, it)
            }
        }
        if (updates.isEmpty()) return
        val synced = withContext(Dispatchers.IO) {
            updates.mapNotNull { (todoId, attentionId, content) ->
                val result = DailyReviewApi.updateAttention(attentionId, content)
                if (result != 0) {
                    Logger.e("SelreTraTodoFragment", "updateAttention failed: cause=native_result rc=$result attentionId=$attentionId")
                }
                (result == 0).takeIf { it }?.let {
                    Triple(todoId, attentionId, content)
                }
            }
        }
        synced.forEach { (todoId, _, content) ->
            focusedSnapshots[todoId]?.snapshot = content
        }
    }

    /**
     * Uses the root view's window token; with no context or view it does nothing.
     */
    fun hideKeyboard() {
        val manager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    fun hasFocusedContent(): Boolean {
        return todos.any {
            it.todoType != 0 && it.name.trim().isNotEmpty()
        }
    }
}
