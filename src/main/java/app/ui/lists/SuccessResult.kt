package app.ui.lists

import results.HomeContentResult

/** 成功结果 */
data class SuccessResult<T>(val data: List<T>) : HomeContentResult()
