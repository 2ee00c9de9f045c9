package com.velriria.funaudio.cosyvoice.ui.keyboard;

/**
 * Kind of content drawn in the candidate view.
 */
enum SelfDrawCandidateView$Content {
    TEXT,
    SYMBOL,
    VOICE
}
