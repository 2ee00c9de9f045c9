/*
 * showMessage finds the content frame of the anchor's window, or of the current activity's, and
 * builds a rounded, coloured view at zero alpha. It then posts ToastPostTask on that frame to add
 * and show the view. With no frame, it falls back to a system Toast. The shared fields hold the
 * toast on screen and its pending dismissal, so dismissCurrent can remove it early. The other show
 * functions only resolve text and fill in defaults.
 */
package com.velriria.funaudio.cosyvoice.tools

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.velriria.funaudio.cosyvoice.AppSupportUtils
import com.velriria.funaudio.cosyvoice.R

/**
 * In-app toast: a small view laid over the bottom of the foreground window, faded in and out.
 * Without a window to show it in, the system toast is used.
 */
object ToastUtils {

    /**
     * Toast 样式枚举
     */
    enum class Style {
        DEFAULT,  // 默认样式
        SUCCESS,  // 成功样式
        ERROR     // 错误样式
    }

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmField
    var currentView: LinearLayout? = null

    @JvmField
    var windowManager: WindowManager? = null

    @JvmField
    var dismissRunnable: Runnable? = null

    /**
     * Shows [message] over the window of [anchor], or of the foreground activity when no anchor is
     * given, [bottomMarginDp] above the bottom edge.
     */
    @JvmStatic
    @JvmOverloads
    fun showMessage(
        context: Context,
        message: String,
        anchor: View? = null,
        style: Style = Style.DEFAULT,
        bottomMarginDp: Int = 64,
        duration: Long = 2000L,
    ) {
        val activity = context as? Activity ?: AppSupportUtils.currentActivity()
        // The anchor's window wins over the activity's. If the anchor's root has no
        // android.R.id.content, that root is used itself when it is a ViewGroup, and the
        // activity's window is then not tried.
        val parent = (anchor?.rootView ?: activity?.window?.decorView)?.findViewById<ViewGroup>(android.R.id.content)
            ?: (anchor?.rootView as? ViewGroup)
        if (parent == null) {
            showSystemToast(context, message, duration)
            return
        }
        val density = context.resources.displayMetrics.density
        val toastView = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            alpha = 0f
            background = GradientDrawable().apply {
                cornerRadius = 12 * density
                setColor(context.getColor(when (style) {
                    Style.SUCCESS -> R.color.toast_success
                    Style.ERROR -> R.color.toast_error
                    Style.DEFAULT -> R.color.toast_default
                }))
            }
            val pad = (16 * density).toInt()
            // Padding is 16 dp at the sides and 8 dp above and below: at density 2.5, that is 40
            // px and 20 px.
            setPadding(pad, pad / 2, pad, pad / 2)
            addView(TextView(context).apply {
                text = message
                setTextColor(context.getColor(R.color.toast_text))
            })
        }
        // The toast sits centred at the bottom of a FrameLayout parent. At density 2, the default
        // 64 dp margin puts it 128 px above the edge.
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ).apply { bottomMargin = (bottomMarginDp * density).toInt() }
        // The view is added and shown later, on the parent's UI thread, by ToastPostTask.
        parent.post(ToastPostTask(parent, context, message, duration, toastView, params))
    }

    @JvmStatic
    @JvmOverloads
    fun showLong(context: Context, message: String, style: Style = Style.DEFAULT, bottomMarginDp: Int = 64) =
        showMessage(context, message, null, style, bottomMarginDp, 3500L)

    @JvmStatic
    @JvmOverloads
    fun showResourceText(context: Context, resId: Int, style: Style = Style.DEFAULT) =
        showMessage(context, context.getString(resId), null, style)

    @JvmStatic
    fun showResourceText(context: Context, resId: Int, anchor: View?, style: Style?, bottomMarginDp: Int = 64) =
        showMessage(context, context.getString(resId), anchor, style ?: Style.DEFAULT, bottomMarginDp)

    @JvmStatic
    fun show(context: Context, resId: Int, anchor: View?, style: Style) =
        showMessage(context, context.getString(resId), anchor, style)

    @JvmStatic
    fun showSystemToast(context: Context, message: String, duration: Long) {
        // Durations above 2000 ms become LENGTH_LONG and all others LENGTH_SHORT, so the exact
        // duration is not kept.
        Toast.makeText(context, message, if (duration > 2000L) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /** Removes the toast on screen at once, with its pending dismissal. */
    @JvmStatic
    fun dismissCurrent() {
        // The pending dismissal is cancelled first, so it does not run after the view is gone.
        dismissRunnable?.let { mainHandler.removeCallbacks(it) }
        dismissRunnable = null
        currentView?.let { removeToastView(it) }
    }

    @JvmStatic
    fun fadeOut(view: LinearLayout) {
        // The view is removed after a 200 ms fade.
        view.animate().alpha(0f).setDuration(200).withEndAction { removeToastView(view) }.start()
    }

    @JvmStatic
    fun removeToastView(view: LinearLayout) {
        (view.parent as? ViewGroup)?.removeView(view)
        // Identity check: when an older toast finishes, a newer one stored in currentView stays in
        // place.
        if (currentView === view) currentView = null
    }
}
