package com.velriria.funaudio.cosyvoice.ui


/**
 * Routes a result to the UI thread; type picks the handler and the expected data type.
 */
class ActivityResultDispatcher(val activity: MainActivity, val type: Int) : (Boolean) -> Unit {
    override fun invoke(data: Boolean) {
        when(type){
            0->{
                activity.runOnUiThread(CoCreationRunnable(activity, data, 0))
            }
            1->{
                activity.runOnUiThread(CoCreationRunnable(activity, data, 1))
            }
        }
    }
}
