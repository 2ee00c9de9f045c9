/*
 * Plots the points in list order, evenly spaced from left to right, each as a dot joined by one
 * stroked path, with heights scaled against axisMax. The y labels come from yLabel, invoked with
 * the axis maximum and with 0 and cast to String. An empty list draws nothing.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.velriria.funaudio.cosyvoice.WeeklyDailyPoint
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFunction

/**
 * The weekly module's trend: each day's words as a line over the week, the y axis running from 0
 * to the week's busiest day, its labels formatted by [yLabel] (FragmentFunction kind 3).
 */
class TrendChartView(context: Context) : View(context) {
    var points: List<WeeklyDailyPoint> = emptyList()
        private set
    val yLabel = FragmentFunction(3, this)
    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF2F6BFF")
        strokeWidth = 2 * density
        style = Paint.Style.STROKE
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF2F6BFF") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = 11 * density
    }

    fun setPoints(points: List<WeeklyDailyPoint>) {
        this.points = points
        invalidate()
    }

    /** The top of the y axis: the week's highest day, at least 1. */
    fun axisMax(): Int = maxOf(1, points.maxOfOrNull { it.wordCount } ?: 0)

    override fun onDraw(canvas: Canvas) {
        if (points.isEmpty()) return
        val max = axisMax()
        val topLabel = yLabel(max) as String
        canvas.drawText(topLabel, 0f, textPaint.textSize, textPaint)
        canvas.drawText(yLabel(0) as String, 0f, height.toFloat(), textPaint)
        // The plot starts 8 dp right of the top label's width and ends 8 dp before the edge,
        // keeping one text height free above and below.
        val left = textPaint.measureText(topLabel) + 8 * density
        val right = width - 8 * density
        val top = textPaint.textSize
        val bottom = height - textPaint.textSize
        val path = Path()
        // Points are evenly spaced, and a single point divides by 1 and sits at the left; with
        // left 40, right 320 and seven days, the points fall 280/6, about 46.7 px, apart.
        points.forEachIndexed { i, p ->
            val x = left + (right - left) * i / maxOf(1, points.size - 1)
            // Zero words lands on the bottom and the busiest day on the top: with bottom 200, top
            // 20 and max 50, a day of 25 sits at 110.
            val y = bottom - (bottom - top) * p.wordCount / max
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            canvas.drawCircle(x, y, 3 * density, dotPaint)
        }
        canvas.drawPath(path, linePaint)
    }
}
