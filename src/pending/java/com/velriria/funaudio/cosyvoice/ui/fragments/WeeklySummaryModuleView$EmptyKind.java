package com.velriria.funaudio.cosyvoice.ui.fragments;

/**
 * Reasons the weekly summary module can show its empty state.
 */
enum WeeklySummaryModuleView$EmptyKind {
    ANONYMOUS,
    OFFLINE,
    INELIGIBLE
}
