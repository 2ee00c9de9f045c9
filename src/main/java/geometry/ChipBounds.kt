package geometry

/**
 * Where the fan menu's chips stand, in screen pixels: the bubble's centre and, per chip, its centre
 * and rotation in degrees.
 */
class ChipBounds(
    @JvmField val count: Int,
    @JvmField val centerX: Float,
    @JvmField val centerY: Float,
    @JvmField val xs: IntArray,
    @JvmField val ys: IntArray,
    @JvmField val angles: FloatArray
)
