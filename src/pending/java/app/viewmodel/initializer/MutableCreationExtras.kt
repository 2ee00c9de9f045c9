/*
 * A CreationExtras seeded with a copy of another's entries, empty by default.
 */
package app.viewmodel.initializer

import androidx.lifecycle.viewmodel.CreationExtras

class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.Empty) :
    CreationExtras() {

    init {
        this.map.putAll(initialExtras.map)
    }
}
