/*
 * Shows the app update dialog at most once per fragment manager by this path: it skips unusable or
 * already-showing states, then packs the update type and the UpdatePolicy fields into the
 * fragment's argument Bundle under fixed string keys and shows it under the "AppUpdateDialog" tag.
 */
package app.sdk

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment
import com.velriria.funaudio.cosyvoice.update.UpdatePolicy
import com.velriria.funaudio.cosyvoice.update.UpdateType
import org.json.JSONArray
import org.json.JSONObject

/** (Build copy: only the update dialog entry; the SDK helpers stay in the full file in src/pending.) */
abstract class MtopHelper {
    companion object {
        fun showUpdateDialog(
            fragmentManager: FragmentManager,
            updateType: UpdateType,
            policy: UpdatePolicy
        ) {
            // Returns without showing when the state is saved or the manager is destroyed.
            if (fragmentManager.isStateSaved || fragmentManager.isDestroyed) {
                return
            }

            // This tag matches the one passed to show below, so an existing dialog blocks a second
            // one from being added.
            if (fragmentManager.findFragmentByTag("AppUpdateDialog") != null) {
                return
            }

            AppUpdateDialogFragment().apply {
                arguments = Bundle().apply {
                    // The enum is stored by its name string, not as the enum value itself.
                    putString("update_type", updateType.name)
                    putInt("schema_version", policy.schemaVersion)
                    putString("platform", policy.platform)
                    putString("channel", policy.channel)
                    putString("latest_version", policy.latestVersion)
                    putString(
                        "force_version",
                        policy.forceUpdateBelowVersion
                    )
                    putString(
                        "recommend_version",
                        policy.recommendUpdateBelowVersion
                    )
                    putBoolean(
                        "allow_skip",
                        policy.allowSkipRecommendUpdate
                    )
                    putString("download_url", policy.downloadUrl)
                    putString(
                        "release_notes_json",
                        JSONObject().apply {
                            policy.releaseNotes.forEach { (type, item) ->
                                put(type, JSONObject().apply {
                                    put("title", item.title)
                                    put("content", item.content)
                                    put("items", JSONArray().apply {
                                        item.items.forEach { put(it) }
                                    })
                                })
                            }
                        }.toString()
                    )
                }
            }.show(fragmentManager, "AppUpdateDialog")
        }
    }
}
