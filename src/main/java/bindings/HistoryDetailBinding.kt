/*
 * Five untyped slots. The named properties only alias them in order, so each caller must know
 * which view or value each slot holds.
 */
package bindings

/**
 * Five views or values held in order: the attention list's page (root, list, scroll view, title
 * bar, subtitle) and each row's inline editor, whose parts its callers also read by name.
 */
class HistoryDetailBinding(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val fifth: Any?,
) {
    val row get() = first
    val displayContainer get() = second
    val editContainer get() = third
    val editText get() = fourth
    val counterText get() = fifth
}
