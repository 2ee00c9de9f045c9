/*
 * Completes a pending bridge call when a dialog button is pressed: action 0 reports confirmed true
 * and any other action reports false. Both first set the shared handled flag so the dismiss
 * listener stays silent.
 */
package app.bridge

import android.content.DialogInterface
import app.bridge.core.CallContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DialogClickListener(private val handled: Ref.BooleanRef, private val res: CallContext, private val action: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            0 -> {
        handled.element = true
        res.complete(Result.success(JSONObject().put("confirmed", true)))
    }
            else -> {
        handled.element = true
        res.complete(Result.success(JSONObject().put("confirmed", false)))
    }
        }
    }
}
