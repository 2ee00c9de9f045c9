/*
 * Extracts an archive described by a Bundle while holding a file lock under the cache directory.
 * The bundle supplies zipFilePath, zipFileType, decDirPath and deleteAfterExtract, and the
 * extractor's result becomes the returned Boolean. The context field must be assigned before apply
 * runs, because apply dereferences it at once.
 */
package android.taobao.windvane.extra.uc;

import android.content.Context;
import android.os.Bundle;

import archive.ZipExtractor;
import callback.BooleanCallback;
import state.SharedState;
import app.brabetix.TaskDispatcher;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

public final class o_2 implements BooleanCallback {

	public Context a;

	@Override
	public final Boolean apply(Object obj) {
		Bundle bundle = (Bundle) obj;
		Objects.toString(bundle);
		HashMap map = SharedState.map;
		Context context = this.a;
		// The lock file sits at a fixed name in the cache directory, so every caller using this
		// path is serialized on the same file.
		String lockPath = context.getCacheDir() + "/.taobaoDec7zSo.lock";

		TaskDispatcher cCFileLock = new TaskDispatcher(7, false);
		cCFileLock.second = new File(lockPath);

		try {
			// If locking throws, the finally block still calls closeFile.
			cCFileLock.lockFile();
			System.currentTimeMillis();
			// Context.getDir creates the private "h5container" directory if it does not exist yet.
			context.getDir("h5container", 0);
			WVUCWebView.isMainProcess();
			String decDirPath = bundle.getString("decDirPath");
			boolean extractSuccess = ZipExtractor.extract(context, bundle.getString("zipFilePath"), bundle.getString("zipFileType"), decDirPath, bundle.getBoolean("deleteAfterExtract"));
			System.currentTimeMillis();
			return Boolean.valueOf(extractSuccess);
		} catch (Exception e) {
			HashMap map2 = SharedState.map;
			// Exceptions are rethrown unchanged, and the finally block below still releases the
			// lock.
			throw e;
		} finally {
			cCFileLock.closeFile();
		}
	}
}
