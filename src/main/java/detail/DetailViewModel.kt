package detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraOriginalFragment
import selretra.data.MeetingDetail

/**
 * The memo detail's state that its tabs observe: the loaded record, whether its todos are loaded
 * whether it is being edited and how its translation shows.
 */
class DetailViewModel : ViewModel() {
    val detail = MutableLiveData<MeetingDetail>()
    val todoState = MutableLiveData<Boolean>()
    val isEditing = MutableLiveData(false)
    val translationMode = MutableLiveData(SelreTraOriginalFragment.TranslationMode.OFF)
}
