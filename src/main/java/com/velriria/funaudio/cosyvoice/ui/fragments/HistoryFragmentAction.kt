package com.velriria.funaudio.cosyvoice.ui.fragments

/**
 * The History tab as the receiver of a sheet's result; kind 2 is the week picker, whose confirmed
 * week the weekly summary module loads (WeeklyRangeClickListener).
 */
class HistoryFragmentAction(val host: HistoryFragment, val kind: Int)
