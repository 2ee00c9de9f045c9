/*
 * Logs each result with the listener's kind and the bundle's result_action string.
 * Bundle.getString gives null when that key is absent, and the null is logged as is.
 */
package callbacks

import android.os.Bundle
import androidx.fragment.app.FragmentResultListener
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Account settings' listener for the "request_account_deletion_link" result. No page of the app
 * sends that request, so a result that does arrive is only logged.
 */
class DeletionLinkResultListener(private val kind: Int) : FragmentResultListener {
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        Logger.i("AccountSettingsActivity", "deletion link result kind=$kind action=${result.getString("result_action")}")
    }
}
