/*
 * Click handler for the search screen: action 0 closes the screen, and any other action clears the
 * query and reruns the search.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.view.View
import android.widget.EditText

class SearchClickListener(private val activity: SearchActivity, private val action: Int) : View.OnClickListener {
    private val etSearch get() = activity.binding.aliases
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                activity.finish()
            }
            else -> {
                (etSearch as EditText).text.clear()
                // After the query is cleared, the running search is cancelled and the generation
                // counter is bumped before runSearch starts again.
                activity.searchJob?.cancel()
                activity.searchGeneration++
                activity.runSearch()
            }
        }
    }
}
