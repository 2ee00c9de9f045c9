package frames

import android.view.View
import android.widget.FrameLayout

/** The review card's generating overlay: the sliding indicator inside its frame. */
class FrameBinding(val indicator: View, val root: FrameLayout)
