/*
 * Runs the delete for one search record once its confirm dialog answers, and unregisters itself on
 * the first result, so each dialog key leads to at most one delete attempt.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.os.Bundle
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class DeleteConfirmListener(private val activity: SearchActivity, private val key: String, private val dbId: Long) : FragmentResultListener {
    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        activity.supportFragmentManager.clearFragmentResultListener(key)
        val action = bundle.getString("result_action")
        // Any other result_action, or a missing one, only removes the listener and deletes
        // nothing.
        if (action == "confirm") {
            activity.lifecycleScope.launch { activity.performDeleteInputMethodResult(dbId) }
        }
    }
}
