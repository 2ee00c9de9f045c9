/*
 * Builds ViewModels for ViewModelProvider by finding the registered initializer whose class equals
 * the requested class and running it with the creation extras. An unregistered class raises
 * IllegalArgumentException.
 */
package app.viewmodel.initializer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * 用于构建ViewModel 的ViewModelProvider.Factory
 */
class ViewModelInitializerFactory(vararg initializers: ViewModelInitializer<*>) : ViewModelProvider.Factory {
    private val initializers = initializers
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var vm : ViewModel? = null
        // Every entry is scanned with no early exit, so if two initializers name the same class,
        // the last one wins.
        initializers.forEach {initializer ->
            if(initializer.viewModelClass == modelClass){
                vm = initializer.initializer(extras)
            }
        }
        if (vm == null){
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        } else {
            return vm as T
        }
    }
}
