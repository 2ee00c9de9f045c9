/*
 * Runs a cookie refresh through the login controller as an async task, then on completion stamps
 * the last-refresh time and reports the result through Login.notifyRefreshResult.
 */
package app.login.refresh;

import com.taobao.login4android.Login;
import com.taobao.login4android.constants.LoginStatus;
import com.taobao.login4android.log.LoginTLogAdapter;
import com.taobao.login4android.login.LoginController;
import com.taobao.login4android.thread.LoginAsyncTask;

public final class RefreshCookiesTask extends LoginAsyncTask {
	
	@Override
	public final Object excuteTask(Object[] arg0) {
		return LoginController.getInstance().refreshCookies(true, false);
	}

	@Override
	public final void onPostExecute(Object object) {
		// A null result counts as failure, so the else branch covers both false and a missing
		// result.
		Boolean b = (Boolean) object;
		if (b != null && b) {
			LoginStatus.setLastRefreshCookieTime(System.currentTimeMillis());
			Login.notifyRefreshResult(true);
		} else {
			// On failure, record the last refresh time 28 minutes in the past
			LoginStatus.setLastRefreshCookieTime(System.currentTimeMillis() - 1680000L);
			Login.notifyRefreshResult(false);
		}
		LoginTLogAdapter.d("login.LoginAsyncTask", "refreshCookies finish");
	}
}
