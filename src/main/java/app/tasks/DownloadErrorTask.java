/*
 * Function object that reports one fixed failure message to an UpdateDownloadCallback when
 * invoked, then returns Unit.
 */
package app.tasks;

import kotlin.Unit;

public final class DownloadErrorTask implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final UpdateDownloadCallback state;

    public DownloadErrorTask(UpdateDownloadCallback updateDownloadCallback, int i) {
        this.kind = i;
        this.state = updateDownloadCallback;
    }

    @Override
    public final Object invoke() {
        // kind picks the message: 0 gives "cancelled", 1 the empty-file message, and any other
        // value the zip-extraction message.
        switch (kind) {
            case 0:
                UpdateDownloadCallback updateDownloadCallback = this.state;
                updateDownloadCallback.onDownloadFailed("cancelled");
                break;
            case 1:
                this.state.onDownloadFailed("Downloaded file is empty");
                break;
            default:
                this.state.onDownloadFailed("Failed to extract APK from zip");
        }
        return Unit.INSTANCE;
    }
}
