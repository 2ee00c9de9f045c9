/*
 * Lays out a label and an action view in one row, shrinking the label's text and switching to a
 * vertical stack when the label won't fit beside the action. Each measure pass with a bounded
 * width first measures the action at its natural size. It then asks fitTextSize for the largest
 * label size that fits the leftover width, and falls back to the full row width in a stack.
 * Finally it writes the chosen text size, max width, orientation and action margins before the
 * normal LinearLayout measure runs.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdaptiveTextRow extends LinearLayout {

    public final TextView label;

    public final TextView action;

    /**
     * Scratch paint reused by fitTextSize. It is reloaded from the label's paint on every call, so
     * probing sizes leaves the label's own paint untouched.
     */
    public final TextPaint measurePaint = new TextPaint();

    private static final float LABEL_TEXT_SIZE_SP = 16f;

    private static final float MIN_LABEL_TEXT_SP = 12f;

    private static final float GAP_DP = 4f;
    private static final float GAP_AFTER_LABEL_DP = 4f;

    public AdaptiveTextRow(Context context, TextView label, TextView action) {
        super(context);
        this.label = label;
        this.action = action;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Tries sizes from 16 down to 12 in steps of 1, converted as dip, so the font scale is not
     * applied. It returns the first pixel size whose rounded-up text width is at most budget, or
     * null when even 12 overflows. For example, at density 2, text measuring 260px at 32px fails a
     * 240px budget, but it fits at 28px once it measures about 228px. Empty or null text measures
     * 0 and gets the first size for any budget of 0 or more.
     */
    public final Float fitTextSize(int budget) {
        CharSequence chars = label.getText();
        String text = chars != null ? chars.toString() : null;
        if (text == null) text = "";
        TextPaint pt = measurePaint;
        pt.set(label.getPaint());
        Context context = getContext();
        for (float sp = LABEL_TEXT_SIZE_SP; sp >= MIN_LABEL_TEXT_SP; sp -= 1f) {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sp, context.getResources().getDisplayMetrics());
            pt.setTextSize(px);
            float w = (float) Math.ceil(pt.measureText(text));
            if (w <= budget) return px;
        }
        return null;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width gives no budget, so the row keeps its previous settings and only
        // the superclass measure runs.
        if (wMode != MeasureSpec.UNSPECIFIED) {
            // The action is measured without limits, so its natural width decides how much room is
            // left for the label.
            action.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            if (available < 0) available = 0;

            int gapPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GAP_DP, getResources().getDisplayMetrics());

            // Side by side, the label gets what remains after the action and one gap: 360px
            // available, a 100px action and an 8px gap leave 252px. A budget of zero or less skips
            // fitting and forces stacking.
            int labelBudgetSideBySide = available - action.getMeasuredWidth() - gapPx;
            Float sideBySideFit = labelBudgetSideBySide > 0 ? fitTextSize(labelBudgetSideBySide) : null;
            boolean stack = sideBySideFit == null;

            // When stacked, the action moves below the label, so the label may use the whole row
            // width.
            int labelBudget = stack ? available : labelBudgetSideBySide;
            Float fitted = sideBySideFit;
            float labelTextPx;
            if (fitted != null) {
                labelTextPx = fitted;
            } else {
                fitted = fitTextSize(labelBudget);
                if (fitted != null) {
                    labelTextPx = fitted;
                } else {
                    // Even the full width can't hold the label at 12, so it is set to 12 anyway
                    // and the max width below still caps it to the budget.
                    labelTextPx = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, MIN_LABEL_TEXT_SP, getResources().getDisplayMetrics());
                }
            }

            // The text size, max width and orientation are only set on change, because each of
            // these setters can request a new layout from inside onMeasure.
            if (label.getTextSize() != labelTextPx) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextPx);
            }

            if (label.getMaxWidth() != labelBudget) {
                label.setMaxWidth(labelBudget);
            }

            int desiredOrientation = stack ? VERTICAL : HORIZONTAL;
            if (getOrientation() != desiredOrientation) {
                setOrientation(desiredOrientation);
            }

            ViewGroup.LayoutParams actionLpRaw = action.getLayoutParams();
            LinearLayout.LayoutParams actionLp = actionLpRaw instanceof LinearLayout.LayoutParams
                    ? (LinearLayout.LayoutParams) actionLpRaw : null;
            // Margins change only when the action has LinearLayout params. Stacked, it gets a top
            // margin under the label and no start margin; side by side, it gets the gap as its
            // start margin and no top margin. The superclass measure that follows reads these
            // values.
            if (actionLp != null) {
                int targetStart = stack ? 0 : gapPx;
                int afterLabelPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, GAP_AFTER_LABEL_DP, getResources().getDisplayMetrics());
                int targetTop = stack ? afterLabelPx : 0;
                actionLp.setMarginStart(targetStart);
                actionLp.topMargin = targetTop;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
