package fragmentcallbacks

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Lifecycle callbacks of a fragment manager's fragments; [onFragmentRemoved] runs when a fragment leaves it. */
open class FragmentCallbacks(kind: Int) : FragmentManager.FragmentLifecycleCallbacks() {
    open fun onFragmentRemoved(fm: FragmentManager, f: Fragment) {}

    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) = onFragmentRemoved(fm, f)
}
