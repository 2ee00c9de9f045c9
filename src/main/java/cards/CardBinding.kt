package cards

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import frames.FrameBinding
import history.HistoryDetailBinding

/** Views of one daily review card (layout review_card). */
class CardBinding(
    val root: FrameLayout,
    val headerIcon: ImageView,
    val dataContent: LinearLayout,
    val cardBody: LinearLayout,
    val dateTitle: TextView,
    val dataOnlyView: View,
    val keyPointsContainer: LinearLayout,
    val promoState: HistoryDetailBinding,
    val recordCountText: TextView,
    val generatingState: FrameBinding,
    val tagsContainer: LinearLayout,
    val dateSubtitle: TextView,
    val summaryCountText: TextView,
)
