package app.callbacks

/** A no-argument action, e.g. a button's click. */
typealias Action = () -> Any?
