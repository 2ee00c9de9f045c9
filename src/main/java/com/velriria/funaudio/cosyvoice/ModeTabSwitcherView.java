/*
 * Horizontal tab strip for keyboard modes. setTabs builds one icon or text view per KeyboardTab
 * inside a scroller. onMeasure widens every tab to the widest one, at least minTabWidth, and sizes
 * the strip to show at most three tabs plus padding. Selecting a tab recolours the labels, moves a
 * background indicator under it and schedules a scroll sync, while scrollTargetFor keeps one tab
 * left of the selection. Indicator work needs measured child positions, so requests made before
 * the first onLayout are deferred through indicatorPending and completed there; onTabScrolled lets
 * a drag drive the indicator, colours and scroll directly.
 */
package com.velriria.funaudio.cosyvoice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardTab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 基于 HorizontalScrollView 实现的滚动式标签选择器。
 * 最多按三个标签的宽度显示，超出部分通过水平滚动查看。
 *
 * 背景为圆角轮廓，选中项由带动画的指示器标记。
 */
public class ModeTabSwitcherView extends FrameLayout {

    public static final int DEFAULT_TAB = 0;
    /**
     * Background slider inside the same content frame as the tab row; after construction its width
     * and translationX change only through setIndicator.
     */
    public final View indicator;
    public final ModeTabScroller scroller;
    public final LinearLayout tabRow;
    /**
     * Parallel to tabs: index i here is the view for tabs.get(i), and setTabs rebuilds both
     * together.
     */
    public final ArrayList<View> tabViews = new ArrayList<>();
    /** 标签项最大宽度缓存（px）。由 onMeasure 计算，供 onLayout/滚动共享使用。 */
    public int maxTabWidth = 0;
    /**
     * Drives the indicator animation; it is cancelled before a new target is applied and when a
     * drag takes over.
     */
    public ValueAnimator widthAnimator;
    /**
     * Cancelled and cleared when a drag in onTabScrolled takes over the scroll position.
     */
    public ValueAnimator scrollAnimator;
    /** 当前标签列表，初始为空列表。 */
    public List<KeyboardTab> tabs = Collections.emptyList();
    /** 当前选中标签索引，初始为第一个标签（index=0）。 */
    public int selectedTab = DEFAULT_TAB;
    /** 最近一次选中的文本标签索引，-1 表示尚无。 */
    public int textTab = -1;
    /** 语音标签索引。 */
    public int voiceTab = -1;
    public final int horizontalPadding;
    public final int indicatorHeight;
    /**
     * Subtracted from both sides of a tab, so the indicator is the tab's width minus twice this
     * inset and starts this far right of the tab's left edge.
     */
    public final int indicatorInset;
    /**
     * Floor applied to the common tab width in onMeasure.
     */
    public final int minTabWidth;
    public final int indicatorLength;
    public final float indicatorOffset;
    /**
     * 4 dp converted to pixels and rounded; for example, density 2.0 gives 8 px.
     */
    public final int edgePadding = Math.round(getResources().getDisplayMetrics().density * 4.0f);
    public TabSelectionListener listener;
    /** 上一次选中的标签索引，首次布局补执行指示器动画时作为起点。 */
    public int previousTab = DEFAULT_TAB;
    /** onLayout 是否已执行过，未执行前测量值不可信。 */
    public boolean laidOut = false;
    /**
     * 上一次布局时的 maxTabWidth 缓存，
     * 宽度变化时需强制重同步指示器和滚动位置。
     */
    public int lastLayoutTab = DEFAULT_TAB;
    /** 指示器当前显示的像素宽度，供实时插值 from 端使用。 */
    public int indicatorWidth = 0;
    /** updateIndicator 因标签尚未测量被跳过标记，等 onLayout 完成后补执行 */
    public boolean indicatorPending = false;

    /** 为 true 时 onLayout 不再安排滚动同步。 */
    public boolean scrollPending = false;

    /**
     * 初始化标签选择器 —— 缓存资源、创建指示器和滚动视图。
     */
    public ModeTabSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // ── 资源读取 ──
        this.horizontalPadding = getResources().getDimensionPixelSize(R.dimen.mode_tab_horizontal_padding);
        int height = getResources().getDimensionPixelSize(R.dimen.mode_tab_indicator_height);
        int width = getResources().getDimensionPixelSize(R.dimen.mode_tab_indicator_length);
        int inset = getResources().getDimensionPixelSize(R.dimen.mode_tab_indicator_inset);
        float yOffset = getResources().getDimensionPixelSize(R.dimen.mode_tab_indicator_offset);
        this.indicatorHeight = height;
        this.indicatorLength = width;
        this.indicatorOffset = yOffset;
        this.indicatorInset = inset;
        this.minTabWidth = getResources().getDimensionPixelSize(R.dimen.mode_tab_min_width);

        int scrollViewHeight = getResources().getDimensionPixelSize(R.dimen.mode_tab_strip_height);

        // ── 背景视图：圆角矩形背景与描边由该视图承载 ──
        FrameLayout bgView = new FrameLayout(context);
        bgView.setBackgroundResource(R.drawable.bg_mode_tab_switcher);
        bgView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        // clipToOutline cuts the scroller and everything inside it to the outline the provider
        // supplies, which is built from the strip height.
        bgView.setOutlineProvider(new RoundOutlineProvider(scrollViewHeight, 0));
        bgView.setClipToOutline(true);
        this.addView(bgView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // ── 内容视图：背景滑块居于标签之下，tabRow 负责标签布局 ──
        FrameLayout content = new FrameLayout(context);

        indicator = new View(context);
        indicator.setBackgroundResource(R.drawable.bg_mode_tab_indicator);
        // The indicator starts 0 px wide; its real width arrives through setIndicator once the
        // tabs are measured.
        FrameLayout.LayoutParams indParams = new FrameLayout.LayoutParams(0, height);
        indParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // Added before tabRow so the indicator draws underneath the labels.
        content.addView(indicator, indParams);

        tabRow = new LinearLayout(context);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(tabRow, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL));

        // ── 滚动视图 ──
        scroller = new ModeTabScroller(this, context);
        scroller.setHorizontalScrollBarEnabled(false);
        // fillViewport false keeps the content at its wrapped width, so it can be wider than the
        // scroller and be scrolled.
        scroller.setFillViewport(false);
        scroller.setOverScrollMode(OVER_SCROLL_NEVER);
        scroller.addView(content, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        bgView.addView(scroller, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // tabs starts empty, so both loops touch no views here, although updateContentDescriptions
        // still requests a layout.
        updateContentDescriptions();
        updateTabColors(selectedTab);
    }

    /**
     * Colours each tab active or inactive: icons through their image tint, text views through
     * their text colour. An index outside the list, such as -1, leaves every tab inactive.
     */
    public final void updateTabColors(int selectedTabIndex) {
        int active = getContext().getColor(R.color.mode_tab_text_active);
        int inactive = getContext().getColor(R.color.mode_tab_text_inactive);
        for (int i = 0; i < tabViews.size(); i++) {
            View tabView = tabViews.get(i);
            boolean isSelected = (i == selectedTabIndex);
            if (tabView instanceof ImageView) {
                ((ImageView) tabView).setImageTintList(
                        ColorStateList.valueOf(isSelected ? active : inactive));
            } else if (tabView instanceof TextView) {
                ((TextView) tabView).setTextColor(isSelected ? active : inactive);
            }
        }
    }

    /**
     * Layout params are reassigned only when the width changes, because setLayoutParams triggers a
     * new layout, while translationX alone only redraws.
     */
    public final void setIndicator(int width, float tx) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) indicator.getLayoutParams();
        if (lp.width != width) {
            lp.width = width;
            indicator.setLayoutParams(lp);
        }
        indicator.setTranslationX(tx);
    }

    /**
     * Example with 5 tabs, maxTabWidth 100 and a 300 px scroller: tab 3 gives before = min(2, 2) =
     * 2, offset 200, and maxScrollX is 200, so the result is 200. Tab 4 is clamped to the same
     * 200, and tab 0 gives 0.
     */
    public final int scrollTargetFor(int tab) {
        int itemCount = tabs.size();
        // 前项数：选中索引减一（左侧留一个位置），限制在 [0, max(0, count-3)]
        int before = Math.max(0, Math.min(tab - 1, Math.max(0, itemCount - 3)));
        // 自适应宽度下，每项宽度 = maxTabWidth。直接用 before*maxTabWidth 精确对齐。
        int offset = before * Math.max(maxTabWidth, 0);
        // clamp 到 maxScrollX()
        return Math.min(offset, maxScrollX());
    }

    /**
     * Returns false and logs for any index outside [0, tabs.size()), and callers then return
     * without changing the selection.
     */
    public final boolean checkTab(int index, String caller) {
        if (index < 0 || index >= tabs.size()) {
            Logger.INSTANCE.e("ModeTabSwitcherView", "checkTab: invalid mode tab=" + index + " count=" + tabs.size() + " from=" + caller);
            return false;
        }
        return true;
    }

    /**
     * Returns null instead of throwing for out-of-range indexes; updateIndicator, onTabScrolled
     * and onLayout bail out on that null.
     */
    public final View getTabView(int index) {
        return (index >= 0 && index < tabViews.size()) ? tabViews.get(index) : null;
    }

    /**
     * Content width is taken as tabs.size() * maxTabWidth, matching the equal widths set in
     * onMeasure; for example, 2 tabs of 100 px in a 300 px scroller give 0.
     */
    public final int maxScrollX() {
        return Math.max(0, tabs.size() * maxTabWidth - scroller.getWidth());
    }

    /**
     * Places the indicator under selectedTab, inset on both sides. With no view for that index it
     * does nothing. With an unmeasured view it only sets indicatorPending, and only when animate
     * is true, so onLayout can finish the job.
     */
    public final void updateIndicator(boolean animate) {
        View target = getTabView(selectedTab);
        if (target == null) {
            return;
        }
        if (target.getWidth() <= 0) {
            if (animate) indicatorPending = true;
            return;
        }
        indicatorPending = false;
        // Example: a 120 px tab at left 240 with an inset of 8 gives width 104 at x 248.
        final int targetW = target.getWidth() - indicatorInset * 2;
        final float targetX = target.getLeft() + indicatorInset;
        // A running animation is cancelled first so it cannot keep writing the old target over the
        // new one.
        if (widthAnimator != null) {
            widthAnimator.cancel();
            widthAnimator = null;
        }
        if (!animate) {
            // The snap path also records indicatorWidth, so a later animation starts from this
            // width.
            setIndicator(targetW, targetX);
            indicatorWidth = targetW;
            return;
        }
        // 动画从当前实际宽度出发，避免从旧目标宽度突变。
        final int from = indicatorWidth > 0 ? indicatorWidth : indicator.getWidth();
        final float fromX = indicator.getTranslationX();
        widthAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Runs 200 ms with easing out; each frame is applied by TabIndicatorAnimator.
        widthAnimator.setDuration(200L);
        widthAnimator.setInterpolator(new DecelerateInterpolator());
        widthAnimator.addUpdateListener(new TabIndicatorAnimator(this, from, targetW, fromX, targetX));
        widthAnimator.start();
    }

    /**
     * 当前选中的标签索引。
     */
    public int getSelectedTab() {
        return selectedTab;
    }

    /**
     * 当前标签数量。
     */
    public int getTabCount() {
        return tabs.size();
    }

    /**
     * 当前标签列表（只读）。
     */
    public List<KeyboardTab> getTabs() {
        // Wraps the current internal copy so callers cannot modify it. setTabs assigns a new list
        // rather than editing this one, so an earlier returned view keeps showing the old tabs.
        return Collections.unmodifiableList(tabs);
    }

    /**
     * 最近一次选中的文本标签索引。
     */
    public int getTextTab() {
        return textTab;
    }

    /**
     * 语音标签的索引。
     */
    public int getVoiceTabIndex() {
        return voiceTab;
    }

    /**
     * Only a voice tab shown as an ImageView gets a description, looked up through the context
     * returned by LocaleManager.applyLocale; text tabs are left alone. requestLayout then has the
     * tabs measured again.
     */
    public final void updateContentDescriptions() {
        Context ctx = LocaleManager.applyLocale(getContext());
        for (int i = 0; i < tabs.size(); i++) {
            KeyboardTab tab = tabs.get(i);
            // The bounds check tolerates tabs and tabViews being out of step.
            View tabView = i < tabViews.size() ? tabViews.get(i) : null;
            if (tabView instanceof ImageView && tab.isVoice) {
                tabView.setContentDescription(ctx.getString(R.string.mode_tab_voice));
            }
        }
        requestLayout();
    }

    public final void scheduleScroll(boolean animate) {
        // The work is posted to the scroller, so it runs on a later turn of the UI thread rather
        // than inside the current call.
        scroller.post(new UiActionTask(this, animate, 2));
    }

    /**
     * Follows a drag from position toward nextPosition: offset, clamped to 0..1, blends the
     * indicator's width and x, the colours flip at the halfway point, and the scroll offset is
     * blended between both tabs' scrollTargetFor values, capped at maxScrollX.
     */
    public final void onTabScrolled(int position, float offset, int nextPosition) {
        View cur = getTabView(position);
        View nxt = getTabView(nextPosition);
        if (cur == null) return;
        // A missing next view blends the current tab with itself, so the indicator stays on the
        // current tab.
        if (nxt == null) nxt = cur;
        if (cur.getWidth() <= 0 || nxt.getWidth() <= 0) return;

        // 滚动期间取消指示器动画，指示器由手指拖动实时接管。
        if (widthAnimator != null) {
            widthAnimator.cancel();
            widthAnimator = null;
        }
        indicatorPending = false;  // 防止 onLayout 补执行覆盖手指拖动
        float frac = Math.max(0f, Math.min(1f, offset));
        int curW = cur.getWidth() - indicatorInset * 2;
        int nxtW = nxt.getWidth() - indicatorInset * 2;
        float curX = cur.getLeft() + indicatorInset;
        float nxtX = nxt.getLeft() + indicatorInset;
        // Example: widths 104 and 64 at offset 0.25 give round(104 - 40 * 0.25) = 94.
        int w = Math.round(curW + (nxtW - curW) * frac);
        float x = curX + (nxtX - curX) * frac;
        setIndicator(w, x);
        indicatorWidth = w;
        // At exactly 0.5 the next tab is already coloured active.
        updateTabColors(frac >= 0.5f ? nextPosition : position);

        // 联动滚动：根据滑动进度跟随目标标签位置。
        if (maxTabWidth <= 0 || scroller.getWidth() <= 0) return;
        // 取消进行中的滚动动画
        ValueAnimator oldSA = scrollAnimator;
        scrollAnimator = null;
        scrollPending = false;
        if (oldSA != null) {
            oldSA.cancel();
        }
        int curOff = scrollTargetFor(position);
        int nxtOff = scrollTargetFor(nextPosition);
        // Example with 5 tabs, maxTabWidth 100 and a 300 px scroller: dragging from tab 1 (target
        // 0) to tab 2 (target 100) at 0.4 scrolls to 40.
        int off = Math.min(
                Math.round(curOff + (nxtOff - curOff) * Math.max(0f, Math.min(1f, offset))),
                maxScrollX());
        if (scroller.getScrollX() != off) {
            scroller.scrollTo(off, 0);
        }
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // onLayout 前 getLeft()/getWidth() 未校准。等 onLayout 完成后再执行滚动和指示器布局。
        boolean wasLaidOut = laidOut;
        laidOut = true;
        // 标签宽度变化时需重新同步指示器和滚动位置。
        boolean widthChanged = (lastLayoutTab != maxTabWidth);
        lastLayoutTab = maxTabWidth;

        if (!wasLaidOut && indicatorPending) {
            // 首次布局：从上一个标签位置初始化，再动画到正确位置
            indicatorPending = false;
            View from = getTabView(previousTab);
            if (from != null) {
                int initW = from.getWidth() - indicatorInset * 2;
                // A previous tab that is unmeasured, or no wider than twice the inset, is skipped,
                // so the animation starts from the indicator's current state.
                if (initW > 0) {
                    setIndicator(initW, from.getLeft() + indicatorInset);
                    indicatorWidth = initW;
                }
            }
            updateIndicator(true);
        } else if (!wasLaidOut || changed || widthChanged) {
            // 首次布局或尺寸变化时直接定位
            updateIndicator(false);
        }

        // 布局后重新同步滚动位置。
        if ((!wasLaidOut || changed || widthChanged) && !scrollPending) {
            scheduleScroll(false);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 遍历所有标签项测量最大宽度。LinearLayout.LayoutParams 的标签临时按
        // WRAP_CONTENT 重新测量；否则直接取 getMeasuredWidth()。
        int maxW = 0;
        for (View c : tabViews) {
            ViewGroup.LayoutParams lp = c.getLayoutParams();
            int w;
            if (lp instanceof LinearLayout.LayoutParams) {
                // The width from the previous pass is saved and restored, so the natural width can
                // be measured without losing it.
                int savedW = lp.width;
                lp.width = LayoutParams.WRAP_CONTENT;
                // The first spec passed to measure, the width, is UNSPECIFIED and the second, the
                // height, is exactly indicatorHeight, which yields each tab's natural content
                // width.
                int indHSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                int indWSpec = MeasureSpec.makeMeasureSpec(indicatorHeight, MeasureSpec.EXACTLY);
                c.measure(indHSpec, indWSpec);
                w = c.getMeasuredWidth();
                lp.width = savedW;
            } else {
                // Tabs without LinearLayout params contribute whatever width they were last
                // measured at.
                w = c.getMeasuredWidth();
            }
            if (w > maxW) maxW = w;
        }

        // 最小标签宽度，避免标签过窄影响视觉和点击。
        maxW = Math.max(maxW, minTabWidth);

        maxTabWidth = maxW;

        // 统一所有标签到最大宽度
        for (View c : tabViews) {
            ViewGroup.LayoutParams lp = c.getLayoutParams();
            // Params are edited in place without setLayoutParams, because the row is measured
            // later in this same pass.
            if (lp instanceof LinearLayout.LayoutParams && lp.width != maxW) {
                lp.width = maxW;
            }
        }

        // 精确整机宽度：min(标签数, 3) * 最大标签宽度 + 固定内边距
        int count = tabs.size();
        // With no tabs, measuring falls back to FrameLayout's normal behaviour.
        if (count == 0 || maxTabWidth <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int vis = Math.min(count, 3);
        // Example: 5 tabs, maxTabWidth 100 and horizontalPadding 12 give 3 * 100 + 24 = 324 px.
        int drawerW = vis * maxTabWidth + horizontalPadding * 2;

        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        int finW = drawerW;
        // EXACTLY wins outright and AT_MOST caps the computed width; UNSPECIFIED, or AT_MOST with
        // size 0, keeps the computed width.
        if (specMode == MeasureSpec.EXACTLY) {
            finW = specSize;
        } else if (specMode == MeasureSpec.AT_MOST && specSize > 0) {
            finW = Math.min(drawerW, specSize);
        }

        // The chosen width is passed down as EXACTLY, so the children see a fixed strip width.
        int finSpec = MeasureSpec.makeMeasureSpec(finW, MeasureSpec.EXACTLY);
        super.onMeasure(finSpec, heightMeasureSpec);
    }

    /**
     * 设置标签列表：语音标签为图标，其余为文字，点击交给监听器。
     */
    public void setTabs(List<KeyboardTab> newTabs) {
        // Copies the list, so later changes made by the caller do not reach the view.
        tabs = new ArrayList<>(newTabs);
        tabViews.clear();
        tabRow.removeAllViews();
        // Reset here and then set to the last voice tab found, so with two voice tabs the later
        // index wins.
        voiceTab = -1;
        for (int i = 0; i < tabs.size(); i++) {
            KeyboardTab tab = tabs.get(i);
            View tabView;
            if (tab.isVoice) {
                ImageView icon = new ImageView(getContext());
                icon.setImageResource(tab.getIconRes());
                tabView = icon;
                voiceTab = i;
            } else {
                TextView text = new TextView(getContext());
                text.setText(tab.getLabel());
                text.setGravity(Gravity.CENTER);
                tabView = text;
            }
            // Each listener is built with its own index i.
            tabView.setOnClickListener(new DispatchingClickListener(this, i, 0));
            tabRow.addView(tabView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            tabViews.add(tabView);
        }
        // selectedTab falls back to 0 when the new list is too short, while textTab and
        // previousTab keep their old values.
        if (selectedTab >= tabs.size()) selectedTab = DEFAULT_TAB;
        updateContentDescriptions();
        updateTabColors(selectedTab);
    }

    /**
     * 设置标签选择监听器。
     */
    public void setListener(TabSelectionListener l) {
        this.listener = l;
    }

    /**
     * 切换至指定标签索引，指示器与滚动均带动画。
     */
    public void setSelectedTab(int index) {
        if (!checkTab(index, "setSelectedTab")) return;
        // Selecting the current tab again only resyncs scrolling.
        if (selectedTab == index) {
            scheduleScroll(true);
            return;
        }
        // 连续切换时，上次滑动尚未完成，保留更早的起点。
        if (!indicatorPending) previousTab = selectedTab;
        selectedTab = index;
        // textTab remembers the last non-voice selection; choosing the voice tab leaves it
        // unchanged.
        if (index != voiceTab) {
            textTab = index;
        }
        updateTabColors(index);
        // With unmeasured tabs this only sets indicatorPending, and onLayout later animates from
        // previousTab.
        updateIndicator(true);
        scheduleScroll(true);
    }

    /**
     * 瞬时切换标签，指示器直接定位，不做动画。
     */
    public void setSelectedTabImmediate(int index) {
        if (!checkTab(index, "setSelectedTabImmediate")) return;
        // Unlike setSelectedTab, this leaves previousTab untouched.
        selectedTab = index;
        if (index != voiceTab) {
            textTab = index;
        }
        indicatorPending = false;  // force direct create path
        updateTabColors(index);
        updateIndicator(false);
        // The indicator snaps, but the scroll sync is still requested with animate set to true.
        scheduleScroll(true);
    }

    /**
     * 锁定/解锁所有标签切换。
     */
    public void setTabEnabled(boolean enabled) {
        // Only existing views change; views built by a later setTabs start enabled again.
        for (View child : tabViews) {
            child.setEnabled(enabled);
            child.setClickable(enabled);
        }
    }

    /**
     * 设置当前最近的文本标签索引，语音标签或越界索引会被拒绝。
     */
    public void setTextTab(int index) {
        if (index < 0 || index >= tabs.size() || tabs.get(index).isVoice) {
            Logger.INSTANCE.e("ModeTabSwitcherView", "setTextTab: invalid text tab=" + index + " count=" + tabs.size());
            return;
        }
        textTab = index;
    }
}
