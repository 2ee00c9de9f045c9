package app.common

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.Process
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView

import androidx.core.content.PermissionChecker
import androidx.core.view.ViewCompat

import app.compat.OpPackageResolver
import app.network.support.BubbleFanMenuView
import app.network.support.ControlClickListener2
import app.network.support.SecondaryMtopHelper
import app.sdk.MtopHelper

import com.velriria.funaudio.cosyvoice.tools.Logger

import java.security.MessageDigest

import mtopsdk.common.util.StringUtils
import mtopsdk.common.util.TBSdkLog

/**
 * Holds a typed byte payload, plus static helpers for permissions, speed labels,
 * MD5 digests, version checks and request parameters.
 */
class RateFormatter(@JvmField val kind: Int, @JvmField val bytes: ByteArray?) {

    /**
     * Returns the stored bytes; every kind yields the same array.
     */
    fun toBytes(): ByteArray? {
        // Every kind returns the same array, and the array is not copied, so changes to the
        // returned bytes show up in this instance.
        return when (kind) {
            0 -> bytes
            1 -> bytes
            2 -> bytes
            else -> bytes
        }
    }

    companion object {
        @JvmField
        var currentUtpVid: Long = 0

        @JvmField
        var previousUtpVid: Long = 0
        
        /**
         * Check if a permission is granted and return appropriate status code.
         */
        @JvmStatic
        fun checkAppOpPermission(context: Context, permission: String): Int {
            val myPid = Process.myPid()
            val myUid = Process.myUid()
            val packageName = context.packageName
            
            // The manifest-level check comes first, and a denial there returns before any app-op
            // lookup.
            if (context.checkPermission(permission, myPid, myUid) == PackageManager.PERMISSION_DENIED) {
                return PackageManager.PERMISSION_DENIED
            }
            
            // A permission with no app op behind it counts as granted once the manifest check has
            // passed.
            val opCode = AppOpsManager.permissionToOp(permission) ?: return PackageManager.PERMISSION_GRANTED
            
            // With no package name, the first package listed for this uid is used; with no
            // packages at all, -1 is returned.
            val actualPackage = packageName ?: run {
                val packages = context.packageManager.getPackagesForUid(myUid)
                if (packages == null || packages.isEmpty()) {
                    return -1
                }
                packages[0]
            }
            
            val appOpsMode = if (Process.myUid() == myUid && context.packageName == actualPackage) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val appOpsManager = context.getSystemService(AppOpsManager::class.java)
                    // On Q and later, both the calling uid's mode and the op package's mode must
                    // be MODE_ALLOWED; a missing AppOpsManager counts as MODE_IGNORED.
                    val modeForRuntime = appOpsManager?.checkOpNoThrow(opCode, Binder.getCallingUid(), actualPackage)
                        ?: AppOpsManager.MODE_IGNORED
                    
                    if (modeForRuntime == AppOpsManager.MODE_ALLOWED) {
                        val other = OpPackageResolver.getOpPackageName(context)
                        appOpsManager?.checkOpNoThrow(opCode, myUid, other) ?: AppOpsManager.MODE_IGNORED
                    } else {
                        modeForRuntime
                    }
                } else {
                    // Below Q, the op is noted as a proxy op for the package, not only checked.
                    context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(opCode, actualPackage)
                }
            } else {
                context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(opCode, actualPackage)
            }
            
            // Any mode other than MODE_ALLOWED (ignored, errored, default) maps to
            // PERMISSION_DENIED_APP_OP, not PERMISSION_DENIED.
            return if (appOpsMode == AppOpsManager.MODE_ALLOWED) {
                PackageManager.PERMISSION_GRANTED
            } else {
                PermissionChecker.PERMISSION_DENIED_APP_OP
            }
        }
        
        /**
         * Format a speed float value for display.
         */
        @JvmStatic
        fun formatSpeed(speed: Float): String {
            // Exact float matches for the preset speeds; other values drop trailing zeros and then
            // a trailing dot, so 10.0f gives "10x" and 1.1f gives "1.1x".
            return when {
                speed == 0.75f -> "0.75x"
                speed == 1.0f -> "1.0x"
                speed == 1.25f -> "1.25x"
                speed == 1.5f -> "1.5x"
                speed == 2.0f -> "2.0x"
                speed == 3.0f -> "3.0x"
                else -> "${speed.toString().trimEnd('0').trimEnd('.')}x"
            }
        }

        /**
         * Returns the lowercase hex MD5 of the UTF-8 bytes of [source]; blank input is returned as is,
         * and null is returned when the digest fails.
         */
        @JvmStatic
        fun getMd5(source: String?): String? {
            // Null stays null and a whitespace-only string is returned unchanged, not hashed.
            if (StringUtils.isBlank(source)) {
                return source
            }
            try {
                val digest = MessageDigest.getInstance("MD5")
                digest.update(source!!.toByteArray(charset("utf-8")))
                val digestBytes = digest.digest()
                val builder = StringBuilder()
                for (b in digestBytes) {
                    // Masking with 0xff turns the signed byte into 0..255, and the padding keeps
                    // two digits per byte, so 0x0a gives "0a" and the result is always 32
                    // characters.
                    val hex = StringBuilder(Integer.toHexString(b.toInt() and 0xff))
                    while (hex.length < 2) {
                        hex.insert(0, "0")
                    }
                    builder.append(hex)
                }
                return builder.toString()
            } catch (e: Exception) {
                TBSdkLog.e("mtopsdk.SecurityUtils", "[getMd5] compute md5 value failed for source str=$source", e)
                return null
            }
        }
        
        /**
         * Splits a dotted version into its numeric segments; a segment that is not a number
         * is logged and counted as 0.
         */
        @JvmStatic
        fun parseVersionSegments(version: String): ArrayList<Int> {
            val segments = ArrayList<Int>()
            // An empty string yields one empty segment, which becomes 0; "2.4.1-beta" parses as 2,
            // 4, 0.
            val segmentStrings = version.split(".")
            
            for (segment in segmentStrings) {
                val parsed = segment.toIntOrNull()
                if (parsed == null) {
                    Logger.w("VersionComparator", "Invalid version segment: '$segment' in '$version'; treating as 0")
                }
                segments.add(parsed ?: 0)
            }
            return segments
        }
        
        /**
         * Check if the target version is newer than the base version (2.4.1).
         * Performs numeric segment-by-segment comparison.
         */
        @JvmStatic
        fun isNewerThanBaseVersion(targetVersion: String): Boolean {
            val baseVersion = "2.4.1"
            val baseSegments = parseVersionSegments(baseVersion)
            val targetSegments = parseVersionSegments(targetVersion)
            
            val maxLength = baseSegments.size.coerceAtLeast(targetSegments.size)
            
            for (i in 0 until maxLength) {
                val s1 = if (i < baseSegments.size) baseSegments[i] else 0
                val s2 = if (i < targetSegments.size) targetSegments[i] else 0
                
                if (s1 != s2) {
                    return s1 < s2
                }
            }
            
            // Equal versions are not newer.
            return false
        }
        
        /**
         * Append utpvid parameters to a request parameter map.
         */
        @JvmStatic
        fun appendUtpVid(requestParams: MutableMap<String, String>?): MutableMap<String, String>? {
            // A null map returns before the lock, so the stored ids are not shifted.
            requestParams ?: return null
            
            // The lock keeps the reads and the shift together. With current 5 and previous 3, the
            // map gets utpvid=5 and utpvid-b=3, and previous becomes 5.
            synchronized(RateFormatter::class.java) {
                requestParams["utpvid"] = currentUtpVid.toString()
                requestParams["utpvid-b"] = previousUtpVid.toString()
                previousUtpVid = currentUtpVid
            }
            
            return requestParams
        }
        
        /**
         * Sums the elevation of all parent views and, when it differs from the stored value,
         * stores it and lets the config update itself.
         */
        @JvmStatic
        fun updateViewOffset(container: View, config: ControlClickListener2) {
            val adapter = config.state.overlayProvider
            if (adapter != null && adapter.enabled) {
                var offset = 0f
                var currentParent = container.parent
                
                // The walk stops at the first parent that is not a View, such as the root's view
                // parent.
                while (currentParent is View) {
                    offset += ViewCompat.getElevation(currentParent)
                    currentParent = currentParent.parent
                }
                
                val thresholdConfig = config.state
                // Elevation is stored and updateElevation is called only when the sum changes.
                if (thresholdConfig.parentElevation != offset) {
                    thresholdConfig.parentElevation = offset
                    config.updateElevation()
                }
            }
        }
        
        /**
         * Walks up the view's parents when a connection exists and no hint is set;
         * nothing is done with the parents found.
         */
        @JvmStatic
        fun walkParents(info: EditorInfo, inputConnection: InputConnection?, hintText: TextView) {
            if (inputConnection == null || info.hintText != null) {
                return
            }
            
            var parentRef = hintText.parent
            while (parentRef is View) {
                parentRef = parentRef.parent
            }
        }
        
        /**
         * Creates the helper for the given type: 1 selects the secondary one, anything else the default.
         */
        @JvmStatic
        fun createCodec(method: Int): MtopHelper {
            // Any value other than 1, including 0, yields BubbleFanMenuView.
            return when (method) {
                0 -> BubbleFanMenuView()
                1 -> SecondaryMtopHelper()
                else -> BubbleFanMenuView()
            }
        }
    }
}
