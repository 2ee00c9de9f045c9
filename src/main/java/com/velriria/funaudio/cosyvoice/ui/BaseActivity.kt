/*
 * Base class for the app's activities. It wraps each context with the chosen locale, locks opaque
 * windows to portrait, applies an edge-to-edge mode and clears highlight caches on configuration
 * changes. onResume and onPause send page_view and page_close events built from getPageName() and
 * getExtraParams(). The timestamp taken in onResume gives the close event its duration.
 * Permission-request activities send neither event, and subclasses change behaviour only through
 * the open hooks for mode, permission check, page name and extra params.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.PermissionRequestActivity
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.ui.EdgeToEdge.Mode
import compat.CompatActivity
import highlight.HighlightText

abstract class BaseActivity : CompatActivity() {

    /**
     * Set on every resume and subtracted in onPause to get the visible time in milliseconds; it
     * stays 0 until the first resume.
     */
    var resumeTimeMillis: Long = 0L

    open fun getEdgeToEdgeMode(): Mode =
        Mode.COMPAT_PADDING

    /**
     * True only for PermissionRequestActivity and its subclasses unless overridden; pages that
     * return true send no page events.
     */
    open fun isPermissionRequest(): Boolean =
        this is PermissionRequestActivity

    /**
     * Every activity's context is wrapped with the chosen locale before anything reads resources.
     */
    public final override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.applyLocale(newBase))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Translucent windows keep the orientation they were given, because only opaque ones are
        // locked to portrait here.
        val isTranslucent = TypedValue().let {
            // A theme that does not define windowIsTranslucent makes resolveAttribute return false
            // and counts as opaque; a defined value counts only when it is non-zero.
            theme.resolveAttribute(android.R.attr.windowIsTranslucent, it, true) && it.data != 0
        }
        if (!isTranslucent) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val translucent = TypedValue().let {
            theme.resolveAttribute(android.R.attr.windowIsTranslucent, it, true) && it.data != 0
        }
        // Translucent activities always get LEGACY edge-to-edge handling, whatever a subclass
        // returns from getEdgeToEdgeMode().
        val mode = if (translucent) Mode.LEGACY else getEdgeToEdgeMode()
        EdgeToEdgeHelper.apply(this, mode)
    }

    /**
     * final, so no subclass can skip the cache clear by overriding this.
     */
    final override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Highlight caches are tied to resources, so they are cleared when the configuration
        // changes.
        HighlightText.clearCache(resources)
    }

    public override fun onResume() {
        super.onResume()
        // The resume time is recorded before the permission check, so onPause measures duration
        // from the latest resume.
        resumeTimeMillis = System.currentTimeMillis()
        if (isPermissionRequest()) return
        val params = mutableMapOf(
            "page_name" to getPageName()
        )
        // Extra params are added after page_name and can overwrite it.
        params.putAll(getExtraParams())
        Stat.track("page_view", 100, params)
    }

    public override fun onPause() {
        super.onPause()
        if (isPermissionRequest()) return
        // Wall-clock time is used, so a clock change between resume and pause can skew the
        // duration.
        val duration = System.currentTimeMillis() - resumeTimeMillis
        val params = mutableMapOf(
            "page_name" to getPageName(),
            "duration_ms" to duration.toString()
        )
        // Extra params are merged last here too, so a subclass that returned a duration_ms key
        // would replace the measured value.
        params.putAll(getExtraParams())
        Stat.track("page_close", 101, params)
    }

    // Class name without the "Activity" suffix, converted to snake_case.
    open fun getPageName(): String {
        // javaClass is the runtime subclass, so a subclass that does not override this still gets
        // its own name: MainActivity becomes Main, then main.
        val raw = javaClass.simpleName
        // A trailing "Activity" is dropped only when it is the suffix; a class named just
        // "Activity" yields an empty page name.
        val simple = if (raw.endsWith("Activity")) raw.substring(0, raw.length - "Activity".length)
        else raw
        // The first pass splits lower-to-upper boundaries and the second splits acronym runs, so
        // "QASearch" becomes "qa_search" and "CoCreation" becomes "co_creation".
        return simple
            .replace(Regex("([a-z])([A-Z])")) { "${it.groupValues[1]}_${it.groupValues[2]}" }
            .replace(Regex("([A-Z]+)([A-Z][a-z])")) { "${it.groupValues[1]}_${it.groupValues[2]}" }
            .lowercase()
    }

    /**
     * Adds nothing by default; whatever a subclass returns is sent with both page_view and
     * page_close.
     */
    open fun getExtraParams(): Map<String, String> = emptyMap()
}
