/*
 * Activity that asks for permissions for a global voice session and then starts the recording
 * foreground service for that session. It reads the session id from the intent, binds its views by
 * hand, and finishes at once when the accessibility service no longer treats that id as current.
 * The started flag records whether the service was started. It survives recreation through the
 * saved state, and onDestroy cancels a still-starting session only while started is false.
 */
package com.velriria.funaudio.cosyvoice.globalvoice

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import titlebar.IncludedLayoutBinding
import starter.RecordingServiceStarter
import androidx.viewbinding.ViewBindings

class GlobalVoiceRecordingStartActivity : BaseActivity() {
    companion object {
        const val DEFAULT_REQUEST = 0
    }

    override fun getPageName() = "global_voice_recording_start"

    lateinit var binding: com.ut.mini.exposure.c_2
    var sessionId: Long = 0
    var started: Boolean = false
    var permissionRequested: Boolean = false
    val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), PermissionResultCallback(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var foregroundStarted: Boolean = false
        sessionId = intent.getLongExtra("global_voice_session_id", 0L)
        // A saved started flag means the service was already started before recreation, so
        // onDestroy must not cancel the session.
        if (savedInstanceState?.getBoolean("started") == true) {
            foregroundStarted = true
        }
        started = foregroundStarted
        val inflate = layoutInflater.inflate(R.layout.activity_global_voice_recording_start, null, false)
        // Id reported when a required child view is missing
        var missingId = R.id.tvButton
        val tvButton = ViewBindings.findChildViewById<TextView>(inflate, R.id.tvButton)
        if (tvButton != null) {
            missingId = R.id.header
            val header: View? = ViewBindings.findChildViewById<View>(inflate, R.id.header)
            if (header != null) {
                // The header is bound through IncludedLayoutBinding, which supplies the title and
                // back button used below.
                val includedBoxBinding = IncludedLayoutBinding.bind(header)
                val tvDescription = ViewBindings.findChildViewById<TextView>(inflate, R.id.tvDescription)
                if (tvDescription != null) {
                    val root = inflate as LinearLayout
                    val holder = com.ut.mini.exposure.c_2(0)
                    holder.a = tvButton
                    holder.b = includedBoxBinding
                    holder.c = tvDescription
                    binding = holder
                    setContentView(root)
                    (binding.b as IncludedLayoutBinding).titleView.setText(R.string.permission_record_title)
                    (binding.b as IncludedLayoutBinding).backButton.setOnClickListener(PermissionRequestClickListener(this, 0))
                    (binding.a as TextView).setOnClickListener(PermissionRequestClickListener(this, 1))
                    val service = GlobalVoiceAccessibilityService.instance
                    // The activity stays open only while this session id is still current in the
                    // accessibility service; in every other case it finishes.
                    if (service?.isCurrentSession(sessionId) == true) {
                        return
                    }
                    finish()
                    return
                }
                missingId = R.id.tvDescription
            }
        }
        throw NullPointerException("Missing required view with ID: ".plus(inflate.resources.getResourceName(missingId)))
    }

    /**
     * Checks the session again before starting the service, since the session may have ended while
     * permissions were being requested. A successful start sets started before finishing, which
     * keeps onDestroy from cancelling. A failed start leaves the activity open and shows the
     * denied message.
     */
    fun checkSession() {
        val service = GlobalVoiceAccessibilityService.instance
        if (service?.isCurrentSession(sessionId) != true) {
            finish()
            return
        }
        started = RecordingServiceStarter.start(this, sessionId)
        if (started) {
            finish()
            return
        }
        (binding.c as TextView).text = getString(R.string.global_voice_foreground_denied)
    }

    override fun onResume() {
        super.onResume()
        // Runs only after a permission request was made and RECORD_AUDIO is now granted; clearing
        // permissionRequested makes the texts switch just once.
        if (permissionRequested && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            permissionRequested = false
            (binding.a as TextView).text = getString(R.string.global_voice_preparing)
            (binding.c as TextView).setText(R.string.global_voice_record_ready)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Persisting started lets a recreated activity know that the service already owns the
        // session.
        outState.putBoolean("started", started)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Leaving without starting cancels the session, except during a configuration change, when
        // the activity is recreated. Only a session with this id that is still STARTING is
        // cancelled.
        if (!started && !isChangingConfigurations) {
            val service = GlobalVoiceAccessibilityService.instance
            if (service != null && sessionId == service.sessionId &&
                service.state == GlobalVoiceAccessibilityService.State.STARTING) {
                service.cancelSession("foreground_start_cancelled")
            }
        }
        super.onDestroy()
    }
}
