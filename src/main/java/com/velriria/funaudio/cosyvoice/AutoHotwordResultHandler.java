/*
 * Handles the outcome of an automatic hotword report for one task, using the result code, the
 * added, existing and failed word arrays and the quota. Code -12 and any other nonzero code end
 * early after logging, with -12 possibly showing a generic share toast. A zero code with
 * limit-rejected words shows a capped word list unless the hard cap is reached. Otherwise newly
 * added words are handed to a DispatchTask. Toast and dispatch work is posted to the service's
 * mainHandler, and a local AUTO_HOTWORD_LIST_CHANGED broadcast is sent whenever words were added.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import app.tasks.DispatchTask;

public final class AutoHotwordResultHandler implements HotwordManager.AutoHotwordCallback {
    public final FunAudioInputMethodService service;
    /**
     * Logged as the signal when nothing was added, and passed to the DispatchTask along with the
     * added words.
     */
    public final String taskId;

    public AutoHotwordResultHandler(FunAudioInputMethodService service, String str) {
        this.service = service;
        this.taskId = str;
    }

    /**
     * The first array holds newly added words and the second holds existing ones, which are only
     * counted for logging. Failed entries decide the limit path, and the quota, when present,
     * decides whether the hard cap is reached.
     */
    @Override
    public final void onResult(int i, HotwordManager.AutoHotwordEntry[] autoHotwordEntryArr, HotwordManager.AutoHotwordEntry[] autoHotwordEntryArr2, HotwordManager.AutoHotwordFailedEntry[] autoHotwordFailedEntryArr, HotwordManager.HotwordQuota hotwordQuota) {
        FunAudioInputMethodService funAudioInputMethodService = this.service;
        // -12 is treated as a limit precheck. A cached hard-cap flag of TRUE stays silent. A false
        // or null flag posts the generic share toast through DeferredAction2 with kind 7.
        if (i == -12) {
            Boolean hotwordsLimitReached = VoiceStateController.getHotwordsLimitReached(funAudioInputMethodService);
            if (Boolean.TRUE.equals(hotwordsLimitReached)) {
                Logger.INSTANCE.i("FunAudioIME", "AutoHotword: limit precheck rc=" + i + ", auto hard cap reached (cached), stay silent");
                return;
            } else {
                Logger.INSTANCE.i("FunAudioIME", "AutoHotword: limit precheck rc=" + i + ", hardCapCached=" + hotwordsLimitReached + ", show generic share toast");
                funAudioInputMethodService.mainHandler.post(new DeferredAction2(7, this));
                return;
            }
        }
        // Any other nonzero code is only logged as a warning, with no toast or broadcast.
        if (i != 0) {
            Logger.INSTANCE.w("FunAudioIME", "AutoHotword: report failed rc=" + i);
            return;
        }
        ArrayList arrayList = new ArrayList();
        // Only non-null failed entries with status 6 are collected as limit failures. Other
        // statuses are counted in the log but ignored.
        if (autoHotwordFailedEntryArr != null && autoHotwordFailedEntryArr.length > 0) {
            Logger logger = Logger.INSTANCE;
            logger.i("FunAudioIME", "AutoHotword: failedCount=" + autoHotwordFailedEntryArr.length);
            for (HotwordManager.AutoHotwordFailedEntry autoHotwordFailedEntry : autoHotwordFailedEntryArr) {
                if (autoHotwordFailedEntry != null && autoHotwordFailedEntry.status == 6) {
                    arrayList.add(autoHotwordFailedEntry.word);
                }
            }
        }
        if (!arrayList.isEmpty()) {
            // The quota's maxLimitReached wins when a quota is present. Without one, the cached
            // flag is used, and null counts as not reached.
            boolean z = hotwordQuota != null ? hotwordQuota.maxLimitReached : Boolean.TRUE.equals(VoiceStateController.getHotwordsLimitReached(funAudioInputMethodService));
            if (z) {
                Logger.INSTANCE.i("FunAudioIME", "AutoHotword: limit failure, stay silent, shareUnlockEnabled=true, hardCapReached=" + z + ", limitFailedCount=" + arrayList.size());
            } else {
                Logger logger2 = Logger.INSTANCE;
                StringBuilder sb = new StringBuilder("AutoHotword: auto limit hit, limitFailedCount=");
                sb.append(arrayList.size());
                sb.append(", addedCount=");
                logger2.i("FunAudioIME", sb.append(autoHotwordEntryArr != null ? autoHotwordEntryArr.length : 0).toString());
                ExecutorService executorService = FunAudioInputMethodService.ioExecutor;
                // At most two rejected words are listed, the rest is summarised as a count.
                StringBuilder sb2 = new StringBuilder();
                // Example: with rejected words a, b and c, the text becomes a、b followed by the
                // more-string formatted with 3. With one word, it is just that word.
                int min = Math.min(arrayList.size(), 2);
                for (int i2 = 0; i2 < min; i2++) {
                    if (i2 > 0) {
                        sb2.append("、");
                    }
                    sb2.append((String) arrayList.get(i2));
                }
                if (arrayList.size() > 2) {
                    sb2.append(funAudioInputMethodService.getString(R.string.share_toast_auto_limit_more, Integer.valueOf(arrayList.size())));
                }
                String string = funAudioInputMethodService.getString(R.string.share_toast_auto_limit_words, sb2.toString());
                funAudioInputMethodService.mainHandler.post(new TaskRunnable(7, this, string));
            }
            // The list-changed broadcast is sent here when some words were added, because the
            // return below skips the broadcast at the end of the method.
            if (autoHotwordEntryArr != null && autoHotwordEntryArr.length > 0) {
                LocalBroadcastManager.getInstance(funAudioInputMethodService).sendBroadcast(new Intent("com.velriria.funaudio.cosyvoice.AUTO_HOTWORD_LIST_CHANGED"));
            }
            return;
        }
        String str = this.taskId;
        // With no limit failures and nothing added, the method only logs, with no toast and no
        // broadcast.
        if (autoHotwordEntryArr == null || autoHotwordEntryArr.length == 0) {
            Logger logger3 = Logger.INSTANCE;
            logger3.i("FunAudioIME", "AutoHotword: no added words, signal=" + str + ", existingCount=" + (autoHotwordEntryArr2 != null ? autoHotwordEntryArr2.length : 0));
            return;
        }
        // Added words go to the main thread for display, and then listeners are told the hotword
        // list changed.
        funAudioInputMethodService.mainHandler.post(new DispatchTask(this, autoHotwordEntryArr, str));
        LocalBroadcastManager.getInstance(funAudioInputMethodService).sendBroadcast(new Intent("com.velriria.funaudio.cosyvoice.AUTO_HOTWORD_LIST_CHANGED"));
    }
}
