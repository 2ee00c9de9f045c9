package app.callbacks

/** One-argument callback, e.g. the index of a tapped tag or bubble. */
typealias OnTagClickListener = (Any?) -> Any?
