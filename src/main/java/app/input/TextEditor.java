package app.input;

import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.velriria.funaudio.cosyvoice.CommitTextRunnable;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.ImeCallbackAdapter;
import com.velriria.funaudio.cosyvoice.ImeServiceTask;
import com.velriria.funaudio.cosyvoice.TaskRunnable;
import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.concurrent.ExecutorService;

/**
 * Each instance fills one of three roles: an input-connection wrapper for the IME, one node of a
 * request interceptor chain, or the log-queue singleton from getInstance. The target, service and
 * sharedState fields change meaning with the role, so a cast only holds for the role that created
 * the instance.
 *
 * Build copy: the IME role (the editor's input connection, the caret, the main-thread queue and
 * committing text).
 * The whole file stays in src/pending/java until the other roles join.
 */
public final class TextEditor {

    /**
     * Role-dependent slot: the pending editor task, the interceptor chain's request,
     * or the log queue's counter.
     */
    public Object target;

    /**
     * In the IME role this counts nested batch edits that are open. In the chain role it is the
     * index of the next interceptor to consider. The singleton sets it to 200.
     */
    public int batchDepth;

    /** Role-dependent slot: the IME adapter, the current request, or the log queue. */
    public Object service;

    /** Role-dependent slot: the main-thread handler, the callback, or the initialized flag. */
    public Object sharedState;

    /**
     * Returns null when the service has no current connection. Every caller must check for null.
     */
    public InputConnection getInputConnection() {
        ImeCallbackAdapter adapter = (ImeCallbackAdapter) service;
        FunAudioInputMethodService ims = adapter.ime;
        ExecutorService executor = FunAudioInputMethodService.ioExecutor;
        return ims.getCurrentInputConnection();
    }

    /**
     * If the caller is already on the handler's looper, the task runs synchronously. Otherwise it
     * is posted, and this method returns before the task runs.
     */
    public void runOnMainThread(Runnable runnable) {
        TaskRunnable task = new TaskRunnable(9, this, runnable);
        Looper currentLooper = Looper.myLooper();
        Handler handler = (Handler) sharedState;
        if (currentLooper == handler.getLooper()) {
            task.run();
            return;
        }
        handler.post(task);
    }

    /**
     * Returns -1 when there is no connection. When the extracted text has no selection end, the
     * length of all text before the cursor is used instead.
     */
    public int getSelectionEnd() {
        InputConnection ic = getInputConnection();
        if (ic == null) {
            return -1;
        }
        try {
            ExtractedText extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
            if (extracted != null && extracted.selectionEnd >= 0) {
                return extracted.selectionEnd;
            }
        } catch (Throwable ignored) {
        }
        CharSequence before = ic.getTextBeforeCursor(Integer.MAX_VALUE, 0);
        return before != null ? before.length() : -1;
    }

    /**
     * Returns -1 when there is no connection, or when the extracted text cannot be read.
     */
    public int getTextLength() {
        InputConnection ic = getInputConnection();
        if (ic == null) {
            return -1;
        }
        try {
            ExtractedText extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
            if (extracted != null && extracted.text != null) {
                return extracted.text.length();
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Pending work is deferred while any batch edit is open. The outermost replaceText triggers it
     * when batchDepth returns to 0.
     */
    public void runPending() {
        if (this.batchDepth != 0) {
            return;
        }
        ImeServiceTask pending = (ImeServiceTask) this.target;
        if (pending != null) {
            pending.run();
        }
    }

    public void commitText(String str) {
        if (str == null) {
            Logger.INSTANCE.w("TextEditor", "commitText: skip, cause=null_text");
        } else {
            runOnMainThread(new CommitTextRunnable(this, str, 0));
        }
    }

    public TextEditor() {
    }
}
