/*
 * Runs one of four deferred UI steps chosen by mode, casting action and helper to whatever that
 * step needs. Mode 0 releases a finished record's engine session and reloads the upload history.
 * Mode 1 slides a marker sheet in and fades in its scrim. Mode 2 focuses a marker row's text
 * field, moves the cursor to the end and asks for the soft keyboard. Any other mode clears a
 * layout's background and, 150 ms later, posts a task for the share-summary sheet.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine;
import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.Map;

public final class DeferredUiAction implements Runnable {
    // selects which deferred UI action run() performs
    public final int mode;
    /**
     * If the objects passed do not fit the types the chosen mode expects, run throws
     * ClassCastException.
     */
    public final Object action;
    public final Object helper;

    public DeferredUiAction(int mode, Object action, Object helper) {
        this.mode = mode;
        this.action = action;
        this.helper = helper;
    }

    @Override
    public final void run() {
        // Stays null unless mode 2 finds a context whose input-method service is an
        // InputMethodManager.
        InputMethodManager inputMethodManager2 = null;
        Object helper = this.helper;
        Object action = this.action;
        switch (this.mode) {
            case 0:
                CustomUploadHistoryFragment customUploadHistoryFragment = (CustomUploadHistoryFragment) action;
                // A detached fragment is skipped, so a late post neither releases a session nor
                // reloads.
                if (customUploadHistoryFragment.isAdded()) {
                    Map map = customUploadHistoryFragment.taskIds;
                    String recordId = (String) helper;
                    // The handle is removed before it is released, so a repeat run for the same
                    // record gets null and stops. Each stored handle is therefore released at most
                    // once.
                    Long handle = (Long) map.remove(recordId);
                    if (handle != null) {
                        long handleValue = handle;
                        Logger logger = Logger.INSTANCE;
                        androidx.window.embedding.b_2.w(new StringBuilder("summary done recordId=").append(recordId).append(", release handle=").append(handleValue), " & refresh", logger, "CustomUploadHistFrag");
                        try {
                            SelreTraEngine selreTraEngine = SelreTraEngine.INSTANCE;
                            SelreTraEngine.releaseSession(handleValue);
                        } catch (Exception e) {
                            // release failures are ignored
                        }
                        // Reached whether or not releaseSession threw, so the list still reloads.
                        customUploadHistoryFragment.loadRecords();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                SelreTraMarkerSheetFragment selreTraMarkerSheetFragment = (SelreTraMarkerSheetFragment) action;
                // A detached fragment is skipped so that no views are animated after teardown.
                if (selreTraMarkerSheetFragment.isAdded()) {
                    SheetContainerLayout sheetContainerLayout = (SheetContainerLayout) helper;
                    sheetContainerLayout.setAlpha(1.0f);
                    // The container starts one full height below its resting place and slides to 0
                    // over 300 ms with a decelerating curve. If it has not been laid out, its
                    // height is 0 and no slide is visible.
                    sheetContainerLayout.setTranslationY((float) sheetContainerLayout.getHeight());
                    sheetContainerLayout.animate().translationY(0.0f).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
                    View view = selreTraMarkerSheetFragment.scrimView;
                    // When scrimView is null, only the container animates.
                    if (view != null) {
                        ViewPropertyAnimator animate = view.animate();
                        if (animate != null) {
                            ViewPropertyAnimator alpha = animate.alpha(1.0f);
                            if (alpha != null) {
                                ViewPropertyAnimator duration = alpha.setDuration(300);
                                if (duration != null) {
                                    duration.start();
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 2:
                Object systemService = null;
                MarkerViewHolder markerViewHolder = (MarkerViewHolder) action;
                // Focus is requested before the keyboard is asked for, because showSoftInput acts
                // on a view that has focus.
                markerViewHolder.editText.requestFocus();
                EditText editText = markerViewHolder.editText;
                CharSequence text = editText.getText();
                // The cursor moves to the end of the text. A null text puts it at position 0.
                editText.setSelection(text != null ? text.length() : 0);
                Context context = ((SelreTraTodoFragment) helper).getContext();
                // getContext returns null once the fragment is detached. Focus and selection still
                // change then, but no keyboard is shown.
                if (context != null) {
                    // The string "input_method" is the value of Context.INPUT_METHOD_SERVICE.
                    systemService = context.getSystemService("input_method");
                }
                if (systemService instanceof InputMethodManager) {
                    inputMethodManager2 = (InputMethodManager) systemService;
                }
                if (inputMethodManager2 != null) {
                    // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                    inputMethodManager2.showSoftInput(editText, 1);
                    return;
                }
                return;
            default:
                LinearLayout linearLayout = (LinearLayout) action;
                linearLayout.setBackground(null);
                ShareSummarySheetFragment shareSummarySheetFragment = (ShareSummarySheetFragment) helper;
                // The task goes on the layout's message queue and runs 150 ms after the background
                // is cleared. FragmentTaskRunnable is built with argument 5.
                linearLayout.postDelayed(new FragmentTaskRunnable(shareSummarySheetFragment, 5), 150);
                return;
        }
    }
}
