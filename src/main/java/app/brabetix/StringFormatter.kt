package app.brabetix

object StringFormatter {
    /** A label followed by its value, e.g. "Group 1: " + "100000000001". */
    @JvmStatic
    fun combine(label: String, value: String): String = label + value
}
