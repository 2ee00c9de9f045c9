/*
 * Holds only the four states the daily review card can display.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

/** The daily review module of the History tab. */
object RecordReviewModuleManager {
    /**
     * Which content the record review card is showing.
     */
    enum class CardState {
        DATA,
        GENERATING,
        PROMO_READY,
        PROMO_LOCKED
    }
}
