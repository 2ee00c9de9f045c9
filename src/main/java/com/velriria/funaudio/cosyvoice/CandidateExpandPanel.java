/*
 * Builds and drives an expanded candidate panel inside the given FrameLayout: a top bar with two
 * filter tabs and a collapse button, a body with a narrow scrolling column of segments beside a
 * candidate grid, and a floating backspace button. The constructor creates every view once and
 * hides the panel, and later calls only change data and visibility. filterMode decides which tab
 * looks selected, and setFilter asks the keyboard container behind listener to load candidates for
 * the new filter. updateCandidates and appendCandidates put candidates into the grid adapter,
 * while the loadingMore flag keeps paging to one request at a time. Adapter changes attempted
 * during a RecyclerView layout pass are re-posted to a later frame.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.Gravity;
import android.view.ViewGroup;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.ActivityListener;
import common.StateRunnable;

import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2;
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardContainerView;
import com.velriria.funaudio.cosyvoice.ui.widgets.LoadMoreCallback;

import java.util.Collections;
import java.util.List;

public final class CandidateExpandPanel {

    public final Context context;
    public final FrameLayout parentLayout;
    public final RecyclerView recyclerView;
    public final CandidateGridAdapter adapter;
    public final GridLayoutManager layoutManager;
    public final LinearLayout listContainer;
    public final ScrollView scrollView;
    public final TextView tabLeft;
    public final TextView tabRight;
    public final ImageView backspaceButton;
    public final GradientDrawable selectedBackground;
    /**
     * Only checked for null by triggerLoadMore; while unset, load-more requests end immediately.
     */
    public LoadMoreCallback loadMoreCallback;

    /**
     * Segment strings for the left column, read by renderCandidates and cast to String; it starts
     * as the immutable empty list, so it has to be replaced rather than added to.
     */
    public List candidates = Collections.EMPTY_LIST;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final StateRunnable backspaceRepeatTask = new StateRunnable(16, this);
    /**
     * While false, updateCandidates drops incoming data; reset sets it back to false.
     */
    public boolean expanded = false;
    /**
     * Set while a page load is outstanding; cleared by appendCandidates, updateCandidates and
     * reset, or at once when no load callback exists.
     */
    public boolean loadingMore = false;
    /**
     * 0 selects the left tab; updateTabStyles treats every other value as the right tab.
     */
    public int filterMode = 0;
    /**
     * Its target must be a KeyboardContainerView because reset and setFilter cast it; when null,
     * those methods skip all container work.
     */
    public ActivityListener listener;

    public CandidateExpandPanel(Context context, FrameLayout parentLayout) {
        this.context = context;
        this.parentLayout = parentLayout;
        float density = context.getResources().getDisplayMetrics().density;

        // The same column count feeds the adapter and the GridLayoutManager, so the adapter's
        // width calculations match the grid.
        int spanCount = context.getResources().getInteger(R.integer.candidate_grid_columns);

        this.adapter = new CandidateGridAdapter(context, spanCount);
        // Click and long-click each get their own ControllerHolder bound to this panel.
        this.adapter.clickListener = new ControllerHolder(this);
        this.adapter.longClickListener = new ControllerHolder(this);

        this.layoutManager = new GridLayoutManager(context, spanCount);
        this.layoutManager.setSpanSizeLookup(new SpanSizeProvider(this));

        this.recyclerView = new RecyclerView(context, null);
        this.recyclerView.setBackgroundColor(context.getColor(R.color.dq_key_background));
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addItemDecoration(new GridDividerDecoration(context));
        int paddingPx = (int) context.getResources().getDimension(R.dimen.candidate_recyclerview_padding_horizontal);
        this.recyclerView.setPadding(paddingPx, 0, paddingPx, 0);
        this.recyclerView.addOnLayoutChangeListener(new LayoutChangeListener(this, 0));
        this.recyclerView.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));

        // One drawable is shared by both tabs; updateTabStyles gives it to only one tab at a time.
        this.selectedBackground = new GradientDrawable();
        this.selectedBackground.setColor(context.getColor(R.color.dq_clipboard_accent));
        this.selectedBackground.setCornerRadius(12.0f * density);

        this.tabLeft = createTab(context.getString(R.string.candidate_tab_for_you));
        this.tabRight = createTab(context.getString(R.string.candidate_tab_trending));
        this.tabLeft.setOnClickListener(new ActionClickListener(this, 1));
        this.tabRight.setOnClickListener(new ActionClickListener(this, 2));

        // Both tabs share the width of the wider label
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(14.0f * density);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", 0));
        float maxTextWidth = Math.max(textPaint.measureText(this.tabLeft.getText().toString()), textPaint.measureText(this.tabRight.getText().toString()));
        // Width is the larger of 56dp and the rounded-up wider label plus 24dp, matching
        // createTab's 12dp padding on each side; e.g. at density 2 with labels of 50.3px and
        // 80.6px, ceil gives 81, plus 48 is 129, which beats 112, so both tabs become 129px wide.
        int tabWidth = (int) Math.max(56.0f * density, ((float) ((int) Math.ceil(maxTextWidth))) + (density * 24.0f));
        int tabHeight = (int) (density * 28.0f);
        // These params replace the wrap-content ones createTab set, so both tabs end up the same
        // size.
        this.tabLeft.setLayoutParams(new LinearLayout.LayoutParams(tabWidth, tabHeight));
        this.tabRight.setLayoutParams(new LinearLayout.LayoutParams(tabWidth, tabHeight));

        GradientDrawable tabContainerBg = new GradientDrawable();
        tabContainerBg.setColor(context.getColor(R.color.dq_clipboard_tab_bg));
        tabContainerBg.setCornerRadius(14.0f * density);
        LinearLayout tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(0);
        tabContainer.setBackground(tabContainerBg);
        // The same 2dp inset is reused below as the top bar's top padding.
        int containerPadding = (int) (2.0f * density);
        tabContainer.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
        tabContainer.addView(this.tabLeft);
        tabContainer.addView(this.tabRight);

        ImageView expandButton = new ImageView(context);
        expandButton.setImageResource(R.drawable.ic_chevron_down);
        expandButton.setColorFilter(context.getColor(R.color.dq_action_key_icon));
        expandButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int btnPadH = (int) (10.0f * density);
        int btnPadV = (int) (6.0f * density);
        expandButton.setPadding(btnPadH, btnPadV, btnPadH, btnPadV);
        // Same listener class as the tabs, told apart by action code 0.
        expandButton.setOnClickListener(new ActionClickListener(this, 0));

        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(0);
        topBar.setGravity(Gravity.TOP);
        topBar.setBackgroundColor(context.getColor(R.color.dq_key_background));
        int topPadH = (int) (8.0f * density);
        topBar.setPadding(topPadH, containerPadding, topPadH, 0);
        int btnSlot = (int) (40.0f * density);
        // The fixed spacer on the left is as wide as the expand button's slot on the right, so the
        // tab group between the two weighted spacers stays centered across the bar.
        topBar.addView(new View(context), new LinearLayout.LayoutParams(btnSlot, 1));
        topBar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1.0f));
        topBar.addView(tabContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        topBar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1.0f));
        topBar.addView(expandButton, new LinearLayout.LayoutParams(btnSlot, (int) (32.0f * density)));

        this.listContainer = new LinearLayout(context);
        this.listContainer.setOrientation(1);
        this.listContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        this.scrollView = new ScrollView(context);
        this.scrollView.setVerticalScrollBarEnabled(false);
        this.scrollView.setBackgroundColor(context.getColor(R.color.dq_number_key_background));
        this.scrollView.addView(this.listContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The segment column starts hidden; renderCandidates shows it only when there are
        // segments.
        this.scrollView.setVisibility(8);

        LinearLayout bodyLayout = new LinearLayout(context);
        bodyLayout.setOrientation(0);
        // Fixed 71dp segment column with a 4dp gap; the grid takes all remaining width through its
        // weight of 1.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams((int) (density * 71.0f), ViewGroup.LayoutParams.MATCH_PARENT);
        scrollParams.setMargins(0, 0, (int) (4.0f * density), 0);
        bodyLayout.addView(this.scrollView, scrollParams);
        bodyLayout.addView(this.recyclerView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        LinearLayout panelRoot = new LinearLayout(context);
        panelRoot.setOrientation(1);
        panelRoot.setBackgroundColor(context.getColor(R.color.dq_key_background));
        // The top bar is fixed at 48dp and the body fills the rest of the panel height.
        int contentHeight = (int) (48.0f * density);
        panelRoot.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight));
        panelRoot.addView(bodyLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        parentLayout.addView(panelRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.backspaceButton = new ImageView(context);
        this.backspaceButton.setImageResource(R.drawable.ic_keyboard_backspace);
        this.backspaceButton.setColorFilter(context.getColor(R.color.dq_action_key_icon));
        this.backspaceButton.setScaleType(ImageView.ScaleType.CENTER);
        this.backspaceButton.setBackgroundResource(R.drawable.style_keyboard_control_button_background);
        this.backspaceButton.setPadding(0, 0, 0, 0);
        // Touch handling is delegated to BackspaceTouchListener; the button is added after the
        // panel, so the FrameLayout draws it on top.
        this.backspaceButton.setOnTouchListener(new BackspaceTouchListener(this));
        parentLayout.addView(this.backspaceButton, new FrameLayout.LayoutParams((int) (64.0f * density), (int) (density * 42.0f), 8388693));
        // The whole panel, backspace included, starts hidden; reset hides it again.
        parentLayout.setVisibility(8);

        // Applies filterMode 0 so the left tab starts selected.
        updateTabStyles();
        this.recyclerView.addOnScrollListener(new ScrollLoadListener(this, context));
    }

    /**
     * Exactly one tab is styled as selected: for filterMode 0 the left tab gets the accent
     * background, selected colour and medium typeface while the right tab gets the plain style,
     * and any other mode swaps them.
     */
    public final void updateTabStyles() {
        boolean isForYou = this.filterMode == 0;
        Typeface medium = Typeface.create("sans-serif-medium", 0);
        this.tabLeft.setBackground(isForYou ? this.selectedBackground : null);
        this.tabLeft.setTextColor(this.context.getColor(isForYou ? R.color.dq_clipboard_tab_text_selected : R.color.dq_clipboard_tab_text_unselected));
        this.tabLeft.setTypeface(isForYou ? medium : Typeface.DEFAULT);
        this.tabRight.setBackground(isForYou ? null : this.selectedBackground);
        this.tabRight.setTextColor(this.context.getColor(isForYou ? R.color.dq_clipboard_tab_text_unselected : R.color.dq_clipboard_tab_text_selected));
        this.tabRight.setTypeface(isForYou ? Typeface.DEFAULT : medium);
    }

    /**
     * Returns the panel to its collapsed default: flags cleared, filter back to 0, panel hidden.
     * With a listener it also restores the container by turning the expand icon to the right
     * chevron, refreshing the candidate bar and showing the current input mode again.
     */
    public final void reset() {
        this.expanded = false;
        this.loadingMore = false;
        this.filterMode = 0;
        updateTabStyles();
        this.parentLayout.setVisibility(8);
        if (this.listener != null) {
            KeyboardContainerView container = (KeyboardContainerView) this.listener.target;
            ImageView expandBtn = container.getCandidateExpandBtn();
            if (expandBtn != null) {
                expandBtn.setImageResource(R.drawable.ic_chevron_right);
            }
            container.updateCandidateBarVisibility();
            InputMode mode = container.getInputMode();
            if (mode != null) {
                boolean isChinese = container.getChineseMode();
                KeyboardView2 keyboardView = container.getSelfDrawKeyboard();
                // The last argument is false when no self-drawn keyboard exists; if the container
                // has no input mode, the keyboard is left as it is.
                container.showKeyboardMode(mode, isChinese, keyboardView != null && keyboardView.isActive());
            }
        }
    }

    /**
     * Builds an unselected 14sp tab at least 56dp wide and 28dp tall with 12dp side padding; the
     * constructor later overrides its layout params.
     */
    public final TextView createTab(String str) {
        TextView tab = new TextView(this.context);
        tab.setText(str);
        tab.setTextSize(1, 14.0f);
        float density = this.context.getResources().getDisplayMetrics().density;
        tab.setTextColor(this.context.getColor(R.color.dq_clipboard_tab_text_unselected));
        tab.setGravity(Gravity.CENTER);
        tab.setMinWidth((int) (56.0f * density));
        int paddingPx = (int) (12.0f * density);
        tab.setPadding(paddingPx, 0, paddingPx, 0);
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (28.0f * density)));
        tab.setClickable(true);
        tab.setFocusable(true);
        return tab;
    }

    /**
     * Rebuilds the left column from candidates on every call, discarding the old views and
     * scrolling back to the top.
     */
    public final void renderCandidates() {
        this.listContainer.removeAllViews();
        this.scrollView.scrollTo(0, 0);
        if (this.candidates.isEmpty()) {
            this.scrollView.setVisibility(8);
            return;
        }
        this.scrollView.setVisibility(0);
        float density = this.context.getResources().getDisplayMetrics().density;
        int rowHeight = this.adapter.rowHeight;
        int dividerThickness = (int) this.context.getResources().getDimension(R.dimen.clipboard_popup_divider_thickness);
        // Each segment plus its divider spans one grid row; e.g. rowHeight 120 and a 2px divider
        // give 118px segments, and the floor of 1 keeps the height positive when the divider is as
        // thick as a row.
        int segmentHeight = Math.max(1, rowHeight - dividerThickness);
        for (int index = 0; index < this.candidates.size(); index++) {
            String segment = (String) this.candidates.get(index);
            TextView segmentView = new TextView(this.context);
            segmentView.setText(segment);
            segmentView.setTextSize(1, 16.0f);
            segmentView.setTextColor(this.context.getColor(R.color.dq_clipboard_popup_text));
            segmentView.setGravity(Gravity.CENTER);
            segmentView.setClickable(true);
            segmentView.setFocusable(true);
            int segmentPadding = (int) (12.0f * density);
            segmentView.setPadding(segmentPadding, segmentPadding, segmentPadding, segmentPadding);
            segmentView.setBackgroundResource(R.drawable.style_clipboard_popup_item_background);
            segmentView.setOnClickListener(new SegmentClickListener(this, segment, 0));
            this.listContainer.addView(segmentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, segmentHeight));
            // Dividers go only between segments, so n segments get n - 1 dividers.
            if (index < this.candidates.size() - 1) {
                View divider = new View(this.context);
                divider.setBackgroundColor(this.context.getColor(R.color.dq_clipboard_popup_divider));
                this.listContainer.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerThickness));
            }
        }
    }

    /**
     * Ignores a repeat of the current filter. Otherwise the tabs restyle first, then the container
     * loads candidates for the new filter and passes them to its panel's updateCandidates, which
     * drops them unless that panel is expanded.
     */
    public final void setFilter(int filter) {
        if (this.filterMode != filter) {
            this.filterMode = filter;
            updateTabStyles();
            Logger.INSTANCE.d("CandidateExpandPanel", "switchFilter: filter=" + filter);
            if (this.listener != null) {
                KeyboardContainerView container = (KeyboardContainerView) this.listener.target;
                CandidateExpandPanel panel = container.getCandidateExpandPanel();
                if (panel != null) {
                    panel.updateCandidates(container.loadCandidates(filter));
                }
            }
        }
    }

    /**
     * Only one load may be outstanding; repeated scroll triggers return here until loadingMore is
     * cleared.
     */
    public final void triggerLoadMore() {
        if (this.loadingMore) {
            return;
        }
        this.loadingMore = true;
        Logger.INSTANCE.d("CandidateExpandPanel", "triggerLoadMore: currentCount=" + this.adapter.items.size());
        if (this.loadMoreCallback != null) {
            // The load runs from a task posted to a later frame rather than inside the scroll
            // callback; loadingMore stays true until new data arrives.
            this.recyclerView.post(new PanelLayoutTask(this, 0));
        } else {
            // Without a callback the flag is released at once, so a later trigger can try again.
            this.loadingMore = false;
        }
    }

    public final void appendCandidates(List newItems) {
        // An empty page ends the load without touching the adapter.
        if (newItems.isEmpty()) {
            this.loadingMore = false;
            return;
        }
        RecyclerView rv = this.recyclerView;
        // RecyclerView rejects adapter notifications during a layout pass, so the same list is
        // retried from a posted task while loadingMore stays set.
        if (rv.isComputingLayout()) {
            Logger.INSTANCE.w("CandidateExpandPanel", "appendCandidates: cause=in_layout_pass, defer to next frame");
            rv.post(new DeferredListCall(this, newItems, 0));
            return;
        }
        CandidateGridAdapter ad = this.adapter;
        ad.getClass();
        if (!newItems.isEmpty()) {
            int oldSize = ad.items.size();
            ad.items.addAll(newItems);
            ad.computeColumnWidths();
            // Only the new range is announced; e.g. 20 existing items plus 10 new ones insert
            // positions 20 to 29, after column widths are recomputed for the whole list.
            ad.notifyItemRangeInserted(oldSize, newItems.size());
        }
        this.loadingMore = false;
        Logger.INSTANCE.d("CandidateExpandPanel", "appendCandidates: added " + newItems.size() + ", total=" + ad.items.size());
        // A follow-up layout task runs after this frame, as it does after a full update.
        rv.post(new PanelLayoutTask(this, 1));
    }

    public final void updateCandidates(List newCandidates) {
        // loadingMore is cleared even when the panel is collapsed and the data is ignored.
        this.loadingMore = false;
        if (!this.expanded) {
            return;
        }
        RecyclerView rv = this.recyclerView;
        if (rv.isComputingLayout()) {
            Logger.INSTANCE.w("CandidateExpandPanel", "updateCandidates: cause=in_layout_pass, defer to next frame");
            rv.post(new DeferredListCall(this, newCandidates, 1));
            return;
        }
        // Missing candidates send the filter back to 0 and restyle the tabs without reloading,
        // unlike setFilter.
        if (newCandidates == null || newCandidates.isEmpty()) {
            this.filterMode = 0;
            updateTabStyles();
        }
        CandidateGridAdapter ad = this.adapter;
        // Items and cached widths are cleared together so no width outlives its item; widths are
        // recomputed only when new data exists.
        ad.items.clear();
        ad.widths.clear();
        if (newCandidates != null) {
            ad.items.addAll(newCandidates);
            ad.computeColumnWidths();
        }
        // A full rebind followed by a scroll to the first item, since the whole list has changed.
        ad.notifyDataSetChanged();
        rv.scrollToPosition(0);
        rv.post(new PanelLayoutTask(this, 1));
    }
}
