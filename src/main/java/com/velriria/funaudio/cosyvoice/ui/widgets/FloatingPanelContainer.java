/*
 * Holds the keyboard content and a circular bubble in one frame. collapse hides the content and
 * shows the bubble, and expand does the opposite. Every touch is first offered to bubbleTouch, and
 * normal dispatch runs only when it does not return true. bubbleGesture moves from IDLE to PENDING
 * on beginGesture. From PENDING it becomes DRAGGING once the finger passes the touch slop, or
 * FAN_DRAG when the long-press timer opens the menu, and it returns to IDLE on up or cancel.
 * bubbleLeft and bubbleTop survive collapse and expand; each layout re-clamps them through
 * snapToUsable.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.screen.geometry.RotationCandidate;
import app.screen.geometry.RotationGeometry;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.R;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import geometry.ChipBounds;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The keyboard's input view with its floating bubble: collapsed, the keyboard gives way to a bubble
 * the finger drags within the keyboard's area; a tap on the bubble fans the menu out around it (an
 * item is then tapped), a hold fans it out under the finger (slide onto an item and lift).
 */
public class FloatingPanelContainer extends FrameLayout {

    /**
     * Bubble gesture states; IDLE and PENDING are the only ones that accept a new DOWN.
     */
    enum BubbleGesture {
        IDLE,
        PENDING,
        DRAGGING,
        FAN_DRAG,
    }

    /**
     * Float layout states; NONE is the non-floating case.
     */
    public enum FloatState {
        NONE,
        LANDSCAPE,
        FOLDABLE_PORTRAIT,
        FOLDABLE_LANDSCAPE
    }

    /** True while the keyboard is collapsed to the bubble. */
    public boolean enabled;
    public BubbleFanMenu fanMenu;
    public LayoutCallback menuProvider;
    BubbleGesture bubbleGesture = BubbleGesture.IDLE;
    public final TextView bubbleView;
    /** The touch margin around the bubble's circle. */
    public final int padding;
    /**
     * Scratch rect that snapToUsable refills on every call.
     */
    public final Rect usableRect = new Rect();
    private final View content;
    private final int touchSlop;
    /** The circle's top-left in the container, -1 until first placed (then at the right edge). */
    private int bubbleLeft = -1;
    private int bubbleTop = -1;
    /**
     * The finger and bubble positions at the down; a drag adds the finger's total offset to these,
     * not the step since the last move.
     */
    private float downRawX;
    private float downRawY;
    private int startLeft;
    private int startTop;
    /**
     * The same adapter is handed to the fan menu as its dragSession when the menu opens.
     */
    private final ViewCallbackAdapter bubbleTouch = new ViewCallbackAdapter(this, 0);
    private final Runnable longPress = () -> {
        // If the menu has no items, the gesture stays PENDING, so a later up tries to open it
        // again as a tap.
        if (bubbleGesture == BubbleGesture.PENDING && openFanMenu("long_press")) {
            bubbleGesture = BubbleGesture.FAN_DRAG;
        }
    };

    public FloatingPanelContainer(Context context, View content) {
        super(context);
        this.content = content;
        // Added before the bubble, so the bubble is drawn over the content.
        addView(content);
        Resources res = getResources();
        // At density 3 this is 24px, so a 150px circle sits in a 198px-square view whose touch
        // area reaches 24px past the circle on every side.
        padding = (int) (8 * res.getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int size = res.getDimensionPixelSize(R.dimen.efficient_action_capture);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(context.getColor(R.color.efficient_action_bg_normal));
        bubbleView = new TextView(context);
        bubbleView.setText(R.string.bubble_label);
        bubbleView.setTextColor(Color.WHITE);
        bubbleView.setGravity(Gravity.CENTER);
        bubbleView.setBackground(new InsetDrawable(circle, padding));
        // Kept GONE until collapse, so an expanded keyboard never shows or lays out the bubble.
        bubbleView.setVisibility(View.GONE);
        addView(bubbleView, new LayoutParams(size + 2 * padding, size + 2 * padding));
        addOnLayoutChangeListener(new BubbleLayoutListener(this, 0));
    }

    public boolean isActive() {
        return enabled;
    }

    public boolean isShowing() {
        return enabled && bubbleView.getVisibility() == View.VISIBLE;
    }

    /** 0 portrait, 1 landscape, as RotationGeometry names the forms. */
    public int getBubbleForm() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
    }

    /** The keyboard gives way to the bubble, which keeps its last place. */
    public void collapse() {
        enabled = true;
        // INVISIBLE still takes layout space, so the container keeps the keyboard's size and the
        // bubble moves within the keyboard's area.
        content.setVisibility(View.INVISIBLE);
        bubbleView.setVisibility(View.VISIBLE);
        // The bubble was GONE and never laid out, so a new layout pass is needed for onLayout to
        // place it.
        requestLayout();
    }

    /** The keyboard comes back in the bubble's place; an open fan menu goes. */
    public void expand() {
        // Dropping the timer stops a hold that is still in progress from opening the menu after
        // the keyboard is back.
        removeCallbacks(longPress);
        if (fanMenu != null) fanMenu.release();
        enabled = false;
        bubbleGesture = BubbleGesture.IDLE;
        bubbleView.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    /** The fan menu closed for [reason]: it is closed here too if it still shows, and reported. */
    public void dismiss(String reason) {
        if (fanMenu != null) fanMenu.dismiss(reason, false, false);
        // The dismiss is tracked even when no fan menu is set.
        FunAudioInputMethodService.trackGestureWithExtras("keyboard_bubble_menu_dismiss",
                Collections.singletonMap("reason", reason));
    }

    /** The circle may stand anywhere inside the container. */
    public void computeUsableRect(Rect out) {
        out.set(0, 0, getWidth(), getHeight());
    }

    /** The circle's top-left moved the least to lie inside the usable area. */
    public int[] snapToUsable(int left, int top) {
        computeUsableRect(usableRect);
        // The bubble's width minus its padding on both sides gives the circle's diameter, the size
        // that must fit in the usable area.
        int inner = bubbleView.getWidth() - 2 * padding;
        // Clamps each axis: with a width of 1080 and a 150px circle, a left of 2000 becomes 930
        // and a left of -50 becomes 0.
        int x = Math.max(usableRect.left, Math.min(left, usableRect.right - inner));
        int y = Math.max(usableRect.top, Math.min(top, usableRect.bottom - inner));
        return new int[] {x, y};
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (bubbleLeft < 0) {
            // On the first layout the bubble starts at the right edge, half-way down; the clamp
            // then pulls it in, to 930 in the example above.
            bubbleLeft = getWidth();
            bubbleTop = getHeight() / 2;
        }
        // Every layout re-clamps the bubble, so a container that shrinks still holds the circle
        // inside.
        placeBubble(bubbleLeft, bubbleTop);
    }

    private void placeBubble(int left, int top) {
        int[] p = snapToUsable(left, top);
        bubbleLeft = p[0];
        bubbleTop = p[1];
        int size = bubbleView.getWidth();
        // Offsets by padding so the circle's top-left lands on bubbleLeft and bubbleTop. The
        // direct layout call moves the bubble at once on each move, without a layout pass.
        bubbleView.layout(bubbleLeft - padding, bubbleTop - padding, bubbleLeft - padding + size, bubbleTop - padding + size);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A null or false result both fall through to normal dispatch.
        if (Boolean.TRUE.equals(bubbleTouch.onValue(ev))) return true;
        return super.dispatchTouchEvent(ev);
    }

    public boolean isOnBubble(MotionEvent event) {
        int[] loc = new int[2];
        bubbleView.getLocationOnScreen(loc);
        // Uses screen coordinates, so the test holds wherever the container sits; the hit area
        // includes the padding margin.
        float x = event.getRawX() - loc[0];
        float y = event.getRawY() - loc[1];
        return x >= 0 && y >= 0 && x < bubbleView.getWidth() && y < bubbleView.getHeight();
    }

    /** A finger down on the bubble: a hold fans the menu out, a move drags the bubble, a lift taps it. */
    public void beginGesture(MotionEvent event, boolean onBubble) {
        bubbleGesture = BubbleGesture.PENDING;
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        startLeft = bubbleLeft;
        startTop = bubbleTop;
        // Removing the timer first keeps at most one long-press timer queued per gesture.
        removeCallbacks(longPress);
        postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
    }

    public void continueGesture(MotionEvent event) {
        float dx = event.getRawX() - downRawX;
        float dy = event.getRawY() - downRawY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The slop is measured as straight-line distance from the down: with a slop of 24,
                // a move of (20, 15) is 25 away and starts a drag.
                if (bubbleGesture == BubbleGesture.PENDING && Math.hypot(dx, dy) > touchSlop) {
                    removeCallbacks(longPress);
                    bubbleGesture = BubbleGesture.DRAGGING;
                }
                if (bubbleGesture == BubbleGesture.DRAGGING) {
                    placeBubble(startLeft + (int) dx, startTop + (int) dy);
                } else if (bubbleGesture == BubbleGesture.FAN_DRAG) {
                    // activeSector only changes when the hit item changes, and an item that cannot
                    // be selected leaves no sector active.
                    int hit = fanMenu.bubbleView.hitTestItem(event.getRawX(), event.getRawY());
                    if (hit != fanMenu.activeSector) {
                        fanMenu.activeSector = fanMenu.canSelect(hit) ? hit : -1;
                    }
                }
                return;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (bubbleGesture == BubbleGesture.PENDING) {
                    // A quick tap opens the menu and puts it straight into its tap phase; an empty
                    // menu leaves nothing open.
                    if (openFanMenu("tap")) fanMenu.enterTapPhase();
                } else if (bubbleGesture == BubbleGesture.DRAGGING) {
                    Logger.INSTANCE.i("FloatingPanelContainer", "bubbleGesture: drag end at=" + bubbleLeft + "," + bubbleTop);
                } else if (bubbleGesture == BubbleGesture.FAN_DRAG) {
                    // Lifted over an item selects it; elsewhere the menu stays for a tap.
                    int sector = fanMenu.activeSector;
                    if (sector >= 0) fanMenu.selectItem(sector);
                    else fanMenu.enterTapPhase();
                    // Called whether an item was picked or the menu stays open for a tap.
                    fanMenu.onPointerUp();
                }
                bubbleGesture = BubbleGesture.IDLE;
                return;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                // A cancelled drag leaves the bubble where it was, while a cancelled
                // hold-and-slide closes the menu.
                if (bubbleGesture == BubbleGesture.FAN_DRAG) fanMenu.dismiss("touch_cancel", false, false);
                bubbleGesture = BubbleGesture.IDLE;
                return;
            default:
        }
    }

    /** Fans the menu items out around the bubble, on the side with room, over the whole screen. */
    boolean openFanMenu(String trigger) {
        // Returns false with nothing shown when the provider has no items, which keeps the gesture
        // out of FAN_DRAG.
        ArrayList<FanMenuItem> items = menuProvider.buildMenuItems(trigger);
        if (items == null || items.isEmpty()) return false;
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int[] loc = new int[2];
        bubbleView.getLocationOnScreen(loc);
        // The bubble's centre on screen; the items are arranged around this point.
        int cx = loc[0] + bubbleView.getWidth() / 2;
        int cy = loc[1] + bubbleView.getHeight() / 2;
        int halfW = res.getDimensionPixelSize(R.dimen.efficient_action_diameter) / 2;
        int halfH = res.getDimensionPixelSize(R.dimen.efficient_action_boundary_padding) / 2;
        // The ring radius puts each item just outside the circle: with a capture of 150, a gap of
        // 30 and a halfW of 60, the items sit 75 + 30 + 60 = 165px from the centre.
        int radius = res.getDimensionPixelSize(R.dimen.efficient_action_capture) / 2
                + res.getDimensionPixelSize(R.dimen.efficient_action_ring_gap) + halfW;
        // The same inset is kept from all four screen edges when the placement is chosen.
        int edge = res.getDimensionPixelSize(R.dimen.efficient_action_edge_inset);
        int n = items.size();
        RotationGeometry g = RotationGeometry.INSTANCE;
        float step = g.computeAngleStep(n, halfW, halfH, res.getDimensionPixelSize(R.dimen.efficient_action_item_spacing), radius);
        // Picks the item positions around the centre that fit inside the screen bounds less the
        // edge inset.
        RotationCandidate c = g.findBestCandidate(n, step, cx, cy, radius, edge, edge,
                dm.widthPixels - edge, dm.heightPixels - edge, halfW, halfH);
        float[] angles = g.computeRelativeAngles(c.getXPositions(), c.getYPositions(), n, cx, cy, c.getCenterAngle());
        // Set before show, so the menu already holds the touch adapter when it appears.
        fanMenu.dragSession = bubbleTouch;
        fanMenu.show(items, new ChipBounds(n, cx, cy, c.getXPositions(), c.getYPositions(), angles),
                getWindowToken(), dm.widthPixels, dm.heightPixels);
        return true;
    }
}
