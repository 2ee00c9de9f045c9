/*
 * Serves as one BiCallback whose meaning depends on registry, with binding cast to whatever that
 * case expects. Case 0 shows the update dialog for a real update type with a policy. Case 1 hides
 * or shows the bottom navigation views. Case 2 colours the navigation bar using the bottom inset.
 * Any other value reads the IME inset and passes it on to another BiCallback. The cast on first or
 * second must match the caller, or a ClassCastException is thrown.
 */
package com.velriria.funaudio.cosyvoice.ui

import com.velriria.funaudio.cosyvoice.R
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import app.sdk.MtopHelper
import callbacks.BiCallback
import com.velriria.funaudio.cosyvoice.update.UpdatePolicy
import com.velriria.funaudio.cosyvoice.update.UpdateType

class MainActivityCallback(private val registry: Int, private val binding: Any) : BiCallback {
    override fun invoke(first: Any?, second: Any?): Any? {
        when (registry) {
            0 -> {
                // 有可用更新时展示更新弹窗
                val type = first as UpdateType
                val policy = second as UpdatePolicy?
                if (type != UpdateType.NONE && policy != null) {
                    val activity = binding as MainActivity
                    // This flag is set before the dialog is shown so that a guide check running
                    // meanwhile skips itself.
                    activity.coCreationGuideChecked = true
                    MtopHelper.showUpdateDialog(activity.supportFragmentManager, type, policy)
                }
            }
            1 -> {
                // 键盘弹起时隐藏底部导航
                val hidden = second as Boolean
                val visibility = if (hidden) View.INVISIBLE else View.VISIBLE
                val activity = binding as MainActivity
                // Nothing is written when the visibility is unchanged. Otherwise the container,
                // fade overlay and divider are always set together, so they stay in step.
                if (activity.binding!!.bottomNavContainer.visibility != visibility) {
                    activity.binding!!.bottomNavContainer.visibility = visibility
                    activity.binding!!.bottomFadeOverlay.visibility = visibility
                    activity.binding!!.bottomNavDivider.visibility = visibility
                    if (!hidden) {
                        // The redraw is scheduled only when the views reappear.
                        activity.binding!!.bottomFadeOverlay.scheduleInvalidate()
                    }
                }
            }
            2 -> {
                // 按导航栏高度设置窗口导航栏颜色
                val insets = second as WindowInsetsCompat
                val navBarBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val activity = binding as MainActivity
                EdgeToEdgeHelper.applyNavigationBarColor(activity.window, ContextCompat.getColor(activity, R.color.main_navigation_bar), navBarBottom)
            }
            else -> {
                // 将输入法高度及是否可见转发给回调
                val insets = second as WindowInsetsCompat
                // Here binding is another BiCallback. For example, an IME bottom of 0 sends (0,
                // false), and an IME bottom of 300 sends (300, true).
                val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                (binding as BiCallback).invoke(imeBottom, imeBottom > 0)
            }
        }
        // Every branch returns Unit.
        return Unit
    }
}
