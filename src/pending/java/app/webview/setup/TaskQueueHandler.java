/*
 * Keeps pending dispatch tasks in a shared static queue and posts one shared runner to the main
 * looper each time a task is added. When enqueue is called on the main thread, it also runs that
 * runner inline unless an error is already stored, then throws any error stored in setupError.
 */
package app.webview.setup;

import app.brabetix.DispatchTask;

import task.TaskRunner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.uc.webview.export.internal.setup.Q_2;
import com.uc.webview.export.internal.setup.UCSetupException;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class TaskQueueHandler extends Handler {
    public static final ConcurrentLinkedQueue pendingTasks = new ConcurrentLinkedQueue();
    public static UCSetupException setupError = null;
    public static final TaskRunner drainRunnable = new TaskRunner(8);

    public TaskQueueHandler(Looper looper) {
        super(looper);
    }

    /**
     * A null task is neither queued nor posted, but the main-thread run and error check below
     * still happen.
     */
    public static void enqueue(DispatchTask dispatchTask) {
        TaskRunner runner = drainRunnable;
        if (dispatchTask != null) {
            pendingTasks.add(dispatchTask);
            new TaskQueueHandler(Looper.getMainLooper()).post(runner);
        }
        Q_2 setup = SetupState.setup;
        // On the main thread, drain the queue right away and rethrow any setup failure
        if (Looper.getMainLooper() == Looper.myLooper()) {
            UCSetupException uCSetupException = setupError;
            if (uCSetupException == null) {
                runner.run();
                // setupError is read again after the inline run, so an error that appears during
                // it is thrown from this call.
                uCSetupException = setupError;
            }
            if (uCSetupException != null) {
                throw uCSetupException;
            }
        }
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        if (what != 0) {
            return;
        }
        Q_2 setup = SetupState.setup;
    }
}
