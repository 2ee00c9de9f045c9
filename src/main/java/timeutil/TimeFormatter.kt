/*
 * Formats millisecond durations as clock text.
 */
package timeutil

/** Clock texts of recorded time. */
object TimeFormatter {
    /** "mm:ss", or "h:mm:ss" from an hour on. */
    @JvmStatic
    fun format(ms: Long): String {
        // Truncates to whole seconds, so 59999 ms gives 00:59 and 3723000 ms gives 1:02:03.
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
    }

    /** The recording timer's text; the same clock as [format]. */
    @JvmStatic
    fun formatRecordDuration(ms: Long): String = format(ms)
}
