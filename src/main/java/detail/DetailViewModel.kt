package detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import selretra.data.MeetingDetail

/**
 * The memo detail's state that its tabs observe: the loaded record, whether its todos are loaded
 * and whether it is being edited.
 */
class DetailViewModel : ViewModel() {
    val detail = MutableLiveData<MeetingDetail>()
    val todoState = MutableLiveData<Boolean>()
    val isEditing = MutableLiveData(false)
}
