package com.velriria.funaudio.cosyvoice.ui.fragments

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Base of the app's bottom sheets (option lists, layout pickers, feedback). */
abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment()
