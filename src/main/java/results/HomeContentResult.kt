package results

/** State of a content page: loading, empty, a list, or an error. */
abstract class HomeContentResult
