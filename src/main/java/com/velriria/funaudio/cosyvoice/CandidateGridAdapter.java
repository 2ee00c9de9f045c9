package com.velriria.funaudio.cosyvoice;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.ArrayList;

import app.support.AppFonts;
import app.support.Dimens;
import kotlin.ranges.RangesKt;
import recycler.ItemChangeNotifier;
import recycler.RecyclerViewHolder;

/**
 * Candidate word grid that fills available width with columns.
 */
public final class CandidateGridAdapter extends ItemChangeNotifier {

    // ---- Listeners ---------------------------------------------------------------------------------------------------------------------

    public ControllerHolder clickListener;
    public ControllerHolder longClickListener;

    // ---- Data ---------------------------------------------------------------------------------------------------------------------

    public final ArrayList<String> items = new ArrayList<>();

    // Pre-computed number of columns each candidate spans
    public final ArrayList<Integer> widths = new ArrayList<>();

    // ---- UI ---------------------------------------------------------------------------------------------------------------------

    public int rowHeight;
    public final int textSize;
    public final int horizontalPadding;
    public final int textColor;

    // The context, used for resources, typefaces and new item views
    public final Context context;

    // Shared TextPaint for measuring text widths
    public final TextPaint measurePaint;

    // Per-column width, computed from the panel width
    public float availableWidth;

    // Maximum number of columns a single candidate may span
    public final int maxLines;

    public CandidateGridAdapter(Context context, int maxLines) {
        this.context = context;
        this.maxLines = maxLines;
        // The panel width is split evenly across maxLines columns, so maxLines must be positive;
        // for example a 1080 px panel with 4 columns gives 270 px per column.
        int panelWidthPx = context.getResources().getDimensionPixelSize(R.dimen.candidate_grid_panel_width);
        int screenWidthPx = context.getResources().getDisplayMetrics().widthPixels;
        // Fall back to the screen width when no panel width is configured
        this.availableWidth = (float) (panelWidthPx <= 0 ? screenWidthPx : panelWidthPx) / maxLines;
        this.rowHeight = (int) context.getResources().getDimension(R.dimen.candidate_item_height);
        float baseTextSize = context.getResources().getDimension(R.dimen.candidate_text_item);
        int scaleLevel = AppPreferences.INSTANCE.getCandidateTextSizeLevel(context);
        // The stored level is clamped to 0..6 before indexing the scale table, so an out-of-range
        // preference cannot throw; the scaled size is truncated to whole pixels.
        this.textSize = (int) (Dimens.scales[RangesKt.coerceIn(scaleLevel, 0, 6)] * baseTextSize);
        this.textColor = context.getColor(R.color.key_text);
        this.horizontalPadding = (int) context.getResources().getDimension(R.dimen.candidate_item_hPadding);
        this.measurePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        // The measuring paint uses the same pixel size as the item views, so measured widths match
        // what is drawn.
        this.measurePaint.setTextSize(this.textSize);
    }

    // ---- Adapter lifecycle methods ---------------------------------------------------------------------------------------------------------------------
    // onCreateViewHolder, onBindViewHolder, getItemCount are the key methods to implement for a RecyclerView.Adapter.
    // They define how to create ViewHolders, bind data to them, and how many items the adapter has.

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder raw, int position) {
        CandidateViewHolder viewHolder = (CandidateViewHolder) raw;
        // Force uniform row height in case ViewHolder was recycled at a different size
        View itemView = viewHolder.itemView;
        android.view.ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        if (lp != null && lp.height != rowHeight) {
            lp.height = rowHeight;
            itemView.setLayoutParams(lp);
        }
        String text = items.get(position);
        CandidateGridAdapter adapter = viewHolder.adapter;
        TextView textView = viewHolder.textView;

        // Apply typeface
        textView.setTypeface(AppFonts.getTypeface(adapter.context));

        // Calculate how many columns this item should span, based on text length and available width
        int colSpan = (0 <= position && position < adapter.widths.size()) ? adapter.widths.get(position) : 1;
        // Worked example: a 2-column span with 270 px columns and 12 px padding leaves 2 * 270 -
        // 24 = 516 px for text.
        float availWidth = colSpan * adapter.availableWidth - 2 * adapter.horizontalPadding;

        // Truncate with "..." if text exceeds available width
        TextPaint paint = adapter.measurePaint;
        paint.setTypeface(AppFonts.getTypeface(adapter.context));
        CharSequence displayText = text;
        // When padding leaves no positive width, the text is shown unshortened instead of being
        // ellipsized to nothing.
        if (availWidth > 0 && paint.measureText(text) > availWidth) {
            displayText = TextUtils.ellipsize(text, paint, availWidth, TextUtils.TruncateAt.MIDDLE);
        }
        // If ellipsizing produced an empty result for non-empty text, the full text is shown and
        // the case is logged, so a candidate never renders blank.
        if (TextUtils.isEmpty(displayText) && !TextUtils.isEmpty(text)) {
            Logger.INSTANCE.e("CandidateGridAdapter", "bind: cause=empty_display pos=" + position
                    + " textLen=" + text.length() + " availWidth=" + availWidth);
            displayText = text;
        }
        textView.setText(displayText);

        textView.setOnClickListener(new CandidateClickActions(0, viewHolder));
        textView.setOnLongClickListener(new LongClickActions(0, viewHolder));
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv.setTextColor(textColor);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setBackgroundResource(R.drawable.key_bg);
        return new CandidateViewHolder(this, tv);
    }

    /**
     * Rebuilds widths in step with items; call it after items change and before binding, or spans
     * fall back to one column. Each entry lies in 1..maxLines.
     */
    public void computeColumnWidths() {
        widths.clear();
        for (int i = 0; i < items.size(); i++) {
            measurePaint.setTypeface(AppFonts.getTypeface(context));
            float textWidth = measurePaint.measureText(items.get(i));
            textWidth += 2 * horizontalPadding;
            // Example: 300 px of text plus 24 px padding over 270 px columns gives ceil(1.2) = 2
            // columns; empty text still gets at least one.
            int cols = (int) Math.ceil(textWidth / availableWidth);
            cols = Math.min(cols, maxLines);
            cols = Math.max(1, cols);
            widths.add(cols);
        }
    }
}
