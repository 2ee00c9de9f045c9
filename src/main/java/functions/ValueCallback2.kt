package functions

/** A callback handed one value (the keyboard's caret steps). */
fun interface ValueCallback2 {
    fun onValue(value: Any?): Any?
}
