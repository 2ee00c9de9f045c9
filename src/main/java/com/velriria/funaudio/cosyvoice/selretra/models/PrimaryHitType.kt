package com.velriria.funaudio.cosyvoice.selretra.models

/** The part of a memo that a search hit is shown for, in the order SearchResultHandler checks them. */
enum class PrimaryHitType { ANNOTATION, MANUAL_TODO, AI_SUMMARY, TRANSCRIPT, AI_TODO, TITLE_ONLY }
