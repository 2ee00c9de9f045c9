package app.viewmodel.initializer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * 用于创建ViewModel 的创建参数
 * @param [viewModelClass] ViewModelClass
 * @param [initializer] initializer 构建ViewModel 所需参数
 */
class ViewModelInitializer<T : ViewModel>(
    val viewModelClass: Class<T>,
    val initializer: (CreationExtras) -> T
)
