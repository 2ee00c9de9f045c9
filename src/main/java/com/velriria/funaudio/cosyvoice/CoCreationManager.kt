/*
 * Keeps the account's two permission flags, dictation audio and record audio, in memory and in
 * preferences, and decides when to show the guide that asks for them. bootstrap must run first: it
 * stores the application context, loads the cached flags and subscribes to identity changes, and
 * refresh and update fail at once without it. Both hand a callback to a native async call; its
 * result is posted to the main thread, parsed in handlePermissionsResult and written through
 * persistCache, which then notifies the state listeners. An account switch wipes the
 * account-scoped cache through onAccountChanged.
 */
package com.velriria.funaudio.cosyvoice

import callbacks.Completion
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.velriria.funaudio.cosyvoice.tools.Logger

import org.json.JSONObject

object CoCreationManager {
    private const val TAG = "CoCreationManager"
    /**
     * 30 days in milliseconds is 2,592,000,000. The L keeps the product in Long, since the value
     * exceeds Int's maximum of about 2.147 billion.
     */
    private const val PROMPT_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000
    /**
     * 14 days in milliseconds, counted from the first-seen time recorded for the new cohort.
     */
    private const val NEW_USER_PROMPT_DELAY_MS = 14L * 24 * 60 * 60 * 1000
    /**
     * Minimum active-day count that lets the existing cohort trigger the guide.
     */
    private const val EXISTING_USER_ACTIVE_DAYS_THRESHOLD = 3
    @Volatile
    private var dictationAudio = false
    @Volatile
    private var recordAudio = false
    /**
     * True once a permission result has been stored, or from bootstrap when a non-empty cached
     * account id exists.
     */
    @Volatile
    private var known = false
    @Volatile
    private var appContext: Context? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guarded by synchronizing on the list itself; notifyStateChanged copies it before calling
     * out.
     */
    private val stateChangeListeners = mutableListOf<Action>()
    /**
     * The cast throws ClassCastException if the tracker passes anything other than an
     * AccountChange.
     */
    private val identityListener: Completion = Completion { change ->
        onIdentityChanged(change as AccountChange)
    }

    init {
        try {
            // If loading fails, the error is only logged. Later native calls then throw
            // UnsatisfiedLinkError, which refresh and update catch and report as failure.
            System.loadLibrary("voiceinput-core")
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Failed to load native library", e)
        }
    }

    @JvmStatic
    fun addStateChangeListener(listener: Action) {
        synchronized(stateChangeListeners) {
            stateChangeListeners.add(listener)
        }
    }

    fun activeDays(): Int = nativeCountActiveDays()

    @JvmStatic
    @Synchronized
    fun bootstrap(context: Context) {
        // Only the first call takes effect. @Synchronized keeps two racing first calls from both
        // registering the identity listener.
        if (appContext != null) return
        appContext = context.applicationContext
        dictationAudio = AppPreferences.getCoCreationPrefs(context).getBoolean("co_creation_dictation_audio", false)
        recordAudio = AppPreferences.getCoCreationPrefs(context).getBoolean("co_creation_record_audio", false)
        // An empty or missing cached account id leaves known false.
        known = AppPreferences.getCoCreationPrefs(context).getString("co_creation_cached_account_id", "").orEmpty().isNotEmpty()
        SessionTracker.addListener(identityListener)
    }

    @JvmStatic
    fun currentAccountId(): String = SessionTracker.currentUid()

    @JvmStatic
    fun isAnyEnabled(): Boolean = dictationAudio || recordAudio

    @JvmStatic
    fun isDictationAudioEnabled(): Boolean = dictationAudio

    @JvmStatic
    fun isKnown(): Boolean = known

    @JvmStatic
    fun isLoggedIn(): Boolean = AccountManager.getState() != AccountManager.AccountState.ANONYMOUS

    @JvmStatic
    fun isOnboardingCompleted(context: Context): Boolean = AppPreferences.isOnboardingCompleted(context)

    @JvmStatic
    fun isRecordAudioEnabled(): Boolean = recordAudio

    @JvmStatic
    fun noteForegroundSession(context: Context) {
        // Sessions are counted only after onboarding and while logged in, so earlier launches
        // never count toward shouldShowGuide's two-session rule.
        if (!isOnboardingCompleted(context) || !isLoggedIn()) return
        val current = AppPreferences.getCoCreationPrefs(context).getInt("co_creation_fg_session_count", 0)
        AppPreferences.getCoCreationPrefs(context).edit().putInt("co_creation_fg_session_count", current + 1).apply()
        Logger.i(TAG, "noteForegroundSession count=${current + 1}")
    }

    @JvmStatic
    fun noteGuideShown(context: Context) {
        val now = System.currentTimeMillis()
        // Restarts the 30-day quiet window that shouldShowGuide checks; notePermissionsDisabled
        // writes the same timestamp.
        AppPreferences.getCoCreationPrefs(context).edit().putLong("co_creation_last_prompt_at", now).apply()
    }

    @JvmStatic
    fun notePermissionsDisabled(context: Context) {
        val now = System.currentTimeMillis()
        AppPreferences.getCoCreationPrefs(context).edit().putLong("co_creation_last_prompt_at", now).apply()
    }

    @JvmStatic
    fun onAccountChanged(context: Context) {
        Logger.i(TAG, "onAccountChanged: clear account-scoped cache")
        // Clears the flags, the cached account id and the last prompt time. It keeps the cohort,
        // the first-seen time and the session count, so the 30-day window no longer holds back the
        // guide for the new account.
        dictationAudio = false
        recordAudio = false
        known = false
        AppPreferences.getCoCreationPrefs(context).edit()
            .remove("co_creation_dictation_audio")
            .remove("co_creation_record_audio")
            .remove("co_creation_cached_account_id")
            .remove("co_creation_last_prompt_at")
            .apply()
        DictationStyleManager.clearOnAccountChanged(context)
        notifyStateChanged()
    }

    @JvmStatic
    fun refresh(completion: (Boolean) -> Unit) {
        val context = appContext
        if (context == null) {
            Logger.e(TAG, "refresh aborted: appContext is null (bootstrap not called)")
            completion(false)
            return
        }
        // A return of 0 means the request was dispatched and completion will come through the
        // callback. Any other code, including -1 when the native method is missing, completes with
        // false here.
        val callbackId = try {
            nativeGetPermissionsAsync(CoCreationPermissionCallback(context, "refresh") { success ->
                completion(success)
            })
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "refresh: native method unavailable: ${e.message}")
            -1
        }
        if (callbackId != 0) {
            Logger.e(TAG, "refresh dispatch failed rc=$callbackId")
            completion(false)
        }
    }

    @JvmStatic
    fun removeStateChangeListener(listener: Action) {
        synchronized(stateChangeListeners) {
            stateChangeListeners.remove(listener)
        }
    }

    @JvmStatic
    fun shouldShowGuide(context: Context): Boolean {
        // Seeding first makes sure a cohort exists before the triggers below read it.
        seedCohortIfNeeded(context)
        val cohort = AppPreferences.getCoCreationCohort(context)
        val onboardingDone = isOnboardingCompleted(context)
        // The gates run in order and the first failing one returns false: onboarding, then login,
        // then no flag already enabled, then the 30-day window.
        if (!onboardingDone) {
            Logger.i(TAG, "shouldShowGuide=false cause=onboarding_incomplete")
            return false
        }
        if (!isLoggedIn()) {
            Logger.i(TAG, "shouldShowGuide=false cause=not_logged_in")
            return false
        }
        if (isAnyEnabled()) {
            Logger.i(TAG, "shouldShowGuide=false cause=already_enabled dictation=$dictationAudio record=$recordAudio")
            return false
        }

        val lastPromptAt = AppPreferences.getCoCreationPrefs(context).let { prefs ->
            if (prefs.contains("co_creation_last_prompt_at")) prefs.getLong("co_creation_last_prompt_at", 0L) else null
        }
        // Example: a prompt 10 days ago is below PROMPT_INTERVAL_MS, so this returns false and
        // logs elapsedDays=10. Integer division drops partial days.
        if (lastPromptAt != null && System.currentTimeMillis() - lastPromptAt < PROMPT_INTERVAL_MS) {
            val days = (System.currentTimeMillis() - lastPromptAt) / (24L * 60 * 60 * 1000)
            Logger.i(TAG, "shouldShowGuide=false cause=quota_not_met elapsedDays=$days")
            return false
        }

        val fgSessions = AppPreferences.getCoCreationPrefs(context).getInt("co_creation_fg_session_count", 0)
        // Any cohort other than new, including existing, qualifies after two counted foreground
        // sessions, and returns without a log line. Otherwise a new user needs 14 days since first
        // seen, and an existing user needs at least three active days. For example, an existing
        // user with one session and activeDays 3 gets true.
        when {
            (!cohort.equals("new")) && fgSessions >= 2 -> return true
            else -> {
                val prefs = AppPreferences.getCoCreationPrefs(context)
                // A missing first-seen time keeps the new-user trigger from firing.
                val firstSeenAt = if (prefs.contains("co_creation_first_seen_at")) prefs.getLong("co_creation_first_seen_at", 0L) else null
                when {
                    cohort.equals("new") &&
                        firstSeenAt != null && System.currentTimeMillis() - firstSeenAt >= NEW_USER_PROMPT_DELAY_MS -> {
                        Logger.i(TAG, "shouldShowGuide=true trigger=new_user_14d")
                        return true
                    }
                    cohort.equals("existing") &&
                        activeDays() >= EXISTING_USER_ACTIVE_DAYS_THRESHOLD -> {
                        Logger.i(TAG, "shouldShowGuide=true trigger=existing_user_active")
                        return true
                    }
                    else -> Logger.i(TAG, "shouldShowGuide=false cause=no_trigger_met count=$fgSessions")
                }
            }
        }
        return false
    }

    @JvmStatic
    fun update(dictationAudio: Boolean, recordAudio: Boolean, source: String, completion: (Boolean) -> Unit) {
        val context = appContext
        if (context == null) {
            Logger.e(TAG, "update aborted: appContext is null (bootstrap not called)")
            completion(false)
            return
        }
        Logger.i(TAG, "update source=$source dictationAudio=$dictationAudio recordAudio=$recordAudio")
        val callbackId = try {
            // The extra argument is always null from here; the dispatch code is read the same way
            // as in refresh.
            nativeUpdatePermissionsAsync(dictationAudio, recordAudio, source, null, CoCreationPermissionCallback(context, "update") { success ->
                completion(success)
            })
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "update: native method unavailable: ${e.message}")
            -1
        }
        if (callbackId != 0) {
            Logger.e(TAG, "update dispatch failed rc=$callbackId")
            completion(false)
        }
    }

    private fun deliverRefreshResult(context: Context, callbackId: Int, json: String?, completion: (Boolean) -> Unit) {
        handlePermissionsResult(context, "refresh", callbackId, json, completion)
    }

    private fun deliverUpdateResult(context: Context, callbackId: Int, json: String?, completion: (Boolean) -> Unit) {
        handlePermissionsResult(context, "update", callbackId, json, completion)
    }

    /**
     * Success needs rc 0, non-empty JSON and a permissions object. A parse exception or a missing
     * object completes with false and leaves the cache untouched. Absent flags default to false,
     * so {"permissions":{"dictationAudio":true}} stores dictation true and record false.
     */
    private fun handlePermissionsResult(context: Context, source: String, callbackId: Int, json: String?, completion: (Boolean) -> Unit) {
        if (callbackId == 0 && json != null && json.isNotEmpty()) {
            val permissions = try {
                JSONObject(json).optJSONObject("permissions")
            } catch (e: Exception) {
                Logger.e(TAG, "$source parse failed: ${e.message}")
                null
            }
            if (permissions == null) {
                Logger.e(TAG, "$source failed: permissions object missing")
                completion(false)
                return
            }
            val newDictationAudio = permissions.optBoolean("dictationAudio", false)
            val newRecordAudio = permissions.optBoolean("recordAudio", false)
            persistCache(context, newDictationAudio, newRecordAudio)
            Logger.i(TAG, "$source success dictationAudio=$newDictationAudio recordAudio=$newRecordAudio")
            completion(true)
        } else {
            Logger.e(TAG, "$source failed rc=$callbackId hasJson=${json != null}")
            completion(false)
        }
    }

    private fun onIdentityChanged(change: AccountChange) {
        val context = appContext
        if (context == null) {
            Logger.e(TAG, "account identity cleanup failed: bootstrap context missing")
            return
        }
        // The cache is kept only for a RESTORE whose user matches the cached id, or where no id
        // was cached. A cached a restored as b, or any other reason, wipes it.
        val restoredSameOrUnknownAccount = change.reason == AccountIdentityState.Reason.RESTORE &&
            (
                AppPreferences.getCoCreationPrefs(context).getString("co_creation_cached_account_id", "").orEmpty().isEmpty() ||
                    AppPreferences.getCoCreationPrefs(context).getString("co_creation_cached_account_id", "").orEmpty() == change.userId
            )
        if (restoredSameOrUnknownAccount) {
            Logger.i(TAG, "account identity restored: keep account-scoped cache reason=${change.reason}")
            return
        }
        Logger.i(TAG, "account identity changed: reason=${change.reason}")
        onAccountChanged(context)
    }

    @JvmStatic
    private external fun nativeCountActiveDays(): Int

    private fun notifyStateChanged() {
        synchronized(stateChangeListeners) {
            // Listeners run outside the lock on a snapshot. A listener can therefore add or remove
            // listeners without a ConcurrentModificationException and without holding the lock.
            stateChangeListeners.toList()
        }.forEach { it.execute() }
    }

    @JvmStatic
    private external fun nativeGetPermissionsAsync(callback: PermissionsCallback): Int

    @JvmStatic
    private external fun nativeUpdatePermissionsAsync(
        dictationAudio: Boolean,
        recordAudio: Boolean,
        source: String,
        extra: String?,
        callback: PermissionsCallback
    ): Int

    @JvmStatic
    fun persistCache(context: Context, dictationAudio: Boolean, recordAudio: Boolean) {
        // Memory is updated before preferences, and known becomes true even when both flags are
        // false.
        this.dictationAudio = dictationAudio
        this.recordAudio = recordAudio
        known = true
        AppPreferences.getCoCreationPrefs(context).edit().putBoolean("co_creation_dictation_audio", dictationAudio).apply()
        AppPreferences.getCoCreationPrefs(context).edit().putBoolean("co_creation_record_audio", recordAudio).apply()
        // The account id is stored only when non-empty, so an empty uid leaves any earlier cached
        // id in place.
        val accountId = currentAccountId()
        if (accountId.isNotEmpty()) {
            if (accountId.isEmpty()) {
                AppPreferences.getCoCreationPrefs(context).edit().remove("co_creation_cached_account_id").apply()
            } else {
                AppPreferences.getCoCreationPrefs(context).edit().putString("co_creation_cached_account_id", accountId).apply()
            }
        }
        notifyStateChanged()
    }

    private fun seedCohortIfNeeded(context: Context) {
        val cohort = AppPreferences.getCoCreationCohort(context)
        // The cohort is decided once; after it is set, this returns immediately.
        if (cohort.isNotEmpty()) return
        val activeDays = activeDays()
        // Any recorded active day marks the user as existing. Zero marks them new and stamps the
        // first-seen time that the 14-day trigger counts from.
        if (activeDays > 0) {
            AppPreferences.getCoCreationPrefs(context).edit().putString("co_creation_cohort", "existing").apply()
        } else {
            AppPreferences.getCoCreationPrefs(context).edit().putString("co_creation_cohort", "new").apply()
            AppPreferences.getCoCreationPrefs(context).edit().putLong("co_creation_first_seen_at", System.currentTimeMillis()).apply()
        }
        Logger.i(TAG, "seedCohort cohort=${AppPreferences.getCoCreationCohort(context)} activeDays=${activeDays}")
    }

    /**
     * Carries the caller's completion across the native boundary. The source string picks the
     * deliverer, and both shown constructions pass one of the two handled values.
     */
    private class CoCreationPermissionCallback(
        private val context: Context,
        private val source: String,
        private val deliver: (Boolean) -> Unit
    ) : PermissionsCallback {
        override fun onResult(callbackId: Int, json: String?) {
            // Results are handled on the main thread.
            mainHandler.post {
                when (source) {
                    "refresh" -> deliverRefreshResult(context, callbackId, json, deliver)
                    "update" -> deliverUpdateResult(context, callbackId, json, deliver)
                }
            }
        }
    }

    /**
     * Native code calls this with the dispatch code and a JSON body that may be null.
     */
    interface PermissionsCallback {
        fun onResult(callbackId: Int, json: String?)
    }
}
