/*
 * Reports confirmed false on dismissal only if no button press has already set the shared handled
 * flag, so each dialog call completes once.
 */
package app.bridge

import android.content.DialogInterface
import app.bridge.core.CallContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DialogDismissListener(private val handled: Ref.BooleanRef, private val callback: CallContext) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        if (!handled.element) callback.complete(Result.success(JSONObject().put("confirmed", false)))
    }
}
