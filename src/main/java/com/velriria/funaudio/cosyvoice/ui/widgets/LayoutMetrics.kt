package com.velriria.funaudio.cosyvoice.ui.widgets

/** How [BubbleCloudLayout] fits its design: the scale and the offsets that centre it. */
class LayoutMetrics(val scale: Float, val offsetX: Float, val offsetY: Float)
