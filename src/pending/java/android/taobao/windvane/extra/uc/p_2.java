/*
 * Accepts a String and always returns FALSE; passing any other type fails at the cast.
 */
package android.taobao.windvane.extra.uc;

import callback.BooleanCallback;
import state.SharedState;

import java.util.HashMap;

public final class p_2 implements BooleanCallback {

	@Override
	public final Boolean apply(Object obj) {
		String str = (String) obj;
		HashMap map = SharedState.map;
		return Boolean.FALSE;
	}
}
