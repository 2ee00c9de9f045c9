/*
 * Checks RateFormatter.formatSpeed: the six preset rates keep a one-decimal label such as 1.0x,
 * while 1.1 shows as 1.1x and 10.0 as 10x.
 */
package app.common

import org.junit.Assert.assertEquals
import org.junit.Test

/** The player's rate labels: the preset rates as named, any other rate without trailing zeros. */
class RateFormatterTest {
    @Test
    fun presetRatesKeepTheirLabelsOthersDropTrailingZeros() {
        assertEquals(listOf("0.75x", "1.0x", "1.25x", "1.5x", "2.0x", "3.0x"),
            listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f).map { RateFormatter.formatSpeed(it) })
        assertEquals("1.1x", RateFormatter.formatSpeed(1.1f))
        assertEquals("10x", RateFormatter.formatSpeed(10.0f))
    }
}
