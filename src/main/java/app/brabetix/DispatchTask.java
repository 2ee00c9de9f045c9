package app.brabetix;

import android.media.MediaPlayer;
import android.os.Handler;

import com.velriria.funaudio.cosyvoice.ui.keyboard.DeleteKeySwipeHandler;

import com.velriria.funaudio.cosyvoice.selretra.SelreTraPlayer;

import app.selretra.view.PlaybackControlView;

/**
 * (Build copy: kind 20, the memo player's progress tick, and kind 21, the delete key's repeat; the
 * other kinds are in the full file in src/pending.)
 */
public final class DispatchTask implements Runnable {
    public final int taskType;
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
                    Handler handler = deleteKeySwipeHandler.handler;
                    Runnable runnable = this;
                    handler.postDelayed(runnable, 50L);
                    break;
                } else {
                    break;
                }
                case 20:
                    SelreTraPlayer selreTraAudioPlayer = (SelreTraPlayer) this.payload;
                    MediaPlayer mediaPlayer = selreTraAudioPlayer.getMediaPlayer();
                    // Progress is reported only while playing; once the player is released or
                    // leaves PLAYING, the 250 ms loop ends by not re-posting.
                    if (mediaPlayer != null && selreTraAudioPlayer.getState() == SelreTraPlayer.State.PLAYING) {
                        PlaybackControlView playbackControlView = selreTraAudioPlayer.getView();
                        if (playbackControlView != null) {
                            playbackControlView.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                        }
                        selreTraAudioPlayer.getMainHandler().postDelayed((Runnable)this, 250L);
                        break;
                    }
                    break;
        }
    }
}
