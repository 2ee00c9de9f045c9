/*
 * Runs kernel setup in one of two modes. When a blocking flag is set and a SetupInfo is present,
 * it runs that one step. Otherwise it builds a list of file entries from an explicit so/res path
 * pair and a kernel directory, then passes the list to loadResults. Each step it creates is a
 * CheckSetupStep owned by this task. injectFile turns injection failures into UCSetupException
 * code 4031.
 */
package com.uc.webview.export.internal.setup;

import android.content.Context;

import com.uc.webview.export.internal.utility.FileEntry;
import com.uc.webview.export.internal.utility.ValueUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class SetupTask2 extends UpdateTask {
    @Override
    public final SentenceItem createStep(SetupInfo setupInfo) {
        return new CheckSetupStep(this, this, setupInfo);
    }

    @Override
    public final void injectFile(Object obj, String str) {
        // An empty path or a null injector is skipped without error.
        if (!ValueUtil.isEmpty(str) && obj != null) {
            try {
                // obj must be an Injection.PathInjector; a failed cast is caught below and
                // rethrown with code 4031.
                if (!((Injection.PathInjector) obj).inject(str)) {
                    throw new UCSetupException(4031, "inject failed.");
                }
            } catch (Exception e) {
                throw new UCSetupException(4031, e);
            }
        }
    }

    @Override
    public final void run() {
        Tracing.SetupStats.mark(279);
        // If the flag is set but info is null, the method falls through to the file scan.
        if (SetupController.hasBlockingFlag() && this.info != null) {
            runStep(this.info);
        } else {
            Context context = (Context) this.attributes.get("CONTEXT");
            ConcurrentHashMap attributes = this.attributes;
            ArrayList list;
            // Holding the ValueUtil class lock makes concurrent runs build their lists one at a
            // time.
            synchronized (ValueUtil.class) {
                list = new ArrayList<>();
                Tracing.SetupStats.mark(283);
                // The explicit entry goes in first; a null result from createFileEntry is dropped.
                if (!ValueUtil.isEmpty((String) attributes.get("soFilePath"))) {
                    FileEntry entry = ValueUtil.createFileEntry(context,
                            null, (String) attributes.get("soFilePath"), (String) attributes.get("resFilePath"), null);
                    if (entry != null) {
                        list.add(entry);
                    }
                }
                String kernelDir = (String) attributes.get("ucmKrlDir");
                if (!ValueUtil.isEmpty(kernelDir)) {
                    // Scanned entries are appended after any explicit entry in the same list.
                    ValueUtil.scanKernelDir(context, new File(kernelDir), list);
                }
                Tracing.SetupStats.mark(284);
            }
            // Called outside the lock, even when the list is empty.
            loadResults(list);
        }
        Tracing.SetupStats.mark(280);
    }
}
