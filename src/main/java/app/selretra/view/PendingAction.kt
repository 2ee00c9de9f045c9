package app.selretra.view

import android.text.style.AbsoluteSizeSpan

/** The summary's body text size over the whole rendered text; its own type so a restyle can find and replace it. */
class PendingAction(size: Int) : AbsoluteSizeSpan(size)
