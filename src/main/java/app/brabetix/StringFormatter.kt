/*
 * Provides string building helpers plus two small layout calculations. withString starts a builder
 * that concat finishes, so a caller can splice a value that may be null between fixed texts.
 * computeTopMargin with 5 rows, span 2, row height 40 and top 10 gives 10 + 3 × 40 = 130. lerp
 * with to 1, from 0, fraction 0.25 and start 10 gives 10.25.
 */
package app.brabetix

object StringFormatter {
    /** A label followed by its value, e.g. "Group 1: " + "100000000001". */
    /** A builder holding [prefix], [value] (nothing when null) and [suffix], to append more to. */
    @JvmStatic
    fun withString(prefix: String, value: String?, suffix: String): StringBuilder =
        StringBuilder(prefix).append(value ?: "").append(suffix)

    /** [builder]'s text followed by [first] and [second]. */
    @JvmStatic
    fun concat(builder: StringBuilder, first: String?, second: String?): String =
        builder.append(first).append(second).toString()

    /**
     * Both arguments are non-null; concat, by contrast, appends a null first or second as the text
     * "null", unlike withString.
     */
    @JvmStatic
    fun combine(label: String, value: String): String = label + value

    /** Top of the last [span] of [rows] rows of [rowHeight] below [top]: the grid's bottom cell. */
    @JvmStatic
    fun computeTopMargin(rows: Int, span: Int, rowHeight: Int, top: Int): Int = top + (rows - span) * rowHeight

    /** [start] moved by [fraction] of the way from [from] to [to]: start + (to - from) * fraction. */
    @JvmStatic
    fun lerp(to: Float, from: Float, fraction: Float, start: Float): Float = start + (to - from) * fraction
}
