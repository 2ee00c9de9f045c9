/*
 * Drives the input method service under Robolectric through an ImeHost, collapsing the keyboard
 * into a floating bubble and working its fan menu by tap, long press, drag and swipe. Each test
 * starts from bind, which fills the host's field, puts the caret at its end and sends the bubble
 * command. floating then reaches the service's FloatingPanelContainer, and labels reads the fan
 * menu's item labels so a chip's index can be found. touch builds events at screen points, shifts
 * them into the target view's coordinates and drains the main looper so posted work runs before
 * the next assertion. The menu's state is read straight from its fields: phase, showing and its
 * window layout flags.
 */
package com.velriria.funaudio.cosyvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import com.velriria.funaudio.cosyvoice.ui.widgets.BubbleFanMenu;
import com.velriria.funaudio.cosyvoice.ui.widgets.FloatingPanelContainer;
import com.velriria.funaudio.cosyvoice.ui.widgets.FanMenuItem;
import host.ImeHost;
import host.Microphone;
import host.VoiceTap;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BubbleFanMenuTest {

    /**
     * The caret sits after the last character, so a single Delete removes the final one: "abc"
     * becomes "ab".
     */
    private ImeHost bind(String text) throws Exception {
        ImeHost host = new ImeHost(FunAudioInputMethodService.class, EditorInfo.IME_ACTION_SEND);
        host.field.setText(text);
        host.field.setSelection(text.length());
        host.type("{bubble}");
        return host;
    }

    /**
     * The cast reaches the service's bubbleView field, which is the whole floating container, not
     * the small bubble view inside it.
     */
    private static FloatingPanelContainer floating(ImeHost host) {
        return ((FunAudioInputMethodService) host.service).bubbleView;
    }

    /**
     * Labels keep the order of menu.items, so indexOf gives the index into the layout's xs and ys
     * arrays.
     */
    private static List<String> labels(BubbleFanMenu menu) {
        List<String> out = new ArrayList<>();
        for (FanMenuItem item : menu.items) out.add(item.label);
        return out;
    }

    /** One touch event at the screen point (x, y) on the view, in its own coordinates. */
    private static void touch(View v, int action, float x, float y) {
        // A point made at screen x 150 on a view located at screen x 100 arrives at 50 once
        // offset; idling afterwards lets delayed and posted handlers run before the caller checks
        // anything.
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        e.offsetLocation(-loc[0], -loc[1]);
        v.dispatchTouchEvent(e);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theKeyboardCollapsesToABubbleWhoseFanMenuActsAndExpandsItAgain() throws Exception {
        ImeHost host = bind("abc");
        FloatingPanelContainer floating = floating(host);
        assertTrue(floating.isShowing());
        // Collapsed, the keyboard container is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, ((FunAudioInputMethodService) host.service).keyboardContainer.getVisibility());
        host.type("{bubbletap}");
        // A tap on the bubble opens the menu in TAP phase with these five items in this order.
        assertEquals(Arrays.asList("Keyboard", "Delete", "Symbols", "Send", "Voice"), labels(floating.fanMenu));
        assertEquals(BubbleFanMenu.Phase.TAP, floating.fanMenu.phase);
        // Send closes the menu; Keyboard then deactivates the floating panel and shows the
        // keyboard container again.
        host.type("{fan:Send}");
        assertFalse(floating.fanMenu.showing);
        host.type("{bubbletap}{fan:Keyboard}");
        assertFalse(floating.isActive());
        assertEquals(View.VISIBLE, ((FunAudioInputMethodService) host.service).keyboardContainer.getVisibility());
    }

    @Test
    public void aHoldFansTheMenuOutUntouchableAndSelectsWhereTheFingerLiftsElseItWaitsForATap() throws Exception {
        ImeHost host = bind("abc");
        FloatingPanelContainer floating = floating(host);
        BubbleFanMenu menu = floating.fanMenu;
        int[] loc = new int[2];
        floating.bubbleView.getLocationOnScreen(loc);
        // The bubble's centre in screen coordinates, where each press starts.
        float x = loc[0] + floating.bubbleView.getWidth() / 2f, y = loc[1] + floating.bubbleView.getHeight() / 2f;
        touch(floating, MotionEvent.ACTION_DOWN, x, y);
        // Idling 100 ms past the long-press timeout fires the hold, which fans the menu out in
        // DRAG phase with FLAG_NOT_TOUCHABLE set on its window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertTrue(menu.showing);
        assertEquals(BubbleFanMenu.Phase.DRAG, menu.phase);
        assertTrue((menu.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        // Lifted off the items: the menu turns touchable and waits 10 s for a tap.
        touch(floating, MotionEvent.ACTION_UP, x, y);
        assertEquals(BubbleFanMenu.Phase.TAP, menu.phase);
        assertEquals(0, menu.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(menu.showing);
        // Held again, slid onto Delete and lifted there: one character goes.
        touch(floating, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The Delete chip's layout coordinates are passed to touch as screen points, and the move
        // and lift are sent to the floating container that took the press.
        int delete = labels(menu).indexOf("Delete");
        touch(floating, MotionEvent.ACTION_MOVE, menu.bubbleView.getLayout().xs[delete], menu.bubbleView.getLayout().ys[delete]);
        touch(floating, MotionEvent.ACTION_UP, menu.bubbleView.getLayout().xs[delete], menu.bubbleView.getLayout().ys[delete]);
        assertEquals("ab", host.field.getText().toString());
        assertFalse(menu.showing);
    }

    @Test
    public void theDeleteChipDeletesOnceOnATapAndRepeatsWhileHeld() throws Exception {
        // A 36-character text leaves room for a held repeat to remove several characters without
        // emptying the field.
        String text = "abcdefghijklmnopqrstuvwxyz0123456789";
        ImeHost host = bind(text);
        // A tap on Delete removes one character and, unlike Send, leaves the menu open.
        host.type("{bubbletap}{fan:Delete}");
        assertEquals(text.length() - 1, host.field.length());
        assertTrue(floating(host).fanMenu.showing);
        // After the tap the field has 35 characters; left must be below 33, so the hold removed at
        // least three more, and above 0.
        host.type("{fanhold:Delete}");
        int left = host.field.length();
        assertTrue("held a second: " + left, left > 0 && left < text.length() - 3);
    }

    /** A finger on the fan menu's Delete chip slides up past the slop, then to [toY] (screen), and lifts. */
    private static void swipeDeleteChip(ImeHost host, BubbleFanMenu menu, java.util.function.IntUnaryOperator toY) {
        // Events go to the menu's own bubbleView; toY receives the chip's y and returns the y
        // where the finger ends and lifts.
        host.type("{bubbletap}");
        int delete = labels(menu).indexOf("Delete");
        float x = menu.bubbleView.getLayout().xs[delete], y = menu.bubbleView.getLayout().ys[delete];
        touch(menu.bubbleView, MotionEvent.ACTION_DOWN, x, y);
        touch(menu.bubbleView, MotionEvent.ACTION_MOVE, x, y - 20);
        touch(menu.bubbleView, MotionEvent.ACTION_MOVE, x, toY.applyAsInt((int) y));
        touch(menu.bubbleView, MotionEvent.ACTION_UP, x, toY.applyAsInt((int) y));
    }

    @Test
    public void aSwipeUpFromTheDeleteChipClearsTheTextOverItsCapsuleAndOnlyHintsShortOfIt() throws Exception {
        ImeHost host = bind("abc def");
        BubbleFanMenu menu = floating(host).fanMenu;
        // Ending 20 pixels above the chip leaves the text alone and shows the hint toast; ending
        // at y 0 clears the field and keeps the old text in deleteSnapshot.
        swipeDeleteChip(host, menu, y -> y - 20);
        assertEquals("abc def", host.field.getText().toString());
        assertEquals("Slide up onto the capsule to clear", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        swipeDeleteChip(host, menu, y -> 0);
        assertEquals("", host.field.getText().toString());
        assertEquals("abc def", ((FunAudioInputMethodService) host.service).deleteSnapshot.toString());
    }

    @Test
    public void theBubbleIsDraggedOnlyWithinTheKeyboardsArea() throws Exception {
        ImeHost host = bind("");
        FloatingPanelContainer floating = floating(host);
        View bubble = floating.bubbleView;
        // bubbledrag moves the bubble by the given offset; the view carries padding on each side,
        // so its visible edges are left plus padding and right minus padding.
        host.type("{bubbledrag:-40,0}");
        int left = bubble.getLeft();
        // After 40 pixels to the left, the visible left edge is short of its largest value, the
        // container width less the visible bubble width.
        assertTrue(left + floating.padding < floating.getWidth() - (bubble.getWidth() - 2 * floating.padding));
        // Drags far past any edge clamp the visible bubble to the container's 0 and to its width
        // and height.
        host.type("{bubbledrag:-4000,-4000}");
        assertEquals(0, bubble.getLeft() + floating.padding);
        assertEquals(0, bubble.getTop() + floating.padding);
        host.type("{bubbledrag:4000,4000}");
        assertEquals(floating.getWidth(), bubble.getRight() - floating.padding);
        assertEquals(floating.getHeight(), bubble.getBottom() - floating.padding);
    }

    @Test
    public void itsVoiceItemDictatesAndItsLastItemUndoesThenRedoesTheResult() throws Exception {
        // The clip is queued for the shadow microphone, and ms is used as its running time.
        long ms = Microphone.play(RuntimeEnvironment.getApplication(), getClass().getResource("/audio/one_two_three.wav").getPath());
        ImeHost host = bind("x");
        FunAudioInputMethodService service = (FunAudioInputMethodService) host.service;
        host.type("{bubbletap}{fan:Voice}");
        assertTrue(service.isVoiceInputActive());
        // Running the microphone a second past ms and then tapping the voice area ends dictation;
        // awaitResult waits for the text to land in the field.
        Microphone.run(ms + 1000);
        ImeHost.tap(service.voicePanel.binding.voiceArea, 10, 10);
        VoiceTap.awaitResult(service.voicePanel);
        String result = host.field.getText().toString();
        assertTrue(result, result.length() > 1);
        // After dictation the menu offers Undo, which restores "x", and then Redo, which brings
        // the dictated text back.
        host.type("{bubbletap}{fan:Undo}");
        assertEquals("x", host.field.getText().toString());
        host.type("{bubbletap}{fan:Redo}");
        assertEquals(result, host.field.getText().toString());
    }
}
