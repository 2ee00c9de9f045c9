package recycler

import androidx.recyclerview.widget.RecyclerView

/** Base of the app's list adapters: a RecyclerView adapter over [RecyclerViewHolder]s. */
abstract class ItemChangeNotifier : RecyclerView.Adapter<RecyclerViewHolder>()
