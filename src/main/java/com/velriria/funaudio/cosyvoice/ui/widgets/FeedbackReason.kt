package com.velriria.funaudio.cosyvoice.ui.widgets

/**
 * One bubble of [BubbleCloudLayout]: its centre and drift velocity (px, px per second), which the
 * frame step and dragging move, and its radius.
 */
class FeedbackReason(var x: Float, var y: Float, var vx: Float, var vy: Float, val radius: Float)
