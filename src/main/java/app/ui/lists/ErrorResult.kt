package app.ui.lists

import results.HomeContentResult

/** 错误结果 */
data class ErrorResult(val message: String) : HomeContentResult()
