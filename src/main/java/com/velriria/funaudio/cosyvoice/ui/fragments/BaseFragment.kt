package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.fragment.app.Fragment

/** Base of the main screen's tab pages: a Fragment with a page name. */
abstract class BaseFragment : Fragment() {
    /** The page's name, e.g. for page tracking. */
    open fun pageName(): String = javaClass.simpleName
}
