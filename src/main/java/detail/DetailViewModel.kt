package detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import selretra.data.MeetingDetail

/** The memo detail's state that its tabs observe: the loaded record and whether it is being edited. */
class DetailViewModel : ViewModel() {
    val detail = MutableLiveData<MeetingDetail>()
    val isEditing = MutableLiveData(false)
}
