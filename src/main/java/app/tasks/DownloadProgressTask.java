/*
 * Function object whose kind picks one of two jobs. It either reports an HTTP status failure to an
 * UpdateDownloadCallback or shows download progress in that callback's dialog. Every path returns
 * Unit.
 */
package app.tasks;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.velriria.funaudio.cosyvoice.R;
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment;

import kotlin.Unit;

public final class DownloadProgressTask implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final UpdateDownloadCallback state;
    /**
     * Holds an HTTP status code for kinds 0 and 1, and a progress value for any other kind.
     */
    public final int statusCode;

    /**
     * Watch the argument order: the status or progress value comes second and kind third.
     */
    public DownloadProgressTask(UpdateDownloadCallback updateDownloadCallback, int i, int i2) {
        this.kind = i2;
        this.state = updateDownloadCallback;
        this.statusCode = i;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                UpdateDownloadCallback updateDownloadCallback = this.state;
                // For example, a statusCode of 404 gives "HTTP 404 (after redirect)", while kind 1
                // gives just "HTTP 404".
                updateDownloadCallback.onDownloadFailed("HTTP " + this.statusCode + " (after redirect)");
                break;
            }
            case 1: {
                String string = "HTTP " + this.statusCode;
                this.state.onDownloadFailed(string);
                return Unit.INSTANCE;
            }
            default:
                UpdateDownloadCallback updateDownloadCallback = this.state;
                AppUpdateDialogFragment appUpdateDialogFragment = (AppUpdateDialogFragment)updateDownloadCallback.dialog;
                // The update is skipped when the fragment is not attached. Fragment.getString
                // throws when no context is attached.
                if (appUpdateDialogFragment.isAdded()) {
                    ((ProgressBar)updateDownloadCallback.progressBar).setProgress(this.statusCode);
                    // The progress value is the single format argument of the progress message
                    // resource.
                    String string = appUpdateDialogFragment.getString(R.string.update_download_progress_message, new Object[]{Integer.valueOf(this.statusCode)});
                    ((TextView)updateDownloadCallback.statusText).setText(string);
                }
                return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }
}
