package app.navigation

/** Base of the web container's navigation decisions. */
abstract class HighlightText
