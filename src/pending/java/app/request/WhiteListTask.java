/*
 * Runnable that submits one of a request's checkers to the executor, the multi-path checker or the
 * VPN fast-degrade checker as chosen by kind, and does nothing once the request has timed out.
 */
package app.request;

import common.NetLogger;
import thread.TaskExecutor;

public final class WhiteListTask implements Runnable {

    // 0 runs the multi-path check, any other value the VPN fast-degrade check
    public final int kind;
    public final NetworkRequestTask requestContext;

    public WhiteListTask(NetworkRequestTask requestContext, int kind) {
        this.kind = kind;
        this.requestContext = requestContext;
    }

    @Override
    public final void run() {
        if (this.kind != 0) {
            // VPN fast degrade
            if (!this.requestContext.timedOut.get()) {
                NetLogger.d("anet.RequestContext", "[submitVpnFastDegradeTask] request is in Vpn Fast Degrade white list.", this.requestContext.logTag);
                // Nothing is submitted when no checker exists or when its deadline flag is already
                // set.
                if (this.requestContext.fastDegradeChecker != null && !this.requestContext.fastDegradeChecker.deadline) {
                    TaskExecutor.submit(this.requestContext.fastDegradeChecker);
                }
            }
        } else {
            // MULTIPATH
            if (!this.requestContext.timedOut.get()) {
                Object[] objArr = new Object[2];
                objArr[0] = " bizReqId";
                NetworkRequestTask requestTask = this.requestContext;
                objArr[1] = requestTask.context.bizReqId;
                NetLogger.d("anet.RequestContext", "[submitMultiPathTask]request is in multi path white list.", requestTask.logTag, objArr);
                // Uses the same guard as the VPN branch; the log line here also carries the
                // context's bizReqId.
                if (this.requestContext.multiPathChecker != null && !this.requestContext.multiPathChecker.deadline) {
                    TaskExecutor.submit(this.requestContext.multiPathChecker);
                }
            }
        }
    }
}
