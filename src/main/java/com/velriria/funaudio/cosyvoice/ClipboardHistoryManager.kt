/*
 * Keeps a per-account clipboard history in a native store whose library is loaded when the object
 * is first used. Capture, list, delete, clear and logout first call ensureInitialized, which opens
 * the store under the app's files directory once, registers accountObserver with SessionTracker
 * and switches the store to the current uid. captureClipboard reads the first clip item's text and
 * passes it to nativeAdd unless sync is off or its SHA-256 hash matches the saved deleted mark.
 * Clearing or deleting writes that mark for the current clip so the same text is not captured
 * again.
 */
package com.velriria.funaudio.cosyvoice

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.security.MessageDigest

object ClipboardHistoryManager {
    /**
     * Row limit handed to nativeList, so listHistory returns at most this many entries.
     */
    private const val MAX_ITEMS = 20

    /**
     * Set only inside the synchronized ensureInitialized after nativeInit returns 0 and never
     * reset, so setup runs at most once per process.
     */
    @Volatile
    private var initialized = false
    private val accountObserver = CallbackDispatcher(2)

    fun isSyncEnabled(context: Context): Boolean {
        return AppPreferences.getClipboardSyncEnabled(context)
    }

    /**
     * The reason is only logged and is not stored.
     */
    fun setSyncEnabled(context: Context, reason: String, enabled: Boolean) {
        val before = isSyncEnabled(context)
        AppPreferences.setClipboardSyncEnabled(context, enabled)
        Logger.w("ClipboardHistory", "sync switch changed: from=${if (before) "on" else "off"} to=${if (enabled) "on" else "off"} reason=$reason")
    }

    fun isTopbarEntryEnabled(context: Context): Boolean {
        return AppPreferences.getClipboardTopbarEntryEnabled(context)
    }

    fun captureClipboard(context: Context): Boolean {
        // Sync is checked first, so a disabled switch never opens the native store.
        if (!isSyncEnabled(context) || !ensureInitialized(context)) return false
        val text = readClipboardText(context) ?: return false
        if (AppPreferences.isSameClipboardDeletedMark(context, hashContent(text))) {
            Logger.d("ClipboardHistory", "capture skipped: deleted content")
            return false
        }
        // Only rc 0 counts as captured; rc 2 is not logged, but the caller still gets false for
        // it, as for any other nonzero code.
        val rc = nativeAdd(text, System.currentTimeMillis())
        when (rc) {
            0 -> Logger.d("ClipboardHistory", "captured new content, contentLen=${text.length}")
            2 -> Unit
            else -> Logger.e("ClipboardHistory", "add failed: cause=protocol_error rc=$rc contentLen=${text.length}")
        }
        return rc == 0
    }

    fun clearHistory(context: Context): Boolean {
        if (!ensureInitialized(context)) return false
        val rc = nativeClear()
        if (rc != 0) {
            Logger.e("ClipboardHistory", "clear failed: cause=protocol_error rc=$rc")
        } else {
            // The mark is taken from whatever text is on the clipboard now, not from the removed
            // entry.
            saveDeletedMarkForCurrentClip(context)
        }
        return rc == 0
    }

    fun deleteEntry(context: Context, id: Long): Boolean {
        if (!ensureInitialized(context)) return false
        val rc = nativeDelete(id)
        if (rc != 0) {
            Logger.e("ClipboardHistory", "delete failed: cause=protocol_error rc=$rc id=$id")
        } else {
            saveDeletedMarkForCurrentClip(context)
        }
        return rc == 0
    }

    @Synchronized
    fun logoutAccount(context: Context, accountId: String): Boolean {
        // An empty account id returns true without touching the native store.
        if (accountId.isEmpty()) return true
        if (!ensureInitialized(context)) return false
        // The store is switched to the empty uid before purging; the purge runs even if the switch
        // fails, and the result is true only when both return 0.
        val switchRc = nativeSwitchAccount("")
        if (switchRc != 0) {
            Logger.e("ClipboardHistory", "logout switchAccount failed rc=$switchRc")
        }
        val purgeRc = nativePurgeAccount(accountId)
        if (purgeRc != 0) {
            Logger.e("ClipboardHistory", "purgeAccount failed: cause=protocol_error rc=$purgeRc")
        }
        return switchRc == 0 && purgeRc == 0
    }

    fun listHistory(context: Context): List<CopiedItem> {
        if (!ensureInitialized(context)) return emptyList()
        val raw = nativeList(MAX_ITEMS) ?: return emptyList()
        // Each line is "id\tcopiedAt\tcontent"
        return raw.mapNotNull { line ->
            val parts = line.split("\t", limit = 3)
            if (parts.size < 3) return@mapNotNull null
            val id = parts[0].toLongOrNull() ?: return@mapNotNull null
            // A bad timestamp becomes 0 and the line is kept, while a bad id drops the line.
            val copiedAt = parts[1].toLongOrNull() ?: 0L
            CopiedItem(id, copiedAt, parts[2])
        }
    }

    @Synchronized
    fun ensureInitialized(context: Context): Boolean {
        if (initialized) return true
        val dbPath = context.filesDir.normalize().absolutePath
        val rc = nativeInit(dbPath)
        if (rc != 0) {
            Logger.e("ClipboardHistory", "setup failed: cause=protocol_error rc=$rc")
            return false
        }
        initialized = true
        // Runs once, because later calls return at the initialized check above.
        SessionTracker.addListener(accountObserver)
        // Called after initialized is set, since syncAccount returns early while it is false.
        syncAccount()
        return true
    }

    @Synchronized
    fun syncAccount() {
        if (!initialized) return
        val uid = SessionTracker.currentUid()
        val rc = nativeSwitchAccount(uid)
        if (rc != 0) {
            // Only whether a uid exists is logged, never the uid itself.
            Logger.e("ClipboardHistory", "switchAccount failed: cause=protocol_error rc=$rc hasUid=${if (uid.isEmpty()) 0 else 1}")
        }
    }

    fun readClipboardText(context: Context): String? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        val clip = clipboard.primaryClip ?: return null
        if (clip.itemCount <= 0) return null
        // On Android 13 and later, clips flagged as sensitive are never read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            clip.description?.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false) == true
        ) {
            Logger.d("ClipboardHistory", "clip read skipped: sensitive content")
            return null
        }
        // Blank text yields null, so whitespace-only clips are neither captured nor marked.
        return clip.getItemAt(0).text?.toString()?.takeIf { it.isNotBlank() }
    }

    // Remembers the hash of the current clip so that it is not captured again
    private fun saveDeletedMarkForCurrentClip(context: Context) {
        val text = readClipboardText(context) ?: return
        AppPreferences.setClipboardDeletedMarkHash(context, hashContent(text))
        Logger.d("ClipboardHistory", "clip deleted mark saved")
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte; a byte of 10 becomes "0a".
     */
    fun hashContent(content: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(content.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }

    private external fun nativeInit(dbPath: String): Int
    private external fun nativeSwitchAccount(uid: String): Int
    private external fun nativeAdd(content: String, timestampMs: Long): Int
    private external fun nativeList(limit: Int): Array<String>?
    private external fun nativeDelete(id: Long): Int
    private external fun nativeClear(): Int
    private external fun nativePurgeAccount(uid: String): Int

    init {
        // Runs when the object is first accessed, before any external method can be called.
        System.loadLibrary("voiceinput-core")
    }
}
