/*
 * Carries one date-group header entry for the history list: title, start and end values, spacing
 * and collapsed flags.
 */
package app.ui.lists

data class HeaderItem(
    val title: String,
    val dateStartMs: Long,
    val dateEndMs: Long,
    val showSpacing: Boolean,
    val collapsed: Boolean
) : HistoryEntry() {

    override fun toString(): String =
        "Header(title=$title, dateStartMs=$dateStartMs, dateEndMs=$dateEndMs, showSpacing=$showSpacing, collapsed=$collapsed)"
}
