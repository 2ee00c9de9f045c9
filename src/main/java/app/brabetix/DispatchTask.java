/*
 * Runs one of three repeating main-thread jobs chosen by taskType, each posting a runnable again
 * through a Handler until its own stop condition holds. Kind 21 keeps a delete-key repeat alive at
 * 50 ms intervals. Kind 19 polls the edited field every 500 ms to notice that committed text was
 * cleared. Kind 20 pushes playback position to a progress view every 250 ms while audio plays. The
 * payload carries the state each branch reads and updates, so one instance is bound to one payload
 * for its whole life.
 */
package app.brabetix;

import android.media.MediaPlayer;
import android.os.Handler;

import com.velriria.funaudio.cosyvoice.ModificationTracker;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.keyboard.DeleteKeySwipeHandler;

import com.velriria.funaudio.cosyvoice.selretra.SelreTraPlayer;

import app.selretra.view.PlaybackControlView;

/**
 * (Build copy: kind 19, the edit tracking's poll of the field after a voice result, kind 20, the
 * memo player's progress tick, and kind 21, the delete key's repeat; the
 * other kinds are in the full file in src/pending.)
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the switch branch; a kind with no case does nothing here.
     */
    public final int taskType;
    /**
     * Must be the exact type the chosen branch casts to, or run throws ClassCastException.
     */
    public final Object payload;

    public DispatchTask(int type, Object payload) {
        this.taskType = type;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 21:
                DeleteKeySwipeHandler deleteKeySwipeHandler = (DeleteKeySwipeHandler)this.payload;
                // The repeat stops as soon as repeatCondition yields false.
                if ((Boolean)deleteKeySwipeHandler.repeatCondition.get()) {
                    // Each tick only posts this same instance again 50 ms later; the branch does
                    // no other work itself.
                    Handler handler = deleteKeySwipeHandler.handler;
                    Runnable runnable = this;
                    handler.postDelayed(runnable, 50L);
                    break;
                } else {
                    break;
                }
                case 19:
                    // Polling continues only while the tracker's scheduled flag is set; clearing
                    // it makes the next tick end without posting anything.
                    ModificationTracker tracker = (ModificationTracker) this.payload;
                    if (!tracker.scheduled) break;
                    // Polling ends once the result is reported outside a round, or there is no
                    // committed text to compare against.
                    if (tracker.reported && !tracker.roundActive || tracker.snapshot == null) {
                        tracker.cancelPending();
                        break;
                    }
                    // Hard cap of 600,000 ms, i.e. ten minutes, measured from the poll's start on
                    // the wall clock.
                    if (System.currentTimeMillis() - tracker.lastEventTime > 600_000L) {
                        Logger.INSTANCE.d("FunAudioIME", "EditDetectDiag: polling stopped, max duration reached");
                        tracker.cancelPending();
                        break;
                    }
                    // A null result is treated as an unavailable input connection and is retried,
                    // separately from an empty string, which means the field was read and holds no
                    // text.
                    String ic = tracker.readSurroundingText();
                    if (ic == null) {
                        // The counter rises only on consecutive nulls: nulls 1 to 5 each post a
                        // retry 500 ms later, and the sixth in a row stops polling, about 2.5 s
                        // after the first failure.
                        if (++tracker.retryCount >= 6) {
                            Logger.INSTANCE.d("FunAudioIME", "EditDetectDiag: polling stopped, IC unavailable after " + tracker.retryCount + " retries");
                            tracker.cancelPending();
                        } else {
                            Logger.INSTANCE.d("FunAudioIME", "EditDetectDiag: polling IC unavailable, retry " + tracker.retryCount + "/6");
                            tracker.handler.postDelayed(tracker.cancelTask, 500L);
                        }
                        break;
                    }
                    // Any successful read ends the null streak, so later failures start counting
                    // from zero again.
                    tracker.retryCount = 0;
                    if (ic.isEmpty()) {
                        // A clear counts only when two consecutive reads are empty and a non-empty
                        // text was seen before; a single empty read, or an empty field from the
                        // start, just schedules another poll.
                        if (++tracker.pendingCount >= 2 && tracker.pending != null && !tracker.pending.isEmpty()) {
                            boolean hasUserEdit = tracker.isUserInitiated();
                            Logger.INSTANCE.i("FunAudioIME", "EditDetectDiag: polling detected clear" + (hasUserEdit ? " (user-initiated, P0U)" : " (P0P)"));
                            // The last seen text is copied into a local before cancelPending runs,
                            // so the reported value does not depend on what cancelPending does to
                            // the tracker's fields.
                            String lastText = tracker.pending;
                            tracker.cancelPending();
                            // matches is true only for a user-initiated clear whose last text
                            // equals the snapshot exactly; a partial edit before clearing gives
                            // false.
                            boolean matches = hasUserEdit && lastText.equals(tracker.snapshot);
                            tracker.onEditSignal(lastText, hasUserEdit ? "P0U" : "P0P", matches);
                        } else {
                            tracker.handler.postDelayed(tracker.cancelTask, 500L);
                        }
                        break;
                    }
                    // Non-empty text breaks the empty streak, so a clear needs two empty reads in
                    // a row again.
                    tracker.pendingCount = 0;
                    if (!ic.equals(tracker.pending)) {
                        // pending always holds the latest non-empty text seen, which becomes the
                        // text reported if the field is later found empty.
                        tracker.pending = ic;
                    }
                    tracker.handler.postDelayed(tracker.cancelTask, 500L);
                    break;
                case 20:
                    SelreTraPlayer selreTraAudioPlayer = (SelreTraPlayer) this.payload;
                    MediaPlayer mediaPlayer = selreTraAudioPlayer.getMediaPlayer();
                    // Ticks run only while a player exists and the state is PLAYING; on pause,
                    // stop or release, the branch returns without posting again, which ends the
                    // loop.
                    if (mediaPlayer != null && selreTraAudioPlayer.getState() == SelreTraPlayer.State.PLAYING) {
                        PlaybackControlView playbackControlView = selreTraAudioPlayer.getView();
                        if (playbackControlView != null) {
                            // The view receives the current position and total duration straight
                            // from MediaPlayer, both in milliseconds.
                            playbackControlView.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                        }
                        // Posting this same instance gives one progress update about every 250 ms.
                        selreTraAudioPlayer.getMainHandler().postDelayed((Runnable)this, 250L);
                        break;
                    }
                    break;
        }
    }
}
