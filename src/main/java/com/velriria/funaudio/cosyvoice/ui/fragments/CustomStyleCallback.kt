/*
 * Handles the result of loading custom dictation styles into a HotWordsFragment. On code 0 it
 * parses the data and stores it as the shared DictationStyleManager.styles. It then shows the list
 * in the custom style adapter and refreshes both adapters if reconciling the selection changed it.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.DictationStyleManager
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger

class CustomStyleCallback(val fragment: HotWordsFragment) : VoiceInputManager.DictationStyleCallback {

    override fun onResult(resultCode: Int, data: String?) {
        // This flag is cleared before the binding check, so the loaded flag is reset even when the
        // fragment's view is gone.
        fragment.customStylesLoaded = false
        if (fragment.binding == null) {
            return
        }
        if (resultCode == 0) {
            val list = DictationStyleManager.parseStyles(data)
            DictationStyleManager.styles = list
            fragment.customStyleAdapter?.submitList(list)
            fragment.clearCustomStyles()
            // requireContext throws if the fragment is no longer attached.
            val context = fragment.requireContext()
            if (DictationStyleManager.reconcileSelection(context, list)) {
                fragment.styleAdapter?.refreshSelection()
                fragment.customStyleAdapter?.refreshIfChanged()
            }
            Logger.d("HotWordsFragment", "loadCustomStyles: ${list.size} styles")
        } else if (resultCode == -10) {
            // This code shows an empty list but leaves DictationStyleManager.styles as it was.
            fragment.customStyleAdapter?.submitList(emptyList())
            fragment.clearCustomStyles()
        } else {
            Logger.e("HotWordsFragment", "loadCustomStyles failed rc=$resultCode")
            fragment.clearCustomStyles()
        }
    }
}
