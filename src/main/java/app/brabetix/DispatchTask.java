package app.brabetix;

import android.media.MediaPlayer;

import com.velriria.funaudio.cosyvoice.selretra.SelreTraPlayer;

import app.selretra.view.PlaybackControlView;

/**
 * (Build copy: only kind 20, the memo player's progress tick; the other kinds are in the full file
 * in src/pending.)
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
