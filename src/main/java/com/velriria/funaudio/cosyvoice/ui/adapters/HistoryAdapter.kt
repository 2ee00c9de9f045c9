package com.velriria.funaudio.cosyvoice.ui.adapters

/** History list helpers shared by the list adapters. */
object HistoryAdapter {
    /** Where a record sits inside its date group; decides which dividers it draws. */
    enum class PositionInGroup { SINGLE, FIRST, MIDDLE, LAST }
}
