/*
 * Places a given number of views along a circular arc around a center point and picks which of the
 * preset arc directions fits them best inside a bounding rectangle. computeAngleStep sets the
 * angular spacing from computeViewAngle, capped so the fan spans at most 180 degrees.
 * findBestCandidate then places the views for each preset angle, measures each view's rotated
 * bounding box with getRotatedWidth and getRotatedHeight, and ranks the presets. normalizeAngle
 * folds any angle into (-90, 90] and supplies the base angle that per-view offsets are added to.
 */
package app.screen.geometry

import androidx.core.math.MathUtils
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object RotationGeometry {
    /**
     * Preset arc center angles in degrees. findBestCandidate tries them in this order and uses the
     * array index as its last tie-breaker.
     */
    val ROTATION_ANGLES = floatArrayOf(
        -45f,
        -22.5f,
        0f,
        22.5f,
        45f,
        135f,
        157.5f,
        180f,
        202.5f,
        225f
    )

    /**
     * The lower limit is min + span. The upper limit is max - start - span, raised to the lower
     * limit when it would fall below it. For example, min=0, span=10, max=50, start=45 gives an
     * upper limit of max(10, -5) = 10, so every value returns 10.
     */
    public fun clampOffset(value: Int, min: Int, max: Int, start: Int, span: Int): Int {
        val lower = min + span
        return MathUtils.clamp(value, lower, Math.max(lower, max - start - span))
    }

    /**
     * Codes 0 to 3 map to fixed labels, and any other code gives "unknown".
     */
    fun getOrientationName(orientation: Int): String {
        return when (orientation) {
            0 -> "portrait"
            1 -> "landscape"
            2 -> "foldable_portrait"
            3 -> "foldable_landscape"
            else -> "unknown"
        }
    }

    /**
     * Computes the horizontal extent of a size1 by size2 box rotated by degrees as size1·|sin| +
     * size2·|cos|. Subtracting 1e-6 before ceil stops floating-point noise from pushing an exact
     * integer up by one: at 0 degrees with size2=100 the result is 100, not 101.
     */
    fun getRotatedWidth(size1: Int, degrees: Float, size2: Int): Int {
        val radians = Math.toRadians(degrees.toDouble())
        return ceil(abs(size1 * abs(sin(radians))) + abs(size2 * abs(cos(radians))) - 1.0E-6).toInt()
    }

    /**
     * Counterpart of getRotatedWidth with sin and cos swapped. At 90 degrees with size1=40 and
     * size2=100 it gives 100.
     */
    fun getRotatedHeight(size1: Int, degrees: Float, size2: Int): Int {
        val radians = Math.toRadians(degrees.toDouble())
        return ceil(abs(size1 * abs(cos(radians))) + abs(size2 * abs(sin(radians))) - 1.0E-6).toInt()
    }

    /**
     * First wraps into (-180, 180], then shifts by 180 into (-90, 90], so opposite directions
     * share a value. For example, 200 becomes -160 and then 20, and -135 becomes 45. An input of
     * exactly 90 stays 90.
     */
    fun normalizeAngle(value: Float): Float {
        var normalizedAngle = value % 360.0f
        if (normalizedAngle > 180.0f) {
            normalizedAngle -= 360.0f
        }

        if (normalizedAngle <= -180.0f) {
            normalizedAngle += 360.0f
        }

        if (normalizedAngle > 90.0f) {
            normalizedAngle -= 180.0f
        }

        if (normalizedAngle <= -90.0f) {
            normalizedAngle += 180.0f
        }

        return normalizedAngle
    }

    /**
     * Rotates the vector (x, y) by -degrees, then weights the absolute components by width and
     * height. For x=1, y=0 at 0 degrees the result is width.
     */
    fun rotatedBoundsSpan(
        x: Double,
        y: Double,
        degrees: Float,
        width: Int,
        height: Int
    ): Double {
        val radians = Math.toRadians(degrees.toDouble())
        val cosValue = cos(radians)
        val sinValue = sin(radians)
        val rotatedX = abs(x * cosValue + y * sinValue)
        val rotatedY = abs(-x * sinValue + y * cosValue)
        return rotatedX * width + rotatedY * height
    }

    /**
     * Returns a full angle, 2·atan(tangent) in degrees, and falls back to 60 when the width, the
     * height or the clearance is not positive. Note that halfWidth and halfHeight hold the inputs
     * unhalved, so clearance is edgeClearance minus the full width.
     */
    fun computeViewAngle(
        width: Int,
        height: Int,
        layoutWidth: Int,
        edgeClearance: Int
    ): Float {
        val halfWidth = width.toDouble()
        val halfHeight = height.toDouble()
        val clearance = (edgeClearance - halfWidth).toDouble()
        // A negative layoutWidth is treated as 0, which selects the simpler tangent formula below.
        val anchorDistance = layoutWidth.takeIf { it >= 0 }?.toDouble() ?: 0.0
        if (halfWidth <= 0.0 || halfHeight <= 0.0 || clearance <= 0.0) {
            return 60.0f
        }
        val tangent = if (anchorDistance <= 0.0) {
            // For example, width 10, height 20 and edgeClearance 30 give clearance 20 and tangent
            // 1, so the result is 90 degrees.
            halfHeight / clearance
        } else {
            // The tangent is the smaller root of d·t² − 2·c·t + (2h + d) = 0, with d the anchor
            // distance, c the clearance and h the height. When the discriminant is not positive
            // there is no real root, so the method returns 60.
            val discriminant =
                clearance * clearance - (2.0 * halfHeight + anchorDistance) * anchorDistance
            if (discriminant <= 0.0) {
                return 60.0f
            }
            (clearance - sqrt(discriminant)) / anchorDistance
        }
        return Math.toDegrees(2.0 * atan(tangent)).toFloat()
    }

    /**
     * Reads the first count entries of both arrays, so each array must be at least that long. Each
     * point's direction from the center is taken relative to refAngle, wrapped into (-180, 180],
     * and added to the normalized refAngle. For example, refAngle 200 and a point at 210 degrees
     * give 20 + 10 = 30.
     */
    fun computeRelativeAngles(
        xPositions: IntArray,
        yPositions: IntArray,
        count: Int,
        centerX: Int,
        centerY: Int,
        refAngle: Float
    ): FloatArray {
        val normalizedBase = normalizeAngle(refAngle)
        return FloatArray(count) { index ->
            val dx = xPositions[index] - centerX
            val dy = yPositions[index] - centerY
            // A point within one unit of the center has no usable direction, so it gets the base
            // angle unchanged.
            if (hypot(dx.toDouble(), dy.toDouble()) < 1.0) {
                normalizedBase
            } else {
                val angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
                var delta = ((angle - refAngle) % 360.0f)
                if (delta > 180.0f) delta -= 360.0f
                if (delta <= -180.0f) delta += 360.0f
                normalizedBase + delta
            }
        }
    }

    /**
     * For each preset center angle, places count views on a circle of the given radius and scores
     * how many fit inside the bounds. It returns the best-ranked RotationCandidate.
     */
    fun findBestCandidate(
        count: Int,
        step: Float,
        centerX: Int,
        centerY: Int,
        radius: Int,
        leftBound: Int,
        topBound: Int,
        rightBound: Int,
        bottomBound: Int,
        viewWidth: Int,
        viewHeight: Int
    ): RotationCandidate {
        val angles = ROTATION_ANGLES.copyOf(10)
        var bestCandidate: RotationCandidate? = null
        for ((index, centerAngle) in angles.withIndex()) {
            val xPositions = IntArray(count)
            val yPositions = IntArray(count)
            var validCount = 0
            var worstBoundsPadding = Int.MAX_VALUE

            for (i in 0 until count) {
                val spread = (count - 1) * step
                val targetViewAngle =
                    if (cos(Math.toRadians(centerAngle.toDouble())) < 0.0) {
                        spread / 2f + centerAngle - i * step
                    } else {
                        centerAngle - spread / 2f + i * step
                    }
                val radians = Math.toRadians(targetViewAngle.toDouble())
                val x = cos(radians) * radius + centerX
                val y = sin(radians) * radius + centerY
                val roundedX = x.roundToInt()
                val roundedY = y.roundToInt()
                xPositions[i] = roundedX
                yPositions[i] = roundedY

                // angle of the view relative to the arc's center angle, on top of the normalized center angle
                val normalizedBase = normalizeAngle(centerAngle)
                var delta = (targetViewAngle - centerAngle) % 360.0f
                if (delta > 180.0f) delta -= 360.0f
                if (delta <= -180.0f) delta += 360.0f
                val viewAngle = delta + normalizedBase

                val horizontalSpan = getRotatedHeight(viewWidth, viewAngle, viewHeight)
                val verticalSpan = getRotatedWidth(viewWidth, viewAngle, viewHeight)
                // Smallest gap between the view's span and the four bounds at this position. A
                // negative value means the view crosses at least one bound.
                val candidate = minOf(
                    roundedX - horizontalSpan - leftBound,
                    rightBound - horizontalSpan - roundedX,
                    roundedY - verticalSpan - topBound,
                    bottomBound - verticalSpan - roundedY
                )
                if (candidate >= 0) {
                    validCount++
                }
                if (candidate < worstBoundsPadding) {
                    worstBoundsPadding = candidate
                }
            }

            // Angular distance of the preset from 0 and from 180, each folded into [0, 180]. For
            // example, 225 gives 135 and 45, so minAngle is 45.
            val upDistance = abs(centerAngle - 0f).rem(360f).let {
                if (it > 180f) 360f - it else it
            }
            val downDistance = abs(centerAngle - 180f).rem(360f).let {
                if (it > 180f) 360f - it else it
            }
            val candidate =
                RotationCandidate(
                    index,
                    centerAngle,
                    xPositions,
                    yPositions,
                    validCount,
                    worstBoundsPadding,
                    minOf(upDistance, downDistance)
                )
            val current = bestCandidate
            // Ranking rules in order: more views inside the bounds wins. Otherwise a clearly
            // smaller minAngle wins, using a 1e-4 tolerance. Otherwise a larger worst padding
            // wins. Finally the lower index wins.
            when {
                current == null -> bestCandidate = candidate
                candidate.validCount > current.validCount -> bestCandidate = candidate
                candidate.validCount == current.validCount -> when {
                    abs(candidate.minAngle - current.minAngle) > 1.0E-4f -> {
                        if (candidate.minAngle < current.minAngle) {
                            bestCandidate = candidate
                        }
                    }

                    candidate.minLeft != current.minLeft -> {
                        if (candidate.minLeft > current.minLeft) {
                            bestCandidate = candidate
                        }
                    }

                    candidate.index < current.index -> bestCandidate = candidate
                }
            }
        }
        // The non-null assertion holds because the angle list is non-empty, so the first iteration
        // always sets bestCandidate.
        return bestCandidate!!
    }

    /**
     * With one view or none there is nothing to spread, so the step is 0. Otherwise the fitted
     * view angle is clamped to [24, 60] and then capped at 180/(count-1), so (count-1)·step never
     * exceeds 180. For example, count 5 with a fit of 50 gives 45, and count 3 with a fit of 50
     * gives 50.
     */
    fun computeAngleStep(
        count: Int,
        width: Int,
        height: Int,
        layoutWidth: Int,
        edgeClearance: Int
    ): Float {
        if (count <= 1) return 0.0f
        val maxFitStep = RotationGeometry.computeViewAngle(width, height, layoutWidth, edgeClearance)
        val clampedMaxFitStep = MathUtils.clamp(maxFitStep, 24.0f, 60.0f)
        val fullCoverStep = 180.0f / (count - 1)
        return if (clampedMaxFitStep > fullCoverStep) fullCoverStep else clampedMaxFitStep
    }
}
