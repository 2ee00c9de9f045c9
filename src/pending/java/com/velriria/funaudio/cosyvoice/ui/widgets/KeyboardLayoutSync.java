/*
 * A callback that, on each call, aligns overlay views with the current keyboard. It places the T9
 * prefix and delete-swipe anchor on their key rects, and it moves the backspace bubble to match
 * the pager translation. During a transition into page 6, it shows the bubble and posts a relayout
 * onto the backspace key rect. Outside transitions, it posts a bubble update whenever visibility
 * or layout disagrees with the key. Relayouts are posted to the keyboard, not performed inline,
 * and mismatches are found through int-truncated rect comparisons.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyListView;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardPagerView;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2;

/** Re-syncs T9 prefix / delete-swipe / backspace anchors with the keyboard. */
public final class KeyboardLayoutSync implements x4.b_2 {
    public final KeyboardContainerView owner;
    public final KeyboardView2 keyboard;

    public KeyboardLayoutSync(KeyboardContainerView owner, KeyboardView2 keyboard) {
        this.owner = owner; this.keyboard = keyboard;
    }

    @Override
    public final Object l(Object v) {
        KeyboardContainerView s = owner;
        KeyListView t9Prefix = s.selfDrawT9Prefix;
        KeyboardView2 keyboard = this.keyboard;
        if (t9Prefix != null) {
            // Each anchor is laid out only when the container holds one; missing views are
            // skipped.
            KeyboardContainerView.layoutT9PrefixAtKeyRect(keyboard, t9Prefix);
        }
        View deleteSwipeAnchor = s.deleteSwipeAnchor;
        if (deleteSwipeAnchor != null) {
            KeyboardContainerView.layoutViewAtKeyRect(keyboard, deleteSwipeAnchor);
        }
        KeyboardPagerView bubble = s.backspaceBubble;
        FrameLayout.LayoutParams params = null;
        if (bubble != null) {
            // 过渡动画中：实时跟随键盘层 pagerView translationX
            float t = 0f;
            if (keyboard.isTransitioning()) {
                // If page 6 is current, the bubble takes the pager translation directly. If page 6
                // is the incoming peer, the translation is shifted by one page width in the
                // transition direction. For example, pagerTranslationX -300 with pageWidth 1080
                // moving forward gives 780. When there is no transition or neither page is 6, the
                // value stays 0.
                if (keyboard.currentPage == 6) {
                    t = keyboard.pagerTranslationX;
                } else if (keyboard.transitionPeerPage == 6) {
                    t = keyboard.pagerTranslationX + (keyboard.transitionForward
                            ? keyboard.pageWidth : -keyboard.pageWidth);
                }
            }
            bubble.setPagerTranslation(t);
            bubble.setBackspaceWindow(keyboard.backspaceWindow());
            // While page 6 is sliding in, the bubble is forced visible so it moves along with the
            // page.
            if (keyboard.isTransitioning() && keyboard.transitionPeerPage == 6) {
                if (bubble.getVisibility() != View.VISIBLE) {
                    bubble.setVisibility(View.VISIBLE);
                }
                RectF keyRect = keyboard.backspaceKeyRect();
                if (keyRect != null) {
                    ViewGroup.LayoutParams layoutParams = bubble.getLayoutParams();
                    FrameLayout.LayoutParams bubbleParams;
                    if (layoutParams instanceof FrameLayout.LayoutParams) {
                        bubbleParams = (FrameLayout.LayoutParams) layoutParams;
                    } else {
                        bubbleParams = null;
                    }
                    // 仅在位置或尺寸与按键矩形不一致时才重新布局
                    if (bubbleParams == null || bubbleParams.leftMargin != (int) keyRect.left
                            || bubbleParams.topMargin != (int) keyRect.top
                            || bubbleParams.width != (int) keyRect.width()
                            || bubbleParams.height != (int) keyRect.height()) {
                        // DeferredLayoutTask kind 2 receives the container and key rect and runs
                        // later on the keyboard's queue. The margins and size are compared as
                        // truncated ints, so fractional differences alone never trigger it.
                        keyboard.post(new DeferredLayoutTask(2, s, keyRect));
                    }
                }
            }
        }

        // 非过渡状态：可见性或布局与退格键不一致时重排气泡
        if (bubble != null && !keyboard.isTransitioning()) {
            RectF keyRect;
            // Away from page 6 there is no key rect, so the bubble needs work only if it is not
            // already GONE.
            if (keyboard.currentPage != 6) {
                keyRect = null;
            } else {
                keyRect = keyboard.backspaceKeyRect();
            }
            ViewGroup.LayoutParams layoutParams = bubble.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                params = (FrameLayout.LayoutParams) layoutParams;
            }
            boolean needsUpdate;
            if (keyRect == null) {
                needsUpdate = bubble.getVisibility() != View.GONE;
            } else {
                // Missing FrameLayout params count as a mismatch, as does any difference in left,
                // top, width or height from the truncated key rect.
                needsUpdate = params == null
                        || params.leftMargin != (int) keyRect.left
                        || params.topMargin != (int) keyRect.top
                        || params.width != (int) keyRect.width()
                        || params.height != (int) keyRect.height();
            }
            if (needsUpdate) {
                // KeyboardDeferredRunnable kind 1 calls
                // KeyboardContainerView.postBackspaceBubbleUpdate with the container.
                keyboard.post(new KeyboardDeferredRunnable(s, 1));
            }
        }

        return kotlin.Unit.INSTANCE;
    }
}
