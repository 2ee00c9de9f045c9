package app.ui.lists

import network.config.NetworkCoreUtil

/** 成功结果 */
data class Success<T>(val data: List<T>) : NetworkCoreUtil()
