package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.fragment.app.Fragment

/** Base of the main screen's tab fragments; each page reports under its page name. */
abstract class BaseFragment : Fragment() {
    /** Page name used for page tracking; defaults to the class name. */
    open fun getPageName(): String = javaClass.simpleName
}
