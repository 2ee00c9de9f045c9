/*
 * Saves state for a saved-state registry in one of two modes. Mode 0 is built from a registry,
 * registers itself at construction, and saves its string set. Mode 1 wraps a DelegateHost and
 * calls getDelegate() while saving.
 */
package androidx.savedstate

import android.os.Bundle
import delegate.DelegateHost

class a_2 private constructor(
    val mode: Int,
    val target: Any
) : SavedStateRegistry.SavedStateProvider {

    constructor(registry: SavedStateRegistry) : this(
        0,
        mutableSetOf<String>()
    ) {
        // The registry rejects a second provider under the same key, so each registry can take
        // only one mode-0 instance.
        registry.registerSavedStateProvider("androidx.savedstate.Restarter", this)
    }

    constructor(host: DelegateHost) : this(1, host)

    override fun saveState(): Bundle {
        return when (mode) {
            0 -> {
                val bundle = Bundle()
                // The set is copied into an ArrayList because Bundle stores string lists only in
                // that form. An empty set saves an empty list.
                bundle.putStringArrayList("classes_to_restore", ArrayList(target as MutableSet<String>))
                bundle
            }
            else -> {
                val bundle = Bundle()
                (target as DelegateHost).getDelegate()
                bundle
            }
        }
    }
}
