/*
 * Holds per-request state shared by the timeout, multi-path and VPN fast-degrade runnables, and
 * decides whether to start the latter two. Each submit method walks a chain of gates and returns
 * at the first one that fails. When all pass, it stores a new HistoryDetailShowListener in its
 * field, sets a statistic flag and schedules an UpdatePolicyHelper, with mode 0 for multi-path or
 * 1 for degrade. The cancel methods undo this and clear the field, so repeat calls do nothing.
 */
package app.request;

import android.text.TextUtils;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import call.CallContext;
import call.ContextCallback;
import callback.ResultCallback;
import core.BubbleFanMenuView;
import core.RemoteConfig;
import http.Request;
import http.RequestBuilder;
import multipath.MultiPathConfig;
import net.NetworkStatus;
import net.VpnMonitor;
import thread.TaskExecutor;
import util.NetLogger;
import util.UrlInfo;

public final class NetworkRequestTask {
	public final String logTag;
	public final CallContext context;
	public ResultCallback callback;
	/**
	 * Flipped once by the first timeout run through compareAndSet, so the -202 finish happens at
	 * most once per task.
	 */
	public volatile AtomicBoolean timedOut = new AtomicBoolean();
	public volatile CancelableRunnable timeoutTask = null;
	public volatile HistoryDetailShowListener multiPathChecker = null;
	public volatile HistoryDetailShowListener fastDegradeChecker = null;
	public volatile ScheduledFuture scheduledFuture = null;
    public volatile boolean closed = false;
    public volatile KeyboardLayoutListener scheduledTask = null;
    public volatile AtomicInteger attemptIndex = new AtomicInteger(-1);
    
	public NetworkRequestTask(CallContext context, ContextCallback callback) {
		this.context = context;
		this.logTag = context.logId;
		this.callback = callback;
	}

	/**
	 * Clearing the field after cancel makes a second call a no-op and lets BodyTimeoutChecker
	 * create a fresh checker later.
	 */
	public final void cancelMultiPathChecker() {
		if(multiPathChecker != null) {
			multiPathChecker.cancel();
			multiPathChecker = null;
		}
	}

	public final void cancelScheduledFuture() {
		// Reads the volatile field once so the null check and cancel act on the same future;
		// cancel(true) allows a running task to be interrupted.
		ScheduledFuture future = scheduledFuture;
		if (future != null) {
	         future.cancel(true);
	         scheduledFuture = null;
		}
	}

	public final void cancelFastDegradeChecker() {
		if(fastDegradeChecker != null) {
			fastDegradeChecker.cancel();
			fastDegradeChecker = null;
		}
	}
	public final void submitMultiPathTask() {
        // check if enable
		if((!MultiPathConfig.enabled && (MultiPathConfig.enabledTags == null || MultiPathConfig.enabledTags.isEmpty()))
         || !MultiPathConfig.switchOn || NetworkStatus.getAlternateNetwork() == null) {
			// Leaves when multi-path is off with no enabled tags, the switch is off, or there is
			// no alternate network.
			return;
		}
        // check if allow
        Request reqProc = context.request;
		// A domain is allowed if it is in domainList while multi-path is enabled, or else if the
		// first taggedDomains entry matching it case-insensitively has an enabled tag; later
		// entries for that domain are never checked.
		boolean isDomainAllowed = false;
		if(reqProc != null && !TextUtils.isEmpty(reqProc.domain)) {
			boolean isWhiteUnit = false;
			if (MultiPathConfig.enabled && MultiPathConfig.domainList != null) {
				isWhiteUnit = MultiPathConfig.domainList.contains(reqProc.domain);
			}
			if (isWhiteUnit) {
				isDomainAllowed = true;
			} else if (MultiPathConfig.taggedDomains != null) {
				for (Pair<String, String> unit : MultiPathConfig.taggedDomains) {
					if (reqProc.domain.equalsIgnoreCase(unit.first)) {
						isDomainAllowed = MultiPathConfig.enabledTags != null && MultiPathConfig.enabledTags.contains(unit.second);
						break;
					}
				}
			}
        }

		// allowed picture requests skip the bucket check
		if (!isDomainAllowed || !"picture".equalsIgnoreCase(context.requestType)) {
			// Every request except an allowed picture request must also match a path bucket, first
			// through pathMap for the host, then through the host's taggedPaths.
			UrlInfo bs = context.request.url;
			if(bs == null) {
				return;
			}

	        // check allow by bucket
	        boolean isBucketAvailable = false;
	        if (MultiPathConfig.enabled && MultiPathConfig.pathMap != null) {
	            isBucketAvailable = MultiPathConfig.matchesPath(MultiPathConfig.pathMap.get(bs.host), bs.path);
	        }
	        if(!isBucketAvailable) {
	            if(MultiPathConfig.taggedPaths == null) {
	                return;
	            }
	            List<Pair<String, String>> pairs = MultiPathConfig.taggedPaths.get(bs.host);
	            if (pairs == null) {
	                return;
	            }
	            boolean isBucketBlack = false;
	            // The first prefix the path starts with decides: with pairs ("/img","t1") then
	            // ("/","t2"), path "/img/a" passes only if t1 is enabled, whatever t2 is; no
	            // matching prefix also ends the method.
	            for (Pair<String, String> pair : pairs){
	                if(bs.path.startsWith(pair.first)){
	                    if (MultiPathConfig.enabledTags == null || !MultiPathConfig.enabledTags.contains(pair.second)) {
	                        return;
	                    }
	                    isBucketBlack = true;
	                    break;
	                }
	            }
	            if(!isBucketBlack){
	                return;
	            }
	        }
		}
        if (BubbleFanMenuView.isAppBackground()) {
            NetLogger.log("anet.RequestContext", "[submitMultiPathTask]not allow to use multi path in background.", logTag);
            return;
        }
        // set retry
        if(context.request.policy.retryTimes > 0
                && context.statistic.m <= context.statistic.n) {
            // When retries are configured and statistic m has not passed n, context.request is
            // replaced by a copy carrying the retry header.
            RequestBuilder reqBuilder = context.request.newBuilder();
            reqBuilder.addHeader("x-nw-retry", "true");
            context.request = reqBuilder.build();
        }
        // check retry
        boolean canRetry = (context.retryCount < context.maxRetry);
        if (!canRetry) {
            NetLogger.log("anet.RequestContext", "[submitMultiPathTask]not allow to retry.", logTag);
            return;
        }
        // set task
        multiPathChecker = new HistoryDetailShowListener(this);
		//record
		context.statistic.g0 = 1;
        TaskExecutor.schedule(new UpdatePolicyHelper(this, 0), MultiPathConfig.delayMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Acts only with a VPN on, for a host in degradeHosts or a picture request whose domain is in
	 * degradeDomains; like multi-path, it is refused in the background and once retries are used
	 * up.
	 */
	public final void submitVpnFastDegradeTask() {
		// read but not used further
		boolean ready = NetworkStatus.ready;
		if (!VpnMonitor.isVpnOn()) {
			return;
		}
		if (RemoteConfig.isHostInList(context.getHost(), RemoteConfig.degradeHosts) ||
			(RemoteConfig.isDomainInList(context.request.domain, RemoteConfig.degradeDomains) && "picture".equalsIgnoreCase(context.requestType))) {

            if (BubbleFanMenuView.isAppBackground()) {
                NetLogger.log("anet.RequestContext", "not allow submitVpnFastDegradeTask in background.", logTag);
                return;
            }

			// check retry
			boolean canRetry = (context.retryCount < context.maxRetry);
			if (!canRetry){
				NetLogger.log("anet.RequestContext", "not allow to retry.", logTag);
				return;
			}

			fastDegradeChecker = new HistoryDetailShowListener(this);
			//record
			context.statistic.r0 = 1;
            // Flags the checker for degrade mode before the mode-1 helper runs after
            // fastDegradeDelay ms.
            fastDegradeChecker.degradeMode.set(true);
            TaskExecutor.schedule(new UpdatePolicyHelper(this, 1), RemoteConfig.fastDegradeDelay, TimeUnit.MILLISECONDS);
		}
	}
}
