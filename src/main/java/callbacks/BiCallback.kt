package callbacks

/** Two-argument callback, e.g. a view and its window insets, or a height and a visibility. */
interface BiCallback : (Any?, Any?) -> Any?
