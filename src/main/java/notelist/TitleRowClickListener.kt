package notelist

import android.view.View
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.MultiTypeListAdapter

/** A title row's click: hands the row's record and position to the adapter's click listener. */
class TitleRowClickListener(private val adapter: MultiTypeListAdapter, private val item: Any?, private val position: Int) : View.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        (adapter.list as (Any?, Any?) -> Any?)(item, position)
    }
}
