/*
 * Implements UnaryInvokable for a TextActionHost owner. Invoke always returns Unit, and neither
 * owner nor kind changes the outcome.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.widget.TextView
import callbacks.UnaryInvokable

class TextViewAction(val owner: TextActionHost, val kind: Int) : UnaryInvokable {
    override fun invoke(p1: Any?): Any {
        val v = p1 as TextView
        // 两种 kind 都只校验参数类型，不做其他处理
        when (this.kind) {
            0 -> Unit
            else -> Unit
        }
        return Unit
    }
}
