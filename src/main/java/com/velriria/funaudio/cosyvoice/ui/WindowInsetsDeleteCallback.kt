/*
 * Acts as either an insets listener or a delete-account callback, depending on the type of target.
 * It is an ArrayList of BiCallback for insets and an AccountDeletionActivity for delete results,
 * and the wrong type fails with ClassCastException.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import callbacks.BiCallback
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.CallbackRunnable

/**
 * 按 target 的类型分别用作 insets 监听（回调列表）或删除账号结果回调
 */
internal class WindowInsetsDeleteCallback(
    private val target: Any
) : OnApplyWindowInsetsListener,
    AccountManager.DeleteAccountCallback {
    override fun onApplyWindowInsets(
        v: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val targetVal = target
        @Suppress("UNCHECKED_CAST")
        val callbacks = targetVal as ArrayList<BiCallback>
        // Iterating over a copy lets a callback add or remove entries without breaking the loop.
        for (holder in callbacks.toList()) {
            holder(v, insets)
        }
        var result = insets
        // For views marked true in heightExtensionViews, the returned insets have the system bar
        // insets set to zero.
        if (EdgeToEdgeHelper.heightExtensionViews[v] == true) {
            val compat = WindowInsetsCompat.Builder(insets)
            compat.setInsets(
                WindowInsetsCompat.Type.systemBars(),
                Insets.NONE,
            )
            result = compat.build()
        }
        return result
    }

    override fun onResult(
        success: Boolean,
        code: Int,
        message: String?,
    ) {
        val activity = target as AccountDeletionActivity
        // The result reaches the activity on its UI thread through CallbackRunnable, with 2 as the
        // last argument.
        activity.runOnUiThread(
            CallbackRunnable(
                activity,
                success,
                code,
                message,
                2,
            ),
        )
    }
}
