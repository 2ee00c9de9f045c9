package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import app.bridge.core.TitleBarButtonSpec
import app.bridge.core.WebBridge
import org.json.JSONObject

/**
 * Shared click handler: kind selects the action, and owner and target must have the types that
 * kind casts them to or the click throws.
 * (Build copy: kind 2, the web title bar's buttons; the other kinds' screens are not in the build
 * and the full file is in src/pending.)
 */
class MultiActionClickListener2(
    private val kind: Int,
    private val owner: Any,
    private val target: Any
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            2 -> {
                // Report the tapped title bar button to the web page
                val helper = (owner as WebViewActivity).bridgeHelper
                // With no bridge helper the tap is dropped and the page gets no event.
                if (helper != null) {
                    val buttonId = (target as TitleBarButtonSpec).id
                    // The page receives a titleBarButtonTap event whose payload is {"id":
                    // buttonId}.
                    val payload = JSONObject().put("id", buttonId)
                    (helper.webBridge as WebBridge).emitEvent(
                        "titleBarButtonTap",
                        payload
                    )
                }
            }
        }
    }
}
