/*
 * Handles two results for the recording screen. After an activity result, it rechecks the
 * record-audio permission and either starts recording or closes the screen. After a fragment
 * result, it rereads the saved source and target languages, passes them to SelreTraEngine and the
 * activity, and shows or hides translation rows in the transcript. Both paths read and write state
 * held on the passed NewRecordActivity.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentResultListener
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.SourceLanguageOption
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger

class NewRecordResultHandler(
    private val activity: NewRecordActivity,
) : FragmentResultListener, ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        // The result payload is ignored and the permission is checked directly, so a denial or a
        // cancelled request both close the screen.
        if (ContextCompat.checkSelfPermission(
                activity,
                    "android.permission.RECORD_AUDIO"
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            Logger.i(
                "NewRecordActivity",
                "onPermissionResult: RECORD_AUDIO granted, starting recording"
            )
            activity.startRecording()
        } else {
            Logger.e(
                "NewRecordActivity",
                "onPermissionResult: cause=cancel_error permission=RECORD_AUDIO"
            )
            activity.finish()
        }
    }

    override fun onFragmentResult(
        requestKey: String,
        bundle: Bundle
    ) {
        // requestKey and bundle are never read, so any fragment result delivered to this listener
        // reloads both languages from AppPreferences.
        var sourceOption =
            AppPreferences.getEasynoteSourceLanguage(activity)
        var destOption =
            AppPreferences.getEasynoteDestLanguage(activity)
        // Chinese maps to "cn" instead of its option code; every other source option passes its
        // own code.
        activity.audioLanguage =
            if (sourceOption == SourceLanguageOption.CHINESE) "cn" else sourceOption.code
        // An empty string stands for no translation, and the length test below depends on that.
        activity.targetLanguage =
            if (destOption == TranslationLanguageOption.NONE) "" else destOption.code
        SelreTraEngine.switchLanguage(
            activity.audioLanguage,
            activity.targetLanguage
        )
        var adapter = activity.transcriptAdapter
        val shouldShowTranslation = activity.targetLanguage.length > 0
        // Rows are rebuilt only when the translation flag flips, so switching between two target
        // languages while translation stays on skips the rebuild.
        if (adapter.showTranslation != shouldShowTranslation) {
            adapter.showTranslation = shouldShowTranslation
            adapter.rebuildRows(null)
        }
        activity.updateTitle()
        Logger.i(
            "NewRecordActivity",
            "languageChanged: source=" + activity.audioLanguage + " target=" + activity.targetLanguage
        )
    }
}
