/*
 * Holds a resume result and a label for re-entering HotWordsFragment.applyStyleEquitySnapshot;
 * each resume stores the result, sets the label's top bit and calls that function again with this
 * object.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class ApplyStyleEquitySnapshotContinuation(
    private val fragment: HotWordsFragment,
    fragmentRef: Continuation<Any?>?,
) : ContinuationImpl(fragmentRef) {

    var snapshotFragment: HotWordsFragment? = null

    var snapshot: Map<*, *>? = null

    var resumeResult: Any? = null

    var continuationLabel: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.resumeResult = result
        continuationLabel = continuationLabel or Int.MIN_VALUE
        return HotWordsFragment.applyStyleEquitySnapshot(fragment, this)
    }

}
