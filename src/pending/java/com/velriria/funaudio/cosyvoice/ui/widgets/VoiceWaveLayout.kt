/*
 * Hosts a SoundWaveView in a padded frame and paints a filled circle and a radial glow ring behind
 * it, where the ring's size and opacity follow the microphone level. setPanelState maps each panel
 * state's ordinal to the child's IDLE, LOADING or RECORDING state, and only recording turns level
 * tracking on. updateLevel always forwards the level to the child, but it changes the glow only
 * while recording, smoothing the value into pulseLevel and invalidating when that changes.
 * Attaching and detaching register with LocaleManager so the accessibility label follows the saved
 * language, and detaching also clears the glow.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.app.Service
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.widget.FrameLayout
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.TextCallback
import kotlin.NoWhenBranchMatchedException

/**
 * 波纹背景容器：SoundWaveView + 径向渐变光晕。
 * 本层负责背景色、光晕和音量驱动，状态转发给 [SoundWaveView]。
 */
internal class VoiceWaveLayout
/**
 * The service is passed through LocaleManager.applyLocale before it becomes the view's context, so
 * resources and strings read in init come from that returned context.
 */
constructor(
    service: Service,
) : FrameLayout(LocaleManager.applyLocale(service)), TextCallback {
    /** 内部波纹视图。 */
    private val waveView: SoundWaveView = SoundWaveView(context)

    /** 固定留边（尺寸 + 描边宽度的一半）。 */
    private val paddingPx: Int =
        (
            resources.getDimension(R.dimen.sound_wave_size) +
                resources.getDimension(R.dimen.sound_wave_stroke_width) / 2f
        ).toInt()

    /**
     * 初始化布局并配置内部波纹视图。
     */
    init {
        // Descendants cannot take focus, so the inner wave view never receives it.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        // The same paddingPx is subtracted from the circle radius in dispatchDraw, so the padding
        // and the background circle stay in step.
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx)

        // 注入尺寸参数给底层 WaveView
        waveView.idleIconSizeDp = resources.getDimension(R.dimen.sound_wave_icon_size) / resources.displayMetrics.density
        // Dividing a pixel dimension by density yields dp, e.g. 72px at density 3 gives 24dp.
        waveView.waveInsetDp = resources.getDimension(R.dimen.sound_wave_inset) / resources.displayMetrics.density
        waveView.bgColorRes = R.color.keyboard_voice_wave_bg_default

        this.addView(waveView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        this.contentDescription = context.getString(R.string.voice_btn_accessibility)
    }

    /** 波纹背景色。 */
    private val bgColor = service.getColor(R.color.keyboard_voice_wave_bg)

    /** 波纹背景画笔（填充圆）。 */
    private val bgPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = bgColor
        }

    /** 波纹背景圆的垂直偏移量。 */
    private val bgOffsetY = resources.getDimension(R.dimen.sound_wave_bg_offset_y)

    /** 径向渐变光晕半径。 */
    private val glowRadius = resources.getDimension(R.dimen.voice_glow_bg_radius)

    /** 光晕画笔（径向渐变，内圈透明）。 */
    private val glowPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            val wakeupColor = service.getColor(R.color.qa_search_btn_wakeup)
            // The ring is transparent from the centre out to 68% of the radius, then ramps to the
            // wake-up colour by 76% and stays solid to the edge; it is centred at the origin, so
            // dispatchDraw must translate the canvas to the view's centre.
            shader = RadialGradient(0f, 0f, glowRadius, intArrayOf(
                0x00000000, 0x00000000, wakeupColor, wakeupColor, wakeupColor,
            ), floatArrayOf(0f, 0.68f, 0.76f, 0.95f, 1f), Shader.TileMode.CLAMP)
        }

    /** 是否处于录音状态（用于驱动光晕随音量变化）。 */
    private var recording = false

    /** 当前平滑处理后的音量大小。 */
    private var smoothedLevel = 0f

    /** 当前转换到 0~1 范围内的强度脉冲。 */
    private var pulseLevel = 0f

    /**
     * 同步面板状态以更新背景，将业务层枚举对齐并转发给 [SoundWaveView]。
     */
    fun setPanelState(state: VoiceInputPanel.PanelState) {
        // Matching is by ordinal, so reordering PanelState changes this mapping, and an ordinal
        // outside 0 to 8 throws NoWhenBranchMatchedException.
        when (state.ordinal) {
            0, 3, 4, 6 -> {
                waveView.state = SoundWaveView.State.IDLE
                resetState()
            }

            2 -> {
                waveView.state = SoundWaveView.State.LOADING
                resetState()
            }

            // Entering a recording state does not reset smoothedLevel, so moving between recording
            // states keeps the current smoothing.
            1, 5, 7, 8 -> {
                waveView.state = SoundWaveView.State.RECORDING
                recording = true
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    /** 重置音量平滑和呼吸强度计算逻辑参数。 */
    private fun resetState() {
        recording = false
        smoothedLevel = 0f
        // The view is redrawn only if a glow was actually showing.
        if (pulseLevel != 0f) {
            pulseLevel = 0f
            invalidate()
        }
    }

    /**
     * 实时驱动波纹形变，将外部或录音级别传递到 [SoundWaveView] 中。
     */
    fun updateLevel(level: Float) {
        // The child receives every level, even when the glow is not tracking.
        waveView.updateRecordingLevel(level)
        if (!recording) return

        // Levels at or below 0.4 count as silence, and smoothedLevel must climb past 0.4 before
        // any glow appears; a first sample of 0.7 gives smoothed 0.175, a negative normalized
        // value that is clamped to 0, and so no pulse.
        val silenceThreshold = 0.4f
        val responseFloor = 0f
        val rawLevel =
            level
                .coerceIn(0f, 1f)
                .let { if (it <= silenceThreshold) 0f else it }
        // The glow rises faster than it decays (0.25 against 0.18 per sample).
        val alpha = if (rawLevel > smoothedLevel) 0.25f else 0.18f
        smoothedLevel = smoothedLevel * (1f - alpha) + rawLevel * alpha
        val normalized =
            if (smoothedLevel <= 0.001f) {
                // A near-zero smoothed level goes straight to the floor, skipping the division.
                responseFloor
            } else {
                ((smoothedLevel - silenceThreshold) / (1f - silenceThreshold)).coerceIn(responseFloor, 1f)
            }
        // Squaring keeps quiet input subtle, e.g. 0.5 becomes 0.25.
        val curved = normalized * normalized
        // An unchanged pulse skips invalidate, which avoids redundant redraws.
        if (curved != pulseLevel) {
            pulseLevel = curved
            invalidate()
        }
    }

    /**
     * 分发重绘：先绘制背景圆，再根据音量绘制径向渐变光晕，最后分发给子 SoundWaveView 绘制。
     */
    override fun dispatchDraw(canvas: Canvas) {
        val size = if (width > height) height else width
        // For a 200px square with 40px padding, the radius is 60.
        val maxRadius = size / 2f - paddingPx
        if (maxRadius > 0f) {
            val cx = width / 2f
            val cy = height / 2f
            // 绘制底图背景圆
            if (Color.alpha(bgColor) != 0) {
                // The background circle is skipped when its colour is fully transparent, and it is
                // shifted down by bgOffsetY.
                canvas.drawCircle(cx, cy + bgOffsetY, maxRadius, bgPaint)
            }
        }

        if (glowRadius > 0f) {
            val cx = width / 2f
            val cy = height / 2f
            // A pulse from 0 to 1 scales the ring from 1.0 to 1.3 and its alpha from 0.85 to 1.0;
            // a pulse of 0.5 gives scale 1.15 and alpha 235.
            val scale = 1f + pulseLevel * 0.3f
            val alpha = 0.85f + pulseLevel * (1f - 0.85f)
            // 将透明度比例换算到 [0, 255] 的 int 范围内
            glowPaint.alpha = (alpha * 255f).toInt().coerceIn(0, 255)
            // save and restore keep the translate and scale from reaching the children's drawing.
            canvas.save()
            canvas.translate(cx, cy)
            canvas.scale(scale, scale)
            canvas.drawCircle(0f, 0f, glowRadius, glowPaint)
            canvas.restore()
        }

        // Children are drawn last, so the wave sits on top of the circle and the glow.
        super.dispatchDraw(canvas)
    }

    /**
     * View 挂载时注册语言监听并更新一遍文字。
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        LocaleManager.addListener(this)
        // The label is refreshed on attach because the language may have changed while the view
        // was detached.
        onText(LocaleManager.getSavedLanguage(context))
    }

    /**
     * View 卸载时移除语言监听并重置参数。
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocaleManager.removeListener(this)
        // Clearing recording here means a stale level cannot drive the glow after the view is
        // reattached.
        resetState()
    }

    /**
     * 语言变更时同步更新本层的无障碍文本标签。
     */
    override fun onText(newLanguageCode: String) {
        // The language code is not used; the string is reloaded through applyLocale on the current
        // context.
        contentDescription = LocaleManager.applyLocale(context).getString(R.string.voice_btn_accessibility)
    }

    companion object {
        const val DEFAULT_STATE = 0
    }
}
