/*
 * Manages edge-to-edge windows: it makes the system bars transparent, sets their icon colour from
 * the night mode, and moves views out from under the bars using window insets. apply picks a path
 * from the mode ordinal and the API level. When the mode needs it, apply passes the content view
 * to applyContentPadding. Every per-view helper ends in addInsetsListener. That method keeps one
 * listener list per view in a weak map and installs one dispatcher per view the first time that
 * view is seen. processedViews is a single flag map shared by the margin, height and padding
 * helpers, so a view handled by one of them is skipped by the other two.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import callbacks.BiCallback
import callbacks.Disposable
import com.google.android.material.internal.InsetsRequestAttachListener
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.GlobalLayoutListener
import com.velriria.funaudio.cosyvoice.globalvoice.SystemUiCompat
import com.velriria.funaudio.cosyvoice.tools.Logger
import disposables.ViewDisposable
import java.util.WeakHashMap

/**
 * Edge-to-edge 实现工具箱。
 *
 * 集中维护 WindowInsets 监听、内容 padding、状态栏 / 导航栏样式应用。
 */
object EdgeToEdgeHelper {
    /**
     * Log tag used by every Logger.e call in this object.
     */
    private const val TAG = "EdgeToEdge"

    // 每个视图登记的 insets 监听器
    val insetListeners = WeakHashMap<View, MutableList<BiCallback>>()
    val bottomMarginViews = WeakHashMap<View, Boolean>()
    /**
     * Weak keys let a detached view be garbage collected without removing its entry. Because one
     * map serves three helpers, a view can get only one of the bottom margin, the height extension
     * or the system bar padding.
     */
    val processedViews = WeakHashMap<View, Boolean>()
    val heightExtensionViews = WeakHashMap<View, Boolean>()

    /**
     * 根据模式应用 edge-to-edge 设置。
     * - 第一个模式：保持 decor fits system windows，不启用 edge-to-edge；
     * - 第二、三个模式：API 30 以下不启用，否则走 compat 路径；
     * - 第四个模式：API 29 以下不启用，否则走 compat 路径；
     * - COMPAT_PADDING / COMPAT_PADDING_IMMERSE_BOTTOM 额外给内容视图应用 insets padding，
     *   后者不保留底部导航栏 padding。
     *
     * @param activity 目标 Activity；window 为 null 时输出日志后返回
     */
    fun apply(activity: android.app.Activity, mode: EdgeToEdge.Mode) {
        val window = activity.window
        if (window == null) {
            Logger.e(TAG, "apply: window is null, mode=$mode")
            return
        }
        // Branches on the mode's ordinal. Ordinal 0 never enables edge-to-edge. Ordinals 1 and 2
        // need API 30, and ordinal 3 needs API 29; a qualifying mode falls through to the compat
        // code below.
        when (mode.ordinal) {
            0 -> {
                // Keeps the decor fitting system windows, so content stays inside the bars and no
                // inset listener is installed.
                WindowCompat.setDecorFitsSystemWindows(window, true)
                return
            }
            // For example, ordinal 1 on API 29 returns here with the decor still fitting, while on
            // API 30 it continues below.
            1, 2 -> if (Build.VERSION.SDK_INT < 30) {
                WindowCompat.setDecorFitsSystemWindows(window, true)
                return
            }
            3 -> if (Build.VERSION.SDK_INT < 29) {
                WindowCompat.setDecorFitsSystemWindows(window, true)
                return
            }
            else -> throw NoWhenBranchMatchedException()
        }

        // 启用 edge-to-edge 的设备：统一应用 compat 路径
        applySystemBars(window, isNightMode(activity))
        // 仅 COMPAT_PADDING / COMPAT_PADDING_IMMERSE_BOTTOM 需要内容级 padding
        val needContentPadding = mode == EdgeToEdge.Mode.COMPAT_PADDING ||
            mode == EdgeToEdge.Mode.COMPAT_PADDING_IMMERSE_BOTTOM
        // Other modes stop here, after only the transparent bars and icon colours are set.
        if (!needContentPadding) return
        // Without android.R.id.content there is no view to pad, so the bars stay transparent but
        // the content gets no insets.
        val content = window.decorView.findViewById<View>(android.R.id.content) ?: run {
            Logger.e(TAG, "apply: content view missing, padding skipped")
            return
        }
        // 如果内容被包在单个子视图里，优先对其应用 padding，便于局部回退 inset。
        val targetView = (content.parent as? ViewGroup)?.takeIf { it != window.decorView } ?: content
        // SOFT_INPUT_ADJUST_PAN / ADJUST_NOTHING 下 padding 不包含软键盘高度。
        val withIme = imeSoftInputModeAdjustsContent(activity.window?.attributes?.softInputMode)
        // COMPAT_PADDING_IMMERSE_BOTTOM：底部沉浸不让内容躲底部栏，COMPAT_PADDING 仍由 padding 兜底
        val withNavigation = mode != EdgeToEdge.Mode.COMPAT_PADDING_IMMERSE_BOTTOM
        // The target's current padding becomes the baseline the listener works from.
        applyContentPadding(targetView, withIme, withNavigation)
    }

    /**
     * 让窗口延伸到系统栏下方，系统栏透明，图标颜色跟随当前夜间模式。
     */
    fun applySystemBars(window: Window, isDark: Boolean) {
        // The window must stop fitting system windows for content to extend under the now
        // transparent bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 默认启用时，系统会在状态栏 / 导航栏后画一层半透明追加以提高可读性，让它们看不到透明化。
            SystemUiCompat.disableStatusBarContrast(window)
            SystemUiCompat.disableNavigationBarContrast(window)
        }

        // 设置浅色 / 深色系统栏图标。
        val decorView = window.decorView
        val controller = WindowInsetsControllerCompat(window, decorView)
        // A light appearance means dark icons. In night mode isDark is true, so the icons become
        // light.
        controller.isAppearanceLightStatusBars = !isDark
        controller.isAppearanceLightNavigationBars = !isDark
    }

    /**
     * 全屏 Dialog 在自身 window 上应用透明系统栏，图标颜色跟随 Dialog 的夜间模式。
     */
    fun applyFullScreenDialogSystemBars(dialog: Dialog) {
        val window = dialog.window
        if (window == null) {
            Logger.e(TAG, "applyFullScreenDialogSystemBars: window is null")
            return
        }
        // Below API 35 the dialog window keeps fitting system windows and only gets transparent
        // bars and the icon colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        // 去掉半透明系统栏标志，改由窗口自己绘制（透明的）系统栏背景。
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        // This flag is required for the window to draw the bar colours set on the next two lines.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SystemUiCompat.disableStatusBarContrast(window)
            SystemUiCompat.disableNavigationBarContrast(window)
        }

        // Uses the dialog's own context, so the icon colour follows that context's configuration.
        val isDark = isNightMode(dialog.context)
        val decorView = window.decorView
        val controller = WindowInsetsControllerCompat(window, decorView)
        controller.isAppearanceLightStatusBars = !isDark
        controller.isAppearanceLightNavigationBars = !isDark
    }

    /**
     * 为目标视图应用系统栏 insets padding。
     *
     * @param imeSupport padding 是否包含软键盘高度
     * @param navigationPadding 是否保留底部导航栏 padding；false 时让内容沿底部沉浸，只补顶部状态栏 padding。
     */
    fun applyContentPadding(view: View, imeSupport: Boolean, navigationPadding: Boolean) {
        // The four paddings are read once, before the listener exists, and passed in as its
        // starting values.
        val originLeft = view.paddingLeft
        val originTop = view.paddingTop
        val originRight = view.paddingRight
        val originBottom = view.paddingBottom
        val interpolator = InsetsMarginPadding(
            navigationPadding, imeSupport, originLeft, originTop, originRight, originBottom
        )
        // The returned disposable is not kept, so nothing in this method removes the listener
        // later.
        addInsetsListener(view, interpolator)
    }

    /**
     * SOFT_INPUT_ADJUST_PAN / ADJUST_NOTHING 时 padding 不让位于 IME；
     * 其余模式（含未设置）padding 包含软键盘高度。
     */
    private fun imeSoftInputModeAdjustsContent(softInputMode: Int?): Boolean =
        softInputMode == null || (softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST).let {
            it != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN &&
                it != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        }

    /**
     * 为目标视图添加导航栏底部 margin 插值。
     */
    fun addNavigationBarBottomMargin(view: View) {
        // Also returns for a view already claimed by the height extension or the system bar
        // padding helper.
        if (processedViews[view] == true) return
        val layoutParams = view.layoutParams as? ViewGroup.MarginLayoutParams
        if (layoutParams == null) {
            Logger.e(TAG, "addNavigationBarBottomMargin: layoutParams is not MarginLayoutParams")
            return
        }
        // The flag is set only after the layout params check passes, so a view rejected above can
        // be tried again.
        processedViews[view] = true
        // The bottom margin present now is the base value given to the offset listener.
        val originMargin = layoutParams.bottomMargin
        addInsetsListener(view, InsetsOffsetListener(originMargin, 1))
    }

    /**
     * 为目标视图应用 [WindowInsetsListener]。
     * 重复调用时会复用旧的监听器。
     */
    fun addInsetsListener(view: View, listener: BiCallback): ViewDisposable {
        // WeakHashMap is not thread-safe, so reads and writes of the listener map are serialised
        // on the map itself.
        synchronized(insetListeners) {
            var listeners = insetListeners[view]
            // The dispatcher is installed only on the first registration for a view. Calling
            // setOnApplyWindowInsetsListener again would replace it, so later registrations only
            // append to the list it holds.
            if (listeners == null) {
                listeners = mutableListOf()
                val insetClear = WindowInsetsDeleteCallback(listeners)
                // 由分发器把 insets 转发给该视图登记的全部监听器
                ViewCompat.setOnApplyWindowInsetsListener(view, insetClear)
                view.addOnAttachStateChangeListener(InsetsRequestAttachListener(1))
                insetListeners[view] = listeners
            }
            // No duplicate check is made: adding the same listener twice puts it in the list
            // twice.
            listeners.add(listener)
        }
        // 视图已附加到窗口时立即请求重新分发 insets，让新的监听器拿到当前值。
        if (view.isAttachedToWindow) {
            ViewCompat.requestApplyInsets(view)
        }
        // The returned handle holds both the view and the listener.
        return ViewDisposable(8, view, listener)
    }

    /**
     * 为固定高度的视图追加导航栏高度。
     */
    fun addNavigationBarHeightExtension(view: View) {
        if (processedViews[view] == true) return
        // If the view has no layout params, it returns without marking the view as processed.
        val height = view.layoutParams?.height ?: return
        // MATCH_PARENT/WRAP_CONTENT(-1/-2) 无法追加导航栏高度，跳过以免改非法值。
        if (height < 0) {
            Logger.e(TAG, "addNavigationBarHeightExtension: view has no fixed height=$height")
            return
        }
        processedViews[view] = true
        // The fixed height is the base value. For example, a height of 120 px is passed as 120.
        addInsetsListener(view, InsetsOffsetListener(height, 0))
    }

    /**
     * 为目标视图应用 [WindowInsetsListener]。
     * API 30+ 经 insets 监听注册；更低版本改用全局布局回调。
     */
    fun addLayoutInsetsListener(view: View, listener: BiCallback): Disposable {
        // On API 30 and above the listener is wrapped in an adapter and shares the per-view
        // dispatcher from addInsetsListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return addInsetsListener(view, InsetsListenerAdapter(3, listener))
        }

        // A fresh Rect is created for each registration and handed to the layout callback along
        // with the view and the listener.
        val insets = Rect()
        val callback = GlobalLayoutListener(1, view, insets, listener)

        val viewTreeObserver = view.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(callback)
        // The caller must keep this handle to detach the global layout callback later.
        return ViewDisposable(7, view, callback)
    }

    /**
     * 为现有容器应用系统栏边距。
     */
    fun addSystemBarsPadding(view: View) {
        // Unlike the margin helper, the flag is set before any check, so a repeat call is always a
        // no-op.
        if (processedViews[view] == true) return
        processedViews[view] = true
        val originLeft = view.paddingLeft
        val originTop = view.paddingTop
        val originRight = view.paddingRight
        val originBottom = view.paddingBottom
        val listener = InsetsPaddingListener(
            originLeft, originTop, originRight, originBottom, 1
        )
        addInsetsListener(view, listener)
    }

    /**
     * 应用导航栏颜色，考虑 edge-to-edge
     */
    fun applyNavigationBarColor(window: Window, color: Int, navigationBarShown: Int) {
        // Below API 29 the method changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A value of zero or less clears the bar to transparent. Writes happen only on change,
            // here and below.
            if (navigationBarShown <= 0) {
                if (window.navigationBarColor != Color.TRANSPARENT) {
                    window.navigationBarColor = Color.TRANSPARENT
                }
                return
            }
            // Keeps the RGB bits and replaces the alpha byte with 0x01. For example, 0xFF336699
            // becomes 0x01336699.
            val useColor = (color and 0xFFFFFF) or 0x1000000
            if (window.navigationBarColor != useColor) window.navigationBarColor = useColor
        }
    }

    /**
     * Only UI_MODE_NIGHT_YES counts as night; NO and UNDEFINED both return false.
     */
    fun isNightMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
}
