/*
 * Handles a scheme link by logging how the app was woken and recording any invite code from the ic
 * parameter in InviteRedeemer. It then brings up MainActivity and finishes. The invite is passed
 * through InviteRedeemer's fields, not through the intent started here.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.equity.InviteRedeemer
import com.velriria.funaudio.cosyvoice.equity.PendingInvite
import com.velriria.funaudio.cosyvoice.tools.Logger

class SchemeWakeupActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with whatever LocaleManager.applyLocale returns, before any
        // resources are read.
        super.attachBaseContext(LocaleManager.applyLocale(newBase))
    }

    fun handleWakeupIntent() {
        val intent = getIntent()
        val uri: Uri? = intent?.data

        // Missing or empty query values become null, so the log prints "-" for them. A URI with no
        // data leaves all three null.
        val source = if (InviteRedeemer.isAppRunning) "open-url" else "cold-start"
        val ic = uri?.getQueryParameter("ic")?.takeIf { it.isNotEmpty() }
        val ch = uri?.getQueryParameter("ch")?.takeIf { it.isNotEmpty() }
        val biz = uri?.getQueryParameter("biz")?.takeIf { it.isNotEmpty() }

        Logger.i(
            "ProtocolWakeup",
            "app woken via scheme=cosyvoice source=" + source + " action=wakeup ic=" + (ic
                ?: "-") + " ch=" + (ch ?: "-") + " biz=" + (biz ?: "-")
        )

        // 记录待处理的邀请码，交给 InviteRedeemer
        if (ic == null || ic.isEmpty()) {
            return
        }
        // A code made only of spaces passes the takeIf check but trims to empty and is ignored. "
        // AB12 " is stored as "AB12" and logged as icLen=4, while ch and biz are stored untrimmed.
        val trimmed = ic.trim()
        if (trimmed.isEmpty()) {
            Logger.i("InviteRedeemer", "onScheme: empty ic, ignore")
            return
        }
        // Only the code's length is logged, never the code itself.
        InviteRedeemer.codeFetched = true
        InviteRedeemer.pendingFetch = PendingInvite("scheme", trimmed, ch, biz)
        Logger.i("InviteRedeemer", "onScheme: pending set source=scheme icLen=${trimmed.length}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any exception from handling the link is logged and swallowed, so MainActivity still
        // starts.
        try {
            handleWakeupIntent()
        } catch (e: java.lang.Exception) {
            Logger.i("ProtocolWakeup", "handleWakeupIntent failed cause=" + e.message)
        }

        val mainIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, delivering the intent to
        // onNewIntent, and removes activities above it. finish() keeps this activity out of the
        // back stack.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(mainIntent)
        finish()
    }
}
