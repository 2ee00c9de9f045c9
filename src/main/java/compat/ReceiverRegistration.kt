package compat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/** Registers a runtime receiver with the not-exported flag that API 33 and later require. */
object ReceiverRegistration {
    @JvmStatic
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) =
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
}
