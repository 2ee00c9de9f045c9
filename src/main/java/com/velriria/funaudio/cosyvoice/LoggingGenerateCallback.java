/*
 * Decorates a DailyReviewApi.GenerateCallback. onResult logs the date, the return code and the
 * time elapsed since startTimeMs on the calling thread. It then launches a coroutine in a
 * MainScope that hands the code to the wrapped callback through notifyGenerateResult, so the
 * wrapped callback runs later and not inside onResult.
 */
package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;

/** Logs the generate result and forwards it to the wrapped callback from a coroutine. */
public final class LoggingGenerateCallback implements DailyReviewApi.GenerateCallback {
    public final String date;
    public final long startTimeMs;
    public final DailyReviewApi.GenerateCallback callback;

    public LoggingGenerateCallback(String date, long startTimeMs, DailyReviewApi.GenerateCallback callback) {
        this.date = date;
        this.startTimeMs = startTimeMs;
        this.callback = callback;
    }

    @Override
    public void onResult(int rc) {
        Logger logger = Logger.INSTANCE;
        // Wall-clock difference in milliseconds, so startTimeMs must also come from
        // System.currentTimeMillis; for example, a start of 1000 and a current time of 1350 log
        // cost=350ms.
        long cost = System.currentTimeMillis() - startTimeMs;
        logger.i("DailyReviewApi", "generate done date=" + date + " rc=" + rc + " cost=" + cost + "ms");
        // MainScope dispatches on the Android main thread, so notifyGenerateResult runs there
        // whatever thread delivered rc; the lambda is the coroutine body and returns Unit when
        // done.
        kotlinx.coroutines.BuildersKt.launch(kotlinx.coroutines.CoroutineScopeKt.MainScope(),
                kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT,
                (scope, continuation) -> {
                    GenerateResultNotifierKt.notifyGenerateResult(callback, rc);
                    return kotlin.Unit.INSTANCE;
                });
    }
}
