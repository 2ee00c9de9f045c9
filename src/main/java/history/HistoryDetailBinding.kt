package history

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/** The review card's promo state: image, title, subtitle and the generate button. */
class HistoryDetailBinding(
    val root: ConstraintLayout,
    val actionButton: LinearLayout,
    val image: ImageView,
    val subtitle: TextView,
    val title: TextView,
)
