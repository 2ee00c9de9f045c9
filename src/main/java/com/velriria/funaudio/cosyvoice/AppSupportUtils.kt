/*
 * Static helpers called from Kotlin and Java: shared flags for the voice tutorial, activity
 * lookups over FunTypeApp's state, a login-cancel notice over LoginCoordinator's LiveData, and the
 * login agreement text. buildProtocolModelWithHeader delegates to buildProtocolModel, and
 * applyProtocolLinks renders the resulting model into a TextView.
 */
package com.velriria.funaudio.cosyvoice

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import app.result.ResultListener
import com.ali.user.mobile.register.ProtocolModel

/** App-wide helpers: the foreground activity, login notices and the login pages' agreement text. */
object AppSupportUtils {

    /** The voice tutorial while it is open: the keyboard re-enables its Continue button through it. */
    @JvmField
    var reporter: ResultListener? = null

    /** The network metrics of a latency sample that has no measurement, [status] saying why. */
    @JvmStatic
    fun buildErrorResult(status: String) = NetworkMetrics(mapOf("network_status" to status))

    /** Whether the voice tutorial is in the foreground. */
    @JvmField
    var running = false

    /** The function panel's size scale: its rows are smaller on the landscape keyboard's lower height. */
    @JvmStatic
    fun isLandscapeScale(context: Context): Float =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 0.8f else 1f

    /** The activity resumed last, while it is alive. */
    @JvmStatic
    fun currentActivity(): Activity? = FunTypeApp.topActivityRef?.get()

    /** Whether the tracker recorded this activity as one closed for an active login flow. */
    @JvmStatic
    fun isTracked(activity: Activity): Boolean = FunTypeApp.backgroundListeners.contains(activity)

    /** Tells the account observers that the login ended without a change. */
    @JvmStatic
    fun notifyLoginCancelled() {
        // Posting the unchanged current state wakes observers that wait for a change. postValue
        // can be called from any thread and delivers on the main thread.
        LoginCoordinator.accountChangeLiveData.postValue(AccountManager.getState())
    }

    /**
     * A null title becomes empty. An agreement is added only when its name is non-empty, and a
     * null link is stored as empty.
     */
    @JvmStatic
    fun buildProtocolModel(context: Context, title: String?, protocolName: String?, protocolUrl: String?): ProtocolModel =
        ProtocolModel().apply {
            protocolTitle = title ?: ""
            if (!protocolName.isNullOrEmpty()) protocolItems[protocolName] = protocolUrl ?: ""
            protocolItemColor = R.color.login_protocol_link
        }

    /**
     * With the header flag the title is the login_protocol_header string; without it the title is
     * empty.
     */
    @JvmStatic
    fun buildProtocolModelWithHeader(context: Context, protocolName: String?, protocolUrl: String?, withHeader: Boolean): ProtocolModel =
        buildProtocolModel(context, if (withHeader) context.getString(R.string.login_protocol_header) else "", protocolName, protocolUrl)

    /** Writes the title and one clickable link for each agreement into the view. */
    @JvmStatic
    fun applyProtocolLinks(model: ProtocolModel, context: Context, view: TextView?, pageName: String?, pageSpm: String?) {
        if (view == null) return
        val text = SpannableStringBuilder(model.protocolTitle ?: "")
        for (name in model.protocolItems.keys) {
            val start = text.length
            text.append(name)
            // Each name is appended after the title and spanned over exactly its characters.
            // Example: the title "Read " (5 characters) followed by "Terms" and "Privacy" gives
            // spans 5..10 and 10..17. EXCLUSIVE_EXCLUSIVE stops text typed next to a link from
            // joining it.
            text.setSpan(AgreementClickableSpan(model, context, pageName ?: "", pageSpm ?: "", 0), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        view.text = text
        // LinkMovementMethod is what makes the spans respond to taps. Without it the links would
        // show but not click.
        view.movementMethod = LinkMovementMethod.getInstance()
    }
}
