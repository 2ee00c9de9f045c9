package app.ui.lists

import results.HomeContentResult

/** The content loaded with these items. */
data class SuccessResult(val items: List<Any?>) : HomeContentResult()

/** The content failed to load with this message. */
data class ErrorResult(val message: String) : HomeContentResult()
