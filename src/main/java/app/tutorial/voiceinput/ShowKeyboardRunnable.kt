/*
 * Posted task for the demo fragment whose mode picks its job: 0 focuses the input field and asks
 * the input method to show the keyboard, and any other value scrolls so the content layout's top
 * reaches the view's top.
 */
package app.tutorial.voiceinput

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputDemoFragment

class ShowKeyboardRunnable(val fragment: VoiceInputDemoFragment, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Does nothing when the binding is null at run time.
                val binding = fragment._binding ?: return
                // requireContext throws when the fragment is not added, so this check guards it.
                if (fragment.isAdded) {
                    (binding.inputField as EditText).requestFocus()
                    val imm =
                        fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.showSoftInput(binding.inputField as EditText, 0)
                }
            }

            else -> {
                val binding = fragment._binding ?: return
                val targetY = (binding.contentLayout as LinearLayout).top
                val scrollView = binding.scrollView as NestedScrollView
                // smoothScrollBy takes deltas, so subtracting the current offsets lands at x 0, y
                // top; for example top 300 with scrollY 120 scrolls by 180.
                scrollView.smoothScrollBy(0 - scrollView.scrollX, targetY - scrollView.scrollY)
            }
        }
    }
}
