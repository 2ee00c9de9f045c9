package app.common

import com.velriria.funaudio.cosyvoice.tools.Logger

/** (Build copy: only the version comparison the update check uses and the player's speed label; the rest stays in the full file in src/pending.) */
class RateFormatter(@JvmField val kind: Int, @JvmField val bytes: ByteArray?) {
    companion object {
        /**
         * Format a speed float value for display.
         */
        @JvmStatic
        fun formatSpeed(speed: Float): String {
            // Exact float matches for the preset speeds; other values drop trailing zeros and then
            // a trailing dot, so 10.0f gives "10x" and 1.1f gives "1.1x".
            return when {
                speed == 0.75f -> "0.75x"
                speed == 1.0f -> "1.0x"
                speed == 1.25f -> "1.25x"
                speed == 1.5f -> "1.5x"
                speed == 2.0f -> "2.0x"
                speed == 3.0f -> "3.0x"
                else -> "${speed.toString().trimEnd('0').trimEnd('.')}x"
            }
        }

        /**
         * Splits a dotted version into its numeric segments; a segment that is not a number
         * is logged and counted as 0.
         */
        @JvmStatic
        fun parseVersionSegments(version: String): ArrayList<Int> {
            val segments = ArrayList<Int>()
            // An empty string yields one empty segment, which becomes 0; "2.4.1-beta" parses as 2,
            // 4, 0.
            val segmentStrings = version.split(".")
            
            for (segment in segmentStrings) {
                val parsed = segment.toIntOrNull()
                if (parsed == null) {
                    Logger.w("VersionComparator", "Invalid version segment: '$segment' in '$version'; treating as 0")
                }
                segments.add(parsed ?: 0)
            }
            return segments
        }
        
        /**
         * Check if the target version is newer than the base version (2.4.1).
         * Performs numeric segment-by-segment comparison.
         */
        @JvmStatic
        fun isNewerThanBaseVersion(targetVersion: String): Boolean {
            val baseVersion = "2.4.1"
            val baseSegments = parseVersionSegments(baseVersion)
            val targetSegments = parseVersionSegments(targetVersion)
            
            val maxLength = baseSegments.size.coerceAtLeast(targetSegments.size)
            
            for (i in 0 until maxLength) {
                val s1 = if (i < baseSegments.size) baseSegments[i] else 0
                val s2 = if (i < targetSegments.size) targetSegments[i] else 0
                
                if (s1 != s2) {
                    return s1 < s2
                }
            }
            
            // Equal versions are not newer.
            return false
        }
    }
}
