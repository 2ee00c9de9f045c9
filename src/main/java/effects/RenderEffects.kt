package effects

import android.graphics.RenderEffect
import android.graphics.Shader

/** The render effects the app's views set on themselves (API 31+). */
object RenderEffects {
    /** A blur for the bottom fade's snapshot of the content behind it. */
    fun blur(): RenderEffect = RenderEffect.createBlurEffect(24f, 24f, Shader.TileMode.CLAMP)
}
