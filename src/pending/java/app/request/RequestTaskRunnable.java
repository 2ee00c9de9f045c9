/*
 * Runs one step of the NetworkRequestTask held as owner.target, picked by action. Action 0 runs
 * its timeout task. Action 1 sets the body timeout delay, stamps timing statistics and starts the
 * request chain through TextEditor at index 0. Any other value finishes the task as timed out with
 * code -202.
 */
package app.request;

import android.text.TextUtils;

import anet.channel.statist.ExceptionStatistic;
import anet.channel.statist.RequestStatistic;

import bridge.BridgeRequest;
import call.CallContext;
import callback.ResultCallback;
import app.input.TextEditor;
import core.RemoteConfig;
import http.Request;
import result.CallResult;
import stats.StatsReporter;
import trace.TraceManager;
import util.ErrorCodes;
import util.NetLogger;

public final class RequestTaskRunnable implements Runnable {
	public final int action;
	public final BridgeRequest owner;

	public RequestTaskRunnable(BridgeRequest owner, int action) {
		this.action = action;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (action) {
			case 0: {
				((NetworkRequestTask) owner.target).timeoutTask.run();
				break;
			}
			case 1: {
				CallContext context = ((NetworkRequestTask) owner.target).context;
				// no extra delay for hosts listed in the config
				if (RemoteConfig.bodyDelay != 0L) {
					String host = context.request.url.host;
					context.timeoutDelay = TextUtils.isEmpty(host) || RemoteConfig.noDelayHosts == null
							|| RemoteConfig.noDelayHosts.get(host) == null ? RemoteConfig.bodyDelay : 0L;
				} else {
					context.timeoutDelay = 0L;
				}
				context.statistic.G2 = System.currentTimeMillis();
				// I1 is the time from r2 to this start, both in epoch milliseconds.
				context.statistic.I1 = context.statistic.G2 - context.statistic.r2;
				Request request = ((NetworkRequestTask) owner.target).context.request;
				ResultCallback resultCallback = ((NetworkRequestTask) owner.target).callback;
				new TextEditor(owner, 0, request, resultCallback).proceed(request, resultCallback);
				break;
			}
			default: {
				// Only the first timeout run passes this compareAndSet, so onFinish is called once
				// from here.
				if (((NetworkRequestTask) owner.target).timedOut.compareAndSet(false, true)) {
					RequestStatistic requestStatistic = ((NetworkRequestTask) owner.target).context.statistic;
					// The statistic's error code, message, end time, trace and report are filled
					// only if its own q2 flag was still false.
					if (requestStatistic.q2.compareAndSet(false, true)) {
						requestStatistic.r = -202;
						requestStatistic.s = ErrorCodes.getMessage(-202);
						requestStatistic.x2 = System.currentTimeMillis();
						if (RemoteConfig.traceEnabled) {
							TraceManager.instance.record(requestStatistic.R2, "netRspRecvEnd", null);
						}
						NetLogger.log("anet.UnifiedRequestTask", "task time out",((NetworkRequestTask) owner.target).logTag,"rs",requestStatistic);
						// commitStat
						ExceptionStatistic exceptionStatistic = new ExceptionStatistic(-202, null, null);
						StatsReporter.instance.commit(exceptionStatistic);
					}
					// Pending timeout, multi-path and degrade work is cancelled before the -202
					// result is delivered.
					if (((NetworkRequestTask) owner.target).timeoutTask != null) {
						((NetworkRequestTask) owner.target).timeoutTask.cancel();
						((NetworkRequestTask) owner.target).timeoutTask = null;
					}
					((NetworkRequestTask) owner.target).cancelMultiPathChecker();
                    ((NetworkRequestTask) owner.target).cancelFastDegradeChecker();
					((NetworkRequestTask) owner.target).callback.onFinish(new CallResult(-202, null, ((NetworkRequestTask) owner.target).context.request));
				}
				break;
			}
		}
	}
}
