/*
 * The default page name is the runtime class's simple name; a subclass may override it.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.fragment.app.Fragment

/** Base of the main screen's tab fragments: each has a page name for tracking. */
abstract class BaseFragment : Fragment() {
    open fun getPageName(): String = javaClass.simpleName
}
