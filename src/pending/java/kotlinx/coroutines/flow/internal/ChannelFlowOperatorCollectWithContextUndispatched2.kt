/*
 * Wraps a ChannelFlowOperator so that invoking it with a collector runs the operator's
 * flowCollect.
 */
package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelFlowOperatorCollectWithContextUndispatched2<S, T>(
    private val owner: ChannelFlowOperator<S, T>
) {
    suspend fun invoke(upstream : FlowCollector<T>) = owner.flowCollect(upstream)
}
