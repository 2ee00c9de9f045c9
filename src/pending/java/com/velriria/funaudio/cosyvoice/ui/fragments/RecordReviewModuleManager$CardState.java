package com.velriria.funaudio.cosyvoice.ui.fragments;

/**
 * Which content the record review card is showing.
 */
enum RecordReviewModuleManager$CardState {
    DATA,
    GENERATING,
    PROMO_READY,
    PROMO_LOCKED
}
