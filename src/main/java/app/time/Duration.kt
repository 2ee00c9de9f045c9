/*
 * Packs a duration into a Long whose low bit flags the unit (0 for nanoseconds, 1 for
 * milliseconds), with the amount in the remaining bits. Two sentinel values stand for positive and
 * negative infinity. toLong checks for the sentinels before it unpacks and converts the value.
 * appendFractional formats a whole part and a fractional part with a unit suffix.
 */
package app.time

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

/**
 * 时间间隔以保存在64位数中的数字量表示。
 *
 * 最低位为 0 时数值以纳秒计，为 1 时以毫秒计。
 */
public abstract class Duration : Comparable<Duration> {

    public companion object {
        @JvmField
        public val ZERO: Int = 0

        /** 正无穷大。 */
        @JvmField
        public val INFINITE: Long = Long.MAX_VALUE

        /** 负无穷大。 */
        @JvmField
        public val NEG_INFINITE: Long = -9223372036854775805L

        /** 追加整数部分与小数部分；小数去掉末尾的 0 后按三位一组补齐，最后追加单位。 */
        @JvmStatic
        public fun appendFractional(
            builder: StringBuilder,
            whole: Int,
            fractional: Int,
            fractionalSize: Int,
            unit: String
        ) {
            builder.append(whole)
            if (fractional != 0) {
                builder.append('.')
                // Left-padding restores leading zeros. For example, fractional 5 with size 9
                // becomes "000000005".
                val fractionString = fractional.toString().padStart(fractionalSize, '0')
                val nonZeroDigits = fractionString.indexOfLast { it != '0' } + 1
                // With fewer than three significant digits the fraction is cut right after them:
                // 120000000 gives "1.12". Otherwise the cut is rounded up to a multiple of three:
                // 123400000 gives "1.123400".
                if (nonZeroDigits < 3) {
                    builder.append(fractionString, 0, nonZeroDigits)
                } else {
                    builder.append(fractionString, 0, (nonZeroDigits + 2) / 3 * 3)
                }
            }
            builder.append(unit)
        }

        @JvmStatic
        public fun isInfinite(value: Long): Boolean {
            return value == INFINITE || value == NEG_INFINITE
        }

        /**
         * 返回以 [unit] 表示的数值；正负无穷大分别返回 Long.MAX_VALUE 与 Long.MIN_VALUE。
         */
        @JvmStatic
        public fun toLong(value: Long, unit: DurationUnit): Long {
            if (value == INFINITE) {
                return Long.MAX_VALUE
            }
            if (value == NEG_INFINITE) {
                return Long.MIN_VALUE
            }
            // shr is an arithmetic shift, so negative amounts keep their sign.
            val raw = value shr 1
            // toInt keeps the low 32 bits, so the flag bit is unchanged.
            val sourceUnit = if ((value.toInt() and 1) == 0) {
                DurationUnit.NANOSECONDS
            } else {
                DurationUnit.MILLISECONDS
            }
            // For example, value 7 gives raw 3 in milliseconds, which converts to 3000000
            // nanoseconds. TimeUnit.convert truncates toward zero and saturates at Long.MAX_VALUE
            // or Long.MIN_VALUE when the result overflows.
            return unit.toTimeUnit().convert(raw, sourceUnit.toTimeUnit())
        }
    }
}
