/*
 * Re-arms itself on the task executor until a request body deadline passes, unless stopped or the
 * stream is finished, canceled or closed. Once overdue it sets statistic S0 and, if the request
 * was recorded as multi-path (g0 is 1) with no multi-path checker yet, submits one.
 */
package app.request;

import anet.channel.statist.RequestStatistic;

import java.util.concurrent.TimeUnit;

import thread.TaskExecutor;
import util.NetLogger;

public final class BodyTimeoutChecker implements Runnable {

	private static final String TAG = "anet.UtilTask";
	public final WidgetOwner widgetOwner;
	public final StreamState request;
	public volatile long deadline = 0l;
	public volatile boolean stopped = false;

	public BodyTimeoutChecker(WidgetOwner NetworkRequestTask, StreamState uheader) {
		widgetOwner = NetworkRequestTask;
		request = uheader;
	}

	@Override
	public final void run() {
		if (!stopped) {
			StreamState uheader = request;
            if(uheader != null && (uheader.finished || uheader.canceled || uheader.closed.get())){
                return;
            }
			long now = System.currentTimeMillis();
			if (now > deadline) {
				RequestStatistic stat = widgetOwner.task.context.statistic;
				stat.S0 = 1;
				if (stat.g0 == 1) {
					if (widgetOwner.task.multiPathChecker == null) {
						widgetOwner.task.multiPathChecker = new HistoryDetailShowListener(widgetOwner.task);
						TaskExecutor.submit(widgetOwner.task.multiPathChecker);
						NetLogger.log(TAG, "[bodyTimeoutChecker] run multi network task.", widgetOwner.task.logTag);
					}
				}
			} else {
				// Example: deadline 5000 and now 4200 give 800, so the checker reruns in 800 ms
				// with the deadline rebased to that wake time.
				long difftime = deadline - now;
				deadline = System.currentTimeMillis() + difftime;
				TaskExecutor.schedule(this, difftime, TimeUnit.MILLISECONDS);
			}
		}
	}
}
