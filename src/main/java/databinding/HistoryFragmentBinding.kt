package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.R

/** The About page's views (layout activity_about): title bar, the rows and the filing texts. */
class HistoryFragmentBinding(
    val root: View,
    val titleLayout: TitleBar,
    val versionRow: Row,
    val row2: Row,
    val row3: Row,
    val row4: Row,
    val row5: Row,
    val row6: Row,
    val coCreationRow: Row,
    val row8: Row,
    val debugRow: Row,
    val policyText: TextView,
    val beianText: TextView,
) {
    class TitleBar(val root: View, val backButton: ImageView, val titleText: TextView)

    class Row(val root: View)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): HistoryFragmentBinding {
            val v = inflater.inflate(R.layout.activity_about, null, false)
            val bar = v.findViewById<View>(R.id.about_title_layout)
            fun row(id: Int) = Row(v.findViewById(id))
            return HistoryFragmentBinding(
                v, TitleBar(bar, bar.findViewById(R.id.back_button), bar.findViewById(R.id.title_text)),
                row(R.id.about_version_row), row(R.id.about_row2), row(R.id.about_row3), row(R.id.about_row4),
                row(R.id.about_row5), row(R.id.about_row6), row(R.id.about_co_creation_row), row(R.id.about_row8),
                row(R.id.about_debug_row), v.findViewById(R.id.about_policy_text), v.findViewById(R.id.about_beian_text),
            )
        }
    }
}
