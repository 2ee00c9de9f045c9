package com.velriria.funaudio.cosyvoice.ui.widgets

/** The expanded candidate panel's source of further pages: the keyboard container ([target]). */
class LoadMoreCallback(@JvmField val target: Any)
