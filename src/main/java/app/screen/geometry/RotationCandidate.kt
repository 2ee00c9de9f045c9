package app.screen.geometry

/**
 * One arc RotationGeometry.findBestCandidate tried: its centre angle, the views' centres, how many
 * fit the bounds, the smallest margin and the tilt from the nearest vertical axis.
 */
class RotationCandidate(
    val index: Int,
    val centerAngle: Float,
    val xPositions: IntArray,
    val yPositions: IntArray,
    val validCount: Int,
    val minLeft: Int,
    val minAngle: Float
)
