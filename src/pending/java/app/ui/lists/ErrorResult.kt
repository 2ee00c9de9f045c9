package app.ui.lists

import network.config.NetworkCoreUtil

/** 错误结果 */
data class Error(val message: String) : NetworkCoreUtil()
