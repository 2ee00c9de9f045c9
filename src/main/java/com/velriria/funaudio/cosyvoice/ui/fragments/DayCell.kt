package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/** One day of a month grid: its key, cell, day number, the dot of a day with a review, and whether it can be picked. */
class DayCell(val date: String, val frame: FrameLayout, val label: TextView, val marker: View, val enabled: Boolean)
