// Stand-in for the login SDK's SessionManager: only the members this app and the Login stand-in use.
package com.taobao.login4android.session;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in session, kept in SharedPreferences. */
public class SessionManager {
    private static final String PREFS = "login_session";
    private static final String KEY_NICK = "nick";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_EXT_JSON = "extJson";
    private static final String KEY_PHONE = "phone";

    private static volatile SessionManager instance;

    private final SharedPreferences prefs;

    private SessionManager(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static SessionManager getInstance(Context context) {
        SessionManager result = instance;
        if (result == null) {
            synchronized (SessionManager.class) {
                result = instance;
                if (result == null) {
                    result = new SessionManager(context);
                    instance = result;
                }
            }
        }
        return result;
    }

    public String getNick() {
        return prefs.getString(KEY_NICK, null);
    }

    /** Used by Login.getExtJson. */
    public String getExtJson() {
        return prefs.getString(KEY_EXT_JSON, null);
    }

    /** Used by the login page's sign-in: the signed-in phone and the extra JSON with its credential. */
    public void saveSession(String phone, String extJson) {
        prefs.edit().putString(KEY_PHONE, phone).putString(KEY_EXT_JSON, extJson).commit();
    }

    /** Used by Login.logout: forgets the stored nick, user id, phone and extra JSON. */
    public void clearSessionInfo() {
        prefs.edit().remove(KEY_NICK).remove(KEY_USER_ID).remove(KEY_PHONE).remove(KEY_EXT_JSON).apply();
    }
}
