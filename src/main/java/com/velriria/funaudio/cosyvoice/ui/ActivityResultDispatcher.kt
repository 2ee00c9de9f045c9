/*
 * Turns a one-argument result callback into work posted to MainActivity's UI thread. The type
 * value fixes how the untyped result is cast: Boolean for 0 and 1, SelreTraService.RecordingState
 * for 2, and Long otherwise.
 */
package com.velriria.funaudio.cosyvoice.ui

import app.bridge.core.TaskRunnable
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.selretra.MainThreadTask

class ActivityResultDispatcher(val activity: MainActivity, val type: Int) : (Any?) -> Unit {
    override fun invoke(data: Any?) {
        when(type){
            0->{
                activity.runOnUiThread(CoCreationRunnable(activity, data as Boolean, 0))
            }
            1->{
                activity.runOnUiThread(CoCreationRunnable(activity, data as Boolean, 1))
            }
            2->{
                activity.runOnUiThread(TaskRunnable(12, data as SelreTraService.RecordingState, activity))
            }
            else->{
                // A null or differently typed value makes the cast throw before anything is
                // posted.
                activity.runOnUiThread(MainThreadTask(activity, data as Long, 1))
            }
        }
    }
}
