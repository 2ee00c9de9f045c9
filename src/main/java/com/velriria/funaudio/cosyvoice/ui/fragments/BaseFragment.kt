package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.fragment.app.Fragment

/** Base of the main screen's pages; the page name is what tracking reports. */
abstract class BaseFragment : Fragment() {
    open fun getPageName(): String = javaClass.simpleName
}
