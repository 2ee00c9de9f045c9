/*
 * Adapts two-argument callbacks to one of several actions picked by kind, casting target and both
 * arguments to the types that kind expects. Kinds 1 and 2 map adapter positions to list indices
 * and move one element. Kinds 4 and 5 search a character sequence from a start index and return a
 * (start, length) pair or null. The other kinds open a route, pass on a file error, or check the
 * scroll position to show the keyboard.
 */
package app.bridge.core

import androidx.core.widget.NestedScrollView
import callbacks.BiCallback
import com.velriria.funaudio.cosyvoice.ui.activities.KeyboardLayoutAndSelectionActivity
import com.velriria.funaudio.cosyvoice.ui.activities.T9SidebarSymbolsActivity
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputDemoFragment
import app.tutorial.voiceinput.ShowKeyboardRunnable
import java.io.File
import java.io.IOException

/**
 * 命名分发 BiCallback（invoke）。
 */
class ScrollChangeListener(val kind: Int, val target: Any) : BiCallback {

    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        0 -> NativeRouteTable.openRoute((target as WebContainerView).context, p1 as String, p2 as Map<*, *>)
        1 -> {
            val oldPosition = p1 as Int
            val newPosition = p2 as Int
            val activity = target as KeyboardLayoutAndSelectionActivity
            val oldIndex = activity.toKeyboardIndex(oldPosition)
            val newIndex = activity.toKeyboardIndex(newPosition)
            // If either position maps to no keyboard index, the list is left unchanged. Example:
            // moving [A, B, C] from 0 to 2 removes A to give [B, C], then inserts it at 2 to give
            // [B, C, A].
            if (oldIndex != null && newIndex != null) {
                activity.keyboards.add(newIndex, activity.keyboards.removeAt(oldIndex))
            }
            Unit
        }
        2 -> {
            val oldPosition = p1 as Int
            val newPosition = p2 as Int
            val activity = target as T9SidebarSymbolsActivity
            val from = activity.toSymbolPosition(oldPosition)
            val to = activity.toSymbolPosition(newPosition)
            if (from != null && to != null) {
                var symbols = activity.symbols
                // If a position is out of range or both are equal, the old list is kept and still
                // assigned back. A real move works on a mutable copy.
                if (from in symbols.indices && to in symbols.indices && from != to) {
                    val list = symbols.toMutableList()
                    list.add(to, list.removeAt(from))
                    symbols = list
                }
                activity.symbols = symbols
            }
            Unit
        }
        3 -> {
            (target as NativeRouteAction).handleError(p1 as File, p2 as IOException)
            Unit
        }
        4 -> {
            val startIndex = p2 as Int
            val seq = p1 as CharSequence
            // When several keywords match at the same index, the one earlier in the list wins:
            // with [+=, +] in a+=b the result is (1, 2).
            val keyword = seq.findAnyOf(target as List<String>, startIndex, ignoreCase = false)
            if (keyword == null) null else Pair(keyword.first, keyword.second.length)
        }
        5 -> {
            val startIndex = p2 as Int
            with(target as CharArray) {
                val index = (p1 as CharSequence).indexOfAny(chars = this, startIndex = startIndex, ignoreCase = false)
                if (index >= 0) Pair(index, 1) else null
            }
        }
        else -> {
            val scrollY = p1 as Int
            val fragment = target as VoiceInputDemoFragment
            val binding = fragment._binding
            if (binding != null) {
                val height = (binding.scrollView as NestedScrollView).rootView.height
                // Example: a root height of 2000 gives a threshold of 300, so scrollY 301 posts
                // the task. A zero height never posts it.
                if (height > 0 && scrollY > height * 0.15) {
                    (fragment._binding!!.scrollView as NestedScrollView).post(ShowKeyboardRunnable(fragment, 1))
                }
            }
            Unit
        }
    }
}
