/*
 * Defers a swipe outcome until it is invoked. The constructor chosen by argument order decides
 * commit or restore, and the shared index is read only when the action runs.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import kotlin.jvm.internal.Ref

internal class DelayedTabSwitchAction private constructor(
    private val mode: Int,
    private val owner: ModeSwipeListener?,
    private val scrollDelta: Float,
    private val index: Ref.IntRef
) : () -> Unit {

    constructor(owner: ModeSwipeListener?, scrollDelta: Float, index: Ref.IntRef) : this(
        mode = 1,
        owner = owner,
        scrollDelta = scrollDelta,
        index = index
    )

    /**
     * Index before delta selects commit (mode 0). In both modes a negative delta such as -12f
     * passes true as the direction flag.
     */
    constructor(owner: ModeSwipeListener?, index: Ref.IntRef, scrollDelta: Float) : this(
        mode = 0,
        owner = owner,
        scrollDelta = scrollDelta,
        index = index
    )

    override fun invoke() {
        when (mode) {
            0 -> owner?.onSwipeCommit(index.element, scrollDelta < 0f, false)
            else -> owner?.onSwipeRestore(index.element, scrollDelta < 0f, false)
        }
    }
}
