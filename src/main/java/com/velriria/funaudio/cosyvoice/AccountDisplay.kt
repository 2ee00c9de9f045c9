package com.velriria.funaudio.cosyvoice

/**
 * Account value shown under a fixed title string.
 */
internal class AccountDisplay(
    val value: String,
) {
    /**
     * The title resource is fixed, so only value takes part in equality.
     */
    override fun toString() = "AccountDisplay(titleRes=2131887380, value=$value)"

    override fun equals(other: Any?) =
        this === other || other is AccountDisplay && value == other.value

    /**
     * Hashing the constant keeps the layout of a two-field hash while depending only on value.
     */
    override fun hashCode() = 2131887380.hashCode() * 31 + value.hashCode()
}
