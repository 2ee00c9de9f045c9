/*
 * Turns app-config JSON text into an UpdatePolicy, or null when the config carries no update
 * section, and posts callbacks to the main thread. Parsing has two stages. The top-level object is
 * read outside any catch, so malformed text throws JSONException to the caller. A failure while
 * reading the nested update object is swallowed and yields null. Missing keys fall back to fixed
 * defaults rather than failing.
 */
package app.tasks

import android.os.Handler
import android.os.Looper
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.update.ReleaseNote
import com.velriria.funaudio.cosyvoice.update.UpdatePolicy
import org.json.JSONException
import org.json.JSONObject

object UpdatePolicyParser {

    @JvmStatic
    @Throws(JSONException::class)
    fun parseUpdatePolicy(json: String): UpdatePolicy? {
        val jsonObject = JSONObject(json)
        // An absent flag and a false flag both mean no update, even when an update object is
        // present.
        if (!jsonObject.optBoolean("containsUpdatePolicy", false)) {
            Logger.i("AppUpdateManager", "parseUpdateFromAppConfig: no update in appconfig")
            return null
        }
        // A missing or non-object update value returns null quietly, without the log above.
        val updateJson = jsonObject.optJSONObject("update") ?: return null
        try {
            // Re-parsing the text builds a new JSONObject, so the reads below work on their own
            // instance.
            val updateObj = JSONObject(updateJson.toString())
            val releaseNotesJson = updateObj.optJSONObject("releaseNotes")
            val releaseNotes = mutableMapOf<String, ReleaseNote>()
            // Each releaseNotes key is a version. Its value must be an object, otherwise
            // getJSONObject throws and the catch below turns the whole policy into null.
            releaseNotesJson?.let { notesOuter ->
                for (version in notesOuter.keys()) {
                    val noteJson = notesOuter.getJSONObject(version)
                    val itemsArray = noteJson.optJSONArray("items")
                    val items = mutableListOf<String>()
                    // Items keep their array order; a note without an items array gets an empty
                    // list.
                    itemsArray?.let { array ->
                        for (i in 0 until array.length()) {
                            items.add(array.getString(i))
                        }
                    }
                    releaseNotes[version] = ReleaseNote(
                        noteJson.optString("title", ""),
                        noteJson.optString("content", ""),
                        items
                    )
                }
            }
            // Example: {"containsUpdatePolicy":true,"update":{"latestVersion":"1.2.0"}} yields
            // schemaVersion 0, empty platform, channel direct, latestVersion 1.2.0, both
            // thresholds 0.0.0, skipping allowed, no notes and empty URLs.
            return UpdatePolicy(
                updateObj.optInt("schemaVersion", 0),
                updateObj.optString("platform", ""),
                updateObj.optString("channel", "direct"),
                updateObj.optString("latestVersion", "0.0.0"),
                updateObj.optString("forceUpdateBelowVersion", "0.0.0"),
                updateObj.optString("recommendUpdateBelowVersion", "0.0.0"),
                updateObj.optBoolean("allowSkipRecommendUpdate", true),
                releaseNotes,
                updateObj.optString("downloadUrl", ""),
                updateObj.optString("feedYmlUrl", "")
            )
        } catch (e: Exception) {
            return null
        }
    }

    @JvmStatic
    fun postToMainThread(callback: callbacks.ActionCallback) {
        // Each call makes a Handler on the main looper and queues a CallbackRunnable of kind 1
        // around the callback, so nothing it runs happens before post returns, even when called on
        // the main thread.
        Handler(Looper.getMainLooper()).post(CallbackRunnable(callback, 1))
    }
}
