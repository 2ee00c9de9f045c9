package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Rect
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.ImeCallbackAdapter
import com.velriria.funaudio.cosyvoice.ImeServiceTask
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlinx.coroutines.flow.catch

/**
 * Process-wide fold state, written only by the flow collected in startObserving.
 */
object FoldableScreenUtils {
    private const val TAG = "FoldableScreenUtils"

    var foldable: Boolean = false
        private set
    var foldState: FoldState = FoldState.UNKNOWN
        private set
    var windowRect: Rect? = null
        private set

    var helper: ImeCallbackAdapter? = null

    /**
     * Suspends for as long as it is collected. After an upstream error the catch only logs and the
     * flow completes, which ends observation.
     */
    suspend fun startObserving(service: FunAudioInputMethodService) {
        val tracker = WindowInfoTracker.getOrCreate(service)
        tracker.windowLayoutInfo(service)
            .catch { e ->
                Logger.e(TAG, "windowLayoutInfo flow error cause=" + e.message)
            }
            .collect { layoutInfo ->
                val foldingFeatures = layoutInfo.displayFeatures.filterIsInstance<FoldingFeature>()
                // Only the first folding feature is used; any others are ignored.
                val feature = foldingFeatures.firstOrNull()
                // No feature, or a state other than FLAT or HALF_OPENED, maps to UNKNOWN.
                val newState = when (feature?.state) {
                    FoldingFeature.State.FLAT -> FoldState.FLAT
                    FoldingFeature.State.HALF_OPENED -> FoldState.HALF_OPENED
                    else -> FoldState.UNKNOWN
                }
                val bounds = feature?.bounds?.let { b ->
                    Rect(b.left, b.top, b.right, b.bottom)
                }
                // foldable only goes from false to true. Later layouts without a feature never
                // reset it.
                val isFoldableNow = feature != null
                // 一旦检测到折叠特征即视为可折叠设备
                if (isFoldableNow) foldable = true
                val oldState = foldState
                foldState = newState
                windowRect = bounds
                val featureCount = layoutInfo.displayFeatures.size
                val boundsStr = if (feature != null) bounds.toString() else "null"
                Logger.d(
                    TAG,
                    "layoutInfo: features=" + featureCount +
                        " foldable=" + foldable +
                        " state=" + newState +
                        " hinge=" + boundsStr
                )
                // Task 13 runs only when the state changes, not when only the hinge bounds change,
                // and is skipped while helper is null.
                if (oldState != newState) {
                    Logger.i(
                        TAG,
                        "fold state changed: foldable=" + foldable +
                            " state=" + foldState +
                            " hinge=" + windowRect
                    )
                    val h = helper
                    if (h != null) {
                        val imeService = h.service
                        imeService.runTask(ImeServiceTask(imeService, 13))
                    }
                }
            }
    }

    enum class FoldState {
        UNKNOWN, FLAT, HALF_OPENED
    }
}
