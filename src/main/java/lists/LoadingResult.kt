package lists

import results.HomeContentResult

/** The content is loading. */
object LoadingResult : HomeContentResult()

/** The content loaded and is empty. */
object EmptyResult : HomeContentResult()
