/*
 * Touch listener whose integer mode picks one behaviour: keeping parents from intercepting scroll
 * gestures, turning a touch into a click, or dimming a pressed ImageView. Most modes return false,
 * so the view's own touch handling still runs.
 */
package com.velriria.funaudio.cosyvoice

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.widget.NestedScrollView

/**
 * 通用触摸监听器，支持颜色反馈和滚动冲突解决模式。
 */
class MultiModeTouchListener(private val mode: Int) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (mode) {
            3 -> {
                // Mode 3 blocks interception by the direct parent on every event and never lifts
                // the block.
                v.parent?.requestDisallowInterceptTouchEvent(true)
            }
            4 -> {
                // Mode 4 climbs to the nearest NestedScrollView ancestor and blocks interception
                // by that scroll view's parent; with no such ancestor it does nothing.
                var parent = v.parent
                while (parent != null && parent !is NestedScrollView) {
                    parent = parent.parent
                }
                if (parent is NestedScrollView) {
                    parent.parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            2 -> {
                // Only a view that can still scroll in some direction holds the parent off, and it
                // releases the parent on ACTION_UP.
                if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    if (event.action == MotionEvent.ACTION_UP) {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            1 -> {
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    v.performClick()
                }
                // Returning true consumes every event, so the view does no other handling and a
                // click fires only through performClick on ACTION_UP.
                return true
            }
            0, 5 -> {
                // 按下时给图片加半透明遮罩，抬起或取消时清除
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // The tint goes on only for clickable views but is cleared for all; a view
                        // that is not an ImageView makes the cast throw.
                        if (v.isClickable) {
                            (v as ImageView).setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP)
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        (v as ImageView).clearColorFilter()
                    }
                }
            }
            else -> {
                // 默认处理
                if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    // Unlike mode 2, this path also releases the parent on ACTION_CANCEL.
                    if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
        return false
    }
}
