/*
 * A deferred action on the keyboard container. Kind 0 returns the backspace bubble's pager
 * translation to 0 and then refreshes the bubble through updateBackspaceBubble. Other kinds shift
 * a visible T9 prefix to the keyboard's pager translation when followPagerTranslation is set, and
 * to 0 otherwise.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.view.View;

import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardPagerView;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2;

/** Resets the backspace bubble translation (kind 0) or syncs the T9 prefix translation with the keyboard pager. */
public final class KeyboardPanelAction implements x4.a_2 {
    public final int kind;
    public final KeyboardContainerView owner;

    public KeyboardPanelAction(KeyboardContainerView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: {
                KeyboardContainerView s = owner;
                KeyboardPagerView bubble = s.backspaceBubble;
                if (bubble != null) {
                    bubble.setPagerTranslation(0.0F);
                }
                // Runs even when the bubble is absent.
                s.updateBackspaceBubble();
                return kotlin.Unit.INSTANCE;
            }
            default: {
                KeyboardContainerView s = owner;
                KeyboardView2 keyboard = s.selfDrawKeyboard;
                // With no self-drawn keyboard, or a hidden or missing prefix, nothing changes; a
                // translation is written only when it differs from the target.
                if (keyboard != null) {
                    View t9Prefix = s.selfDrawT9Prefix;
                    if (t9Prefix != null && t9Prefix.getVisibility() == View.VISIBLE) {
                        float target = keyboard.followPagerTranslation ? keyboard.pagerTranslationX : 0.0F;
                        if (t9Prefix.getTranslationX() != target) {
                            t9Prefix.setTranslationX(target);
                        }
                    }
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
