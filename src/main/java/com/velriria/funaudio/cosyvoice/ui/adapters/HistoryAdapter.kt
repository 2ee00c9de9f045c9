/*
 * A stateless holder object whose only member is the nested enum; it has no adapter logic of its
 * own.
 */
package com.velriria.funaudio.cosyvoice.ui.adapters

/** History list helpers shared by the list adapters. */
object HistoryAdapter {
    /**
     * Position of a row within its group, one of single, first, middle or last; decides which
     * dividers it draws.
     */
    enum class PositionInGroup {
        SINGLE,
        FIRST,
        MIDDLE,
        LAST
    }
}
