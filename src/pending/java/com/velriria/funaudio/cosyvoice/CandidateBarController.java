/*
 * Shows candidate strings in the candidate bar. When a self-drawn keyboardView is attached, the
 * list is handed to it. Otherwise TextViews are built inside a horizontal scroll container. The
 * candidates list mirrors what is shown, and candidateViews caches TextViews by position so later
 * renders reuse them. Text sizes are re-read before each container render, and entries wider than
 * the screen minus padding are ellipsized in the middle. The first entry can be drawn larger and
 * highlighted, and single-character entries get skewed padding to centre their glyph. Each view
 * carries click and long-click listeners with its string and index.
 */
package com.velriria.funaudio.cosyvoice;

import java.util.List;

import typography.FontProvider;
import typography.TextSizeUtils;
import typography.WordSplitter;

public final class CandidateBarController {

    /**
     * In keyboardView mode this holds the full list given. In container mode it holds only the
     * entries WordSplitter.filterSupported kept.
     */
    public final java.util.ArrayList candidates;
    public boolean highlightFirst;
    public com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView keyboardView;
    public int largeTextSize;
    public int textSize;
    public final int screenWidth;
    public final android.text.TextPaint textPaint;
    public final android.content.Context context;
    public final android.widget.HorizontalScrollView scrollView;
    public final android.widget.LinearLayout container;
    public final android.widget.TextView placeholderView;
    public com.velriria.funaudio.cosyvoice.ui.widgets.BooleanConsumer booleanConsumer;
    public com.velriria.funaudio.cosyvoice.ImeCallbackAdapter primaryIme;
    public com.velriria.funaudio.cosyvoice.ImeCallbackAdapter secondaryIme;
    /**
     * Only grows: index i holds the TextView reused for the i-th candidate across renders.
     */
    public final java.util.ArrayList candidateViews;
    public final int normalColor;
    public final int highlightColor;
    public final int itemPadding;

    public CandidateBarController(android.widget.HorizontalScrollView scrollView, android.widget.LinearLayout container, android.widget.TextView placeholderView) {
        this.candidates = new java.util.ArrayList();
        this.highlightFirst = true;
        this.candidateViews = new java.util.ArrayList();
        this.context = scrollView.getContext();
        this.scrollView = scrollView;
        this.container = container;
        this.placeholderView = placeholderView;
        android.content.res.Resources resources = this.context.getResources();
        this.textSize = (int) TextSizeUtils.getScaledTextSize(this.context);
        this.largeTextSize = (int) TextSizeUtils.getHeaderHeight(this.context);
        this.normalColor = this.context.getColor(R.color.candidate_normal_text);
        this.highlightColor = this.context.getColor(R.color.highlight_color);
        this.context.getColor(R.color.candidate_bar_divider);
        // 12 dp converted to pixels, for example 36 px at density 3.0.
        this.itemPadding = (int) (12.0f * this.context.getResources().getDisplayMetrics().density);
        this.screenWidth = resources.getDisplayMetrics().widthPixels;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.textPaint = new android.text.TextPaint(1);
        this.textPaint.setTextSize((float) this.textSize);
    }

    /**
     * Empties both render paths. The self-drawn view gets empty lists and arrays before relayout,
     * press reset and redraw. The container loses its children, and the placeholder is hidden.
     */
    public final void clearCandidates() {
        com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView keyboardView = this.keyboardView;
        if (keyboardView != null) {
            kotlin.collections.EmptyList emptyList = kotlin.collections.EmptyList.INSTANCE;
            keyboardView.candidates = emptyList;
            keyboardView.itemWidths = new int[0];
            keyboardView.visibleItems = emptyList;
            keyboardView.itemPositions = new float[0];
            keyboardView.layoutItems();
            keyboardView.resetPressState();
            keyboardView.invalidate();
        }
        this.candidates.clear();
        this.container.removeAllViews();
        this.placeholderView.setVisibility(8);
    }

    public final CharSequence fitText(String text, android.text.TextPaint paint) {
        CharSequence text2;
        // Available width is the screen width minus padding on both sides, for example 1080 - 2*36
        // = 1008 px. A non-positive width returns the text unchanged.
        float f = (float) (this.screenWidth - (this.itemPadding * 2));
        if (f <= 0.0f) {
            text2 = text;
        } else {
            if (paint.measureText(text) <= f) {
                return text;
            }
            // Only text measured wider than the available width is shortened, with an ellipsis in
            // the middle.
            text2 = android.text.TextUtils.ellipsize(text, paint, f, android.text.TextUtils.TruncateAt.MIDDLE);
        }
        return text2;
    }

    /**
     * Called before each container render so the current scaled sizes are used.
     */
    public final void refreshTextSizes() {
        this.textSize = (int) TextSizeUtils.getScaledTextSize(this.context);
        this.largeTextSize = (int) TextSizeUtils.getHeaderHeight(this.context);
        this.textPaint.setTextSize((float) this.textSize);
    }

    /**
     * The flag reaches booleanConsumer and the self-drawn view. The container path does not use it
     * otherwise.
     */
    public final void showCandidates(List list, boolean z) {
        if (this.booleanConsumer != null) {
            this.booleanConsumer.accept(z);
        }
        // The self-drawn path returns here and leaves the container and its views untouched.
        if (this.keyboardView != null) {
            this.keyboardView.setHighlightFirst(this.highlightFirst);
            this.keyboardView.updateCandidates(list, z);
            this.candidates.clear();
            if (list != null) {
                this.candidates.addAll(list);
                return;
            }
            return;
        }
        this.container.removeAllViews();
        this.placeholderView.setVisibility(8);
        refreshTextSizes();
        this.candidates.clear();
        List filterSupported;
        // A null list, or one that filters down to nothing, hides the scroll view after clearing
        // it.
        if (list == null) {
            filterSupported = null;
        } else {
            WordSplitter wordSplitter = WordSplitter.INSTANCE;
            filterSupported = WordSplitter.filterSupported(list);
        }
        if (filterSupported == null || filterSupported.isEmpty()) {
            this.scrollView.setVisibility(8);
            return;
        }
        this.candidates.addAll(filterSupported);
        this.scrollView.setVisibility(0);
        for (int i = 0; i < filterSupported.size(); i++) {
            String str = (String) filterSupported.get(i);
            // A cached view is reused or a new one is created. New views get one-time setup:
            // wrap-content width, match-parent height, a centred single line, the screen width as
            // maximum, and clickable and focusable.
            android.widget.TextView textView = i < this.candidateViews.size() ? (android.widget.TextView) this.candidateViews.get(i) : new android.widget.TextView(this.context);
            if (i >= this.candidateViews.size()) {
                textView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-2, -1));
                textView.setTextSize(0, (float) this.textSize);
                textView.setGravity(android.view.Gravity.CENTER);
                int i2 = this.itemPadding;
                textView.setPadding(i2, 0, i2, 0);
                textView.setSingleLine(true);
                textView.setMaxWidth(this.screenWidth);
                textView.setClickable(true);
                textView.setFocusable(true);
                this.candidateViews.add(textView);
            }
            boolean z2 = this.highlightFirst && i == 0;
            android.graphics.Typeface typeface = FontProvider.getTypeface(this.context);
            textView.setTypeface(typeface, 0);
            // Unit 0 is pixels. The size is set before fitText so the view's paint measures at the
            // final size.
            textView.setTextSize(0, (float) (z2 ? this.largeTextSize : this.textSize));
            textView.setText(fitText(str, textView.getPaint()));
            textView.setBackgroundResource(z2 ? com.velriria.funaudio.cosyvoice.R.drawable.candidate_item_highlight_bg : com.velriria.funaudio.cosyvoice.R.drawable.candidate_item_bg);
            // Single glyphs are re-centred by shifting the padding towards their visual centre.
            float f = 0.0f;
            if (str != null && str.length() == 1) {
                android.graphics.Paint paint = textView.getPaint();
                float measureText = paint.measureText(str);
                if (measureText > 0.0f) {
                    android.graphics.Rect rect = new android.graphics.Rect();
                    paint.getTextBounds(str, 0, str.length(), rect);
                    if (!rect.isEmpty()) {
                        // f is half the advance width minus the ink centre. For example, advance
                        // 20 and centre 8 give f=2, meaning the glyph sits left of its box.
                        f = (measureText / 2.0f) - rect.exactCenterX();
                    }
                }
            }
            int i3 = this.itemPadding;
            int i4 = i3;
            int i5 = i3;
            // Beyond 0.5 px, 2f is added to the left padding when f is positive, or to the right
            // padding when it is negative. For example, f=2 with 36 px padding gives left 40 and
            // right 36.
            if (f > 0.5f) {
                i5 += java.lang.Math.round(f * 2.0f);
            } else if (f < -0.5f) {
                i4 += java.lang.Math.round((-f) * 2.0f);
            }
            // Padding is set on every render because reused views keep the values from their
            // previous candidate.
            textView.setPadding(i5, 0, i4, 0);
            textView.setTextColor(z2 ? this.highlightColor : this.normalColor);
            textView.setOnClickListener(new PhraseClickListener(this, str, i));
            textView.setOnLongClickListener(new ClickListenerAdapter(this, str, i));
            this.container.addView(textView);
        }
        // Scrolling returns to the start so a new list is shown from its first entry.
        this.scrollView.scrollTo(0, 0);
    }
}
