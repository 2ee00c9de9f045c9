package app.ui2

import app.base.CallbackResult
import app.callback.AccountLogger
import app.callback.ActionCallback
import app.callback.PendingAction
import app.range.NetworkUtils

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.velriria.funaudio.cosyvoice.ui.CallbackClickListener
import com.velriria.funaudio.cosyvoice.MultiModeTouchListener

import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.g_2

import mtopsdk.common.util.TBSdkLog

/**
 * Binds an inflated item view with icon, title, subtitle and optional arrow visibility
 * @param iconRes optional icon resource to show on the left (set to null to hide)
 * @param title main or primary label for the item
 * @param subtitle optional smaller label for the item (hidden if null)
 * @param showArrow whether to show a small arrow on the right
 * @param titleColor optional override for primary title text color
 * @param onClick optional click listener for the whole view
 */
fun View.bindItemView(
    iconRes: Int?,
    title: String,
    subtitle: String? = null,
    showArrow: Boolean = true,
    titleColor: Int? = R.color.black_shadow5,
    onClick: ActionCallback? = null
) {
    val iconView = findViewById<ImageView>(R.id.iv_icon)
    if (iconRes != null) {
        iconView.visibility = View.VISIBLE
        iconView.setImageResource(iconRes)
    } else {
        iconView.visibility = View.GONE
    }

    val primaryTextView = findViewById<TextView>(R.id.tv_title)
    primaryTextView.text = title
    // titleColor is a color resource id resolved against this view's context; null leaves the
    // current text color as it is.
    titleColor?.let { primaryTextView.setTextColor(ContextCompat.getColor(context, it)) }

    val secondaryTextView = findViewById<TextView>(R.id.tv_value)
    if (subtitle != null) {
        secondaryTextView.visibility = View.VISIBLE
        secondaryTextView.text = subtitle
    } else {
        secondaryTextView.visibility = View.GONE
    }

    findViewById<ImageView>(R.id.iv_arrow).visibility = if (showArrow) View.VISIBLE else View.GONE

    // A null onClick leaves any listener set earlier on this view in place.
    onClick?.let { action ->
        setOnClickListener(CallbackClickListener(action, 0))
    }
}

/**
 * Binds a switch item view with icon, title, subtitle and arrow visibility
 * @param iconRes optional icon resource to show on the left (set to null to hide)
 * @param title main or primary label for the item
 * @param checked whether the switch is checked or not
 * @param subtitle optional smaller label displayed under the title (hidden if null)
 * @param helpIconRes string resource used as the accessibility state description when checked
 * @param helpTextRes string resource used as the accessibility state description when unchecked
 * @param helpCallback optional callback invoked with this view before it is bound
 * @param switchCallback callback for clicks on the switch
 */
fun View.bindSwitchItemView(
    iconRes: Int?,
    title: String,
    checked: Boolean,
    subtitle: String? = null,
    helpIconRes: Int = 0,
    helpTextRes: Int = 0,
    helpCallback: PendingAction? = null,
    switchCallback: ActionCallback?
) {
    // The callback runs before any child view is bound, so it sees the views in their previous
    // state.
    helpCallback?.invoke(this)

    val iconView = findViewById<ImageView>(R.id.iv_icon)
    if (iconRes != null) {
        iconView.visibility = View.VISIBLE
        iconView.setImageResource(iconRes)
    } else {
        iconView.visibility = View.GONE
    }

    val primaryTextView = findViewById<TextView>(R.id.tv_title)
    primaryTextView.text = title

    val secondaryTextView = findViewById<TextView>(R.id.tv_description)
    if (subtitle != null) {
        secondaryTextView.text = subtitle
        secondaryTextView.visibility = View.VISIBLE
    } else {
        secondaryTextView.visibility = View.GONE
    }

    // The value text and arrow are hidden, so a view bound earlier with bindItemView does not keep
    // showing them.
    findViewById<TextView>(R.id.tv_value).visibility = View.GONE
    findViewById<ImageView>(R.id.iv_arrow).visibility = View.GONE

    val switchView = findViewById<SwitchCompat>(R.id.switch_wap)
    switchView.visibility = View.VISIBLE
    switchView.isChecked = checked

    switchView.setOnClickListener(CallbackClickListener(switchCallback, 1))

    switchView.setOnTouchListener(MultiModeTouchListener(1))

    // Both descriptions given: announce the one matching the state as the accessibility state
    if (helpIconRes != 0 && helpTextRes != 0) {
        val helpText = context.getString(
            if (checked) helpIconRes else helpTextRes
        )

        ViewCompat.setStateDescription(this, helpText)
    }
}

fun Int.checkToIndex(size: Int) {
    // toIndex equal to size is allowed, since it is an exclusive end.
    if (this > size) throw IndexOutOfBoundsException("toIndex ($this) is greater than size ($size).")
}

/**
 * Calculates the final element of a progression.
 */
fun Int.getProgressionLastElement(end: Int, step: Int): Int = when {
    // mod gives a non-negative result, unlike %. 0.getProgressionLastElement(10, 3) gives 10 - (1
    // - 0).mod(3) = 9, the last of 0, 3, 6, 9.
    step > 0 -> if (this >= end) end else end - (end.mod(step) - this.mod(step)).mod(step)
    // 10.getProgressionLastElement(0, -3) gives 0 + (1 - 0).mod(3) = 1, the last of 10, 7, 4, 1.
    step < 0 -> if (this <= end) end else end + (this.mod(-step) - end.mod(-step)).mod(-step)
    else -> throw IllegalArgumentException("Step is zero.")
}

fun resolveTypedValue(context: Context, resId: Int): TypedValue? {
    val value = TypedValue()
    // Resolving with resolveRefs = true follows references to the final value; an attribute
    // missing from the theme gives null.
    return if (context.theme.resolveAttribute(resId, value, true)) value else null
}

fun getBooleanFromTheme(context: Context, resId: Int, defaultValue: Boolean): Boolean {
    val value = resolveTypedValue(context, resId)
    // Type 18 is TypedValue.TYPE_INT_BOOLEAN; a value of any other type falls back to
    // defaultValue.
    return if (value != null && value.type == 18) value.data != 0 else defaultValue
}

fun requireTypedValue(context: Context, resId: Int, errorMsg: String): TypedValue {
    return resolveTypedValue(context, resId) ?: throw IllegalArgumentException(
        String.format(
            "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
            errorMsg, context.resources.getResourceName(resId)
        )
    )
}

abstract class ViewHelper {

    abstract fun onError(error: Throwable)

    abstract fun onResult(result: CallbackResult)

    companion object {
        @JvmField
        var cookie_manager: CookieManager? = null

        @JvmField
        @Volatile
        var is_initialized = false

        @JvmStatic
        fun initCookieManager(context: Context?) {
            // The lock and flag make setup run at most once. A null context does nothing, and a
            // failed setup leaves the flag false, so a later call tries again.
            synchronized(ViewHelper::class.java) {
                if (!is_initialized && context != null) {
                    try {
                        CookieSyncManager.createInstance(context)
                        cookie_manager = CookieManager.getInstance()
                        cookie_manager!!.setAcceptCookie(true)
                        cookie_manager!!.removeExpiredCookie()
                        is_initialized = true
                    } catch (e: Throwable) {
                        TBSdkLog.e("mtopsdk.CookieManager", "CookieManager setup fail", e)
                    }
                }
            }
        }
    }
}

/**
 * Starts [block] with the receiver and completion as a cancellable coroutine; a failure
 * while starting is reported to the completion and rethrown.
 */
fun startCancellable(block: AccountLogger, receiver: kotlinx.coroutines.a_2, completion: kotlinx.coroutines.a_2) {
    try {
        val continuation = NetworkUtils.intercepted((block as BaseContinuationImpl).i(receiver, completion))
        kotlinx.coroutines.internal.a_2.g(g_2.a, continuation)
    } catch (e: Throwable) {
        // The completion is notified of the failure, and the exception still reaches the caller.
        completion.f(kotlin.e_2.a(e))
        throw e
    }
}
