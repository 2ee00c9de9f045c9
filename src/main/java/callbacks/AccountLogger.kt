package callbacks

/** Two-argument callback, e.g. a view and its window insets, or a height and a visibility. */
interface AccountLogger : (Any?, Any?) -> Any?
