package app.result

import android.os.Bundle
import androidx.fragment.app.FragmentResultListener

/**
 * Multiplexes fragment results for several hosts; kind selects the branch and host must be the
 * matching activity type, or the cast throws.
 * (Build copy: kinds 1, 2 and the default, for the global voice, T9 sidebar and weekly day screens,
 * and commitContent are not in the build; the full file is in src/pending. The voice tutorial only
 * keeps one as its reporter, holding itself as host.)
 */
class ResultListener(val kind: Int, val host: Any) :
    FragmentResultListener {
    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
    }
}
