/*
 * Runs one of three jobs for the owning CandidateExpandPanel, chosen by kind. Kind 0 pages more
 * candidates from KeyboardEngine into the panel. Kind 1 asks for more when the grid's content does
 * not reach past its bottom. Any other kind sizes the grid rows and places the backspace button
 * over the grid's top-right cell. The load path uses the container's lastCandidateCount as the raw
 * paging offset, and it resets the panel's loadingMore flag only when the panel is collapsed or
 * has no load-more callback.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;

import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardContainerView;
import com.velriria.funaudio.cosyvoice.ui.widgets.LoadMoreCallback;

import app.brabetix.StringFormatter;
import app.support.EmojiFilter;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.EmptyList;

/** 候补面板任务：加载更多、滚动到底检查、自适应布局，按 kind 分派。 */
public final class PanelLayoutTask implements Runnable {
    private static final String TAG = "CandidateExpandPanel";

    public final int kind;
    public final CandidateExpandPanel owner;

    public PanelLayoutTask(CandidateExpandPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: loadMoreCandidates(); break;
            case 1: checkScrolledToEnd(); break;
            default: applyAdaptiveLayout(); break;
        }
    }

    private void loadMoreCandidates() {
        if (owner.expanded) {
            LoadMoreCallback callback = owner.loadMoreCallback;
            if (callback != null) {
                // displayed is read before any paging and is used only in the log line.
                int displayed = owner.adapter.items.size();
                KeyboardContainerView container = (KeyboardContainerView) callback.target;
                Function0<Long> sessionIdProvider = container.getSessionIdProvider();
                long sessionId = sessionIdProvider != null
                        ? ((Number) sessionIdProvider.invoke()).longValue() : 0L;
                // A missing session id provider yields 0, which skips loading.
                if (sessionId == 0L) {
                    Logger.INSTANCE.w("KeyboardContainerView", "loadMoreCandidates: sessionId=0, skip");
                    return;
                }
                // The filter mode stays 0 when the container has no expand panel.
                int filter = 0;
                CandidateExpandPanel panel = container.getCandidateExpandPanel();
                if (panel != null) {
                    filter = panel.filterMode;
                }
                // 过滤后为空时继续翻页，直到拿到可显示的候补或没有更多
                List loaded = EmptyList.INSTANCE;
                // Paging continues while filtering leaves nothing. Example: at offset 40, a page
                // of 20 that EmojiFilter removes entirely moves the offset to 60 and fetches
                // again. The loop ends on an empty page (return without appending) or on a
                // non-empty filtered list.
                while (loaded.isEmpty()) {
                    List page = KeyboardEngine.INSTANCE.getCandidatesFiltered(sessionId, filter, container.lastCandidateCount, 20);
                    if (page.isEmpty()) {
                        Logger.INSTANCE.d("KeyboardContainerView",
                                "loadMoreCandidates: no more candidates at offset=" + container.lastCandidateCount
                                + " (filter=" + filter + ")");
                        return;
                    }
                    // The offset advances by the raw page size, not the filtered count, so removed
                    // items are not requested again.
                    container.lastCandidateCount += page.size();
                    ArrayList<String> texts = new ArrayList<>(page.size());
                    for (Candidate item : (Iterable<Candidate>) page) {
                        texts.add(item.getText());
                    }
                    loaded = EmojiFilter.filterSupported(texts);
                }
                Logger.INSTANCE.d("KeyboardContainerView", "loadMoreCandidates: rawOffset=" + container.lastCandidateCount
                        + ", displayed=" + displayed + ", filter=" + filter + ", loaded=" + loaded.size());
                // The panel is fetched from the container again, not taken from owner.
                CandidateExpandPanel target = container.getCandidateExpandPanel();
                if (target != null) {
                    target.appendCandidates(loaded);
                }
                return;
            }
        }
        owner.loadingMore = false;
    }

    /**
     * Loading is triggered when the grid has no items, or when the last visible item's bottom is
     * at or above the grid height, meaning nothing extends past the bottom. Nothing happens while
     * the panel is collapsed or already loading.
     */
    private void checkScrolledToEnd() {
        if (!owner.expanded || owner.loadingMore) return;
        GridLayoutManager layoutManager = owner.layoutManager;
        if (layoutManager.getItemCount() == 0) {
            owner.triggerLoadMore();
        } else {
            View lastChild = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
            if (lastChild != null && lastChild.getBottom() <= owner.recyclerView.getHeight()) {
                owner.triggerLoadMore();
            }
        }
    }

    private void applyAdaptiveLayout() {
        if (!owner.expanded) return;
        View recyclerView = owner.recyclerView;
        int h = recyclerView.getHeight();
        if (h <= 0) {
            Logger.INSTANCE.w(TAG, "applyAdaptiveLayout: cause=grid_not_laid_out h=" + h);
            return;
        }
        // 行数 k 按 round(h / 标准行高) 取整，行高为网格高度均分
        Context ctx = owner.context;
        int tR = (int) ctx.getResources().getDimension(R.dimen.dp53);
        // Worked example: with h=500 and tR=106, 500/106≈4.72 rounds to k=5, giving rowH=100. If
        // the dimension resolves to 0 or less, h divides itself and k=1.
        int k = Math.max(1, Math.round((float) h / (tR > 0 ? tR : h)));
        int rowH = h / k;
        CandidateGridAdapter adapter = owner.adapter;
        // The adapter is rebound and candidates rendered only when the row height actually
        // changes, so repeated layouts at the same size cost nothing.
        if (rowH > 0 && rowH != adapter.rowHeight) {
            adapter.rowHeight = rowH;
            adapter.notifyDataSetChanged();
            owner.renderCandidates();
        }

        // The expanded state is checked again after the possible re-render, before the button is
        // placed.
        if (!owner.expanded) return;

        int pL = recyclerView.getPaddingLeft();
        int pR = recyclerView.getPaddingRight();
        // The content width excludes both paddings, and one column's share of it becomes the
        // button width.
        int w = recyclerView.getWidth() - pL - pR;
        int gridH = recyclerView.getHeight();

        if (w <= 0 || gridH <= 0) {
            Logger.INSTANCE.w(TAG, "layoutDeleteKey: cause=grid_not_laid_out w=" + w
                    + " h=" + gridH);
            return;
        }

        int cols = ctx.getResources().getInteger(R.integer.expand_columns);
        int deleteH = adapter.rowHeight;
        if (cols <= 0 || deleteH <= 0) return;

        int deleteW = w / cols;
        int unitH = (int) ctx.getResources().getDimension(R.dimen.dp53);
        // The row count uses the same rounding as k above, applied to the current height.
        int rows = Math.max(1, Math.round((float) gridH / (unitH > 0 ? unitH : gridH)));

        // parentLayout 坐标系的 rect（展开按钮 margin 用）
        Rect parentRect = new Rect(0, 0, recyclerView.getWidth(), gridH);
        // The grid rect is converted into parentLayout coordinates, so the margins below are
        // relative to the button's parent.
        owner.parentLayout.offsetDescendantRectToMyCoords(recyclerView, parentRect);

        View expandButton = owner.backspaceButton;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) expandButton.getLayoutParams();
        // The button covers the last column plus the right padding. Example: grid width 1080,
        // paddings 12 each, 8 columns gives w=1056, deleteW=132, width 144 and leftMargin
        // 1080-12-132=936 (when parentRect.right is 1080), so the button spans from 936 to 1080.
        lp.width = deleteW + pR;
        lp.height = deleteH;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.leftMargin = parentRect.right - pR - deleteW;
        // The top margin is computed from the row count, 1, the row height and the grid's top in
        // parent coordinates.
        lp.topMargin = StringFormatter.computeTopMargin(rows, 1, deleteH, parentRect.top);
        expandButton.setLayoutParams(lp);
        Logger.INSTANCE.i(TAG, "layoutDeleteKey: cellW=" + deleteW + " rowH=" + deleteH
                + " k=" + rows + " left=" + lp.leftMargin + " top=" + lp.topMargin
                + " recyclerTop=" + parentRect.top + " recyclerH=" + gridH);
    }
}
