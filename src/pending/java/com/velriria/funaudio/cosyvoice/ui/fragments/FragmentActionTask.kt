/*
 * Dispatches one ActionCallback by kind over branches 0 to 14 plus a default. Most branches either
 * dismiss a bottom sheet or return ChoiceItems built from its string resources. Kind 4 renders a
 * WeeklyShareCardView into a 1080 by 1985 bitmap, kind 5 forwards to a ValueProvider and kind 6
 * deactivates a BackAction. Branches without their own return give Unit.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import adapters.BackAction
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.WeeklyShareCardView
import providers.ValueProvider

class FragmentActionTask(val kind: Int, val target: Any?) : ActionCallback {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                (target as AddKeyboardBottomSheet).dismiss()
            }
            1 -> {
                (target as ChineseLayoutPickerBottomSheet).dismiss()
            }
            // Each ChoiceItem here takes a key, a label read through the fragment and a null third
            // argument; kind 14 passes a handler in that slot instead.
            2 -> {
                val fragment = target as EnvSelectionSheetFragment
                return listOf(
                    ChoiceItem(
                        "production",
                        fragment.getString(R.string.env_prod),
                        null
                    ),
                    ChoiceItem(
                        "pre",
                        fragment.getString(R.string.env_pre),
                        null
                    )
                )
            }
            3 -> {
                val feedbackReasons = FeedbackBottomSheetFragment.feedbackReasons
                val fragment = target as FeedbackBottomSheetFragment
                // This branch dismisses the feedback sheet and returns Unit.
                fragment.dismiss()
            }
            4 -> {
                val card = target as WeeklyShareCardView
                return try {
                    // The card is laid out 256.8 dp wide, with a height that keeps the bitmap's
                    // 1080:1985 ratio. For example, if floatDpToPixels returns 770, the height is
                    // 770 * 1985 / 1080 = 1415.2, truncated to 1415.
                    val renderWidth = card.floatDpToPixels(256.8f)
                    val renderHeight = ((renderWidth.toFloat() * 1985f) / 1080f).toInt()
                    // EXACTLY specs force the card to this size whatever its parent gave it, so
                    // the drawing matches the bitmap's shape.
                    card.measure(
                        View.MeasureSpec.makeMeasureSpec(renderWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(renderHeight, View.MeasureSpec.EXACTLY),
                    )
                    card.layout(0, 0, renderWidth, renderHeight)
                    // The output size is fixed in pixels, independent of the device density.
                    val bitmap = Bitmap.createBitmap(1080, 1985, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    // The scale maps the laid-out width onto 1080 pixels. For a width of 770 it is
                    // about 1.4026, and 1415 * 1.4026 is about 1985, so the height also fills the
                    // bitmap.
                    val scale = 1080f / renderWidth.toFloat()
                    canvas.scale(scale, scale)
                    // The clip is set after scaling, so the 19.2 dp corner radius is in layout
                    // units and grows with the scale like the card itself.
                    val cornerRadius = card.floatDpToPixels(19.2f).toFloat()
                    val clipPath = Path().apply {
                        addRoundRect(
                            RectF(0f, 0f, renderWidth.toFloat(), renderHeight.toFloat()),
                            cornerRadius,
                            cornerRadius,
                            Path.Direction.CW,
                        )
                    }
                    canvas.clipPath(clipPath)
                    card.draw(canvas)
                    // This detaches the bitmap from the canvas before the bitmap is returned.
                    canvas.setBitmap(null)
                    // The card was measured and laid out only for rendering, so requestLayout asks
                    // for a fresh layout pass at its normal size.
                    card.requestLayout()
                    bitmap
                } catch (exception: Exception) {
                    // Any Exception makes this kind return null, and only the exception's class
                    // name is logged.
                    Logger.e("WeeklyShareCard", "renderShareImage failed cause=${exception.javaClass.simpleName}")
                    null
                }
            }
            5 -> {
                // The provider's value is returned as it is, with no cast.
                return (target as ValueProvider).provide()
            }
            6 -> {
                (target as BackAction?)?.setActive(false)
            }
            7 -> {
                val fragment = target as JapaneseLayoutPickerBottomSheet
                // Kinds 0, 1, 3, 7, 9, 12 and 13 each dismiss their sheet and return Unit.
                fragment.dismiss()
            }
            8 -> {
                val fragment = target as KeyboardVibrationSettingSheetFragment
                return listOf(
                    ChoiceItem(
                        "on",
                        fragment.getString(R.string.home_keyboard_vibration_on_label),
                        null
                    ),
                    ChoiceItem(
                        "off",
                        fragment.getString(R.string.home_keyboard_vibration_off_label),
                        null
                    )
                )
            }
            9 -> {
                (target as OptionListSheetFragment).dismiss()
            }
            10 -> {
                val fragment = target as PinyinDisplaySettingSheetFragment
                return listOf(
                    ChoiceItem(
                        "input",
                        fragment.getString(R.string.home_pinyin_display_input_label),
                        null
                    ),
                    ChoiceItem(
                        "candidate",
                        fragment.getString(R.string.home_pinyin_display_candidate_label),
                        null
                    )
                )
            }
            11 -> {
                val fragment = target as RecordRetentionSheetFragment
                return listOf(
                    ChoiceItem(
                        "1d",
                        fragment.getString(R.string.settings_record_retention_one_day_label),
                        null
                    ),
                    ChoiceItem(
                        "7d",
                        fragment.getString(R.string.settings_record_retention_seven_days_label),
                        null
                    ),
                    ChoiceItem(
                        "15d",
                        fragment.getString(R.string.settings_record_retention_fifteen_days_label),
                        null
                    ),
                    ChoiceItem(
                        "30d",
                        fragment.getString(R.string.settings_record_retention_thirty_days_label),
                        null
                    ),
                    ChoiceItem(
                        "manual",
                        fragment.getString(R.string.settings_record_retention_manual_label),
                        null
                    ),
                    ChoiceItem(
                        "none",
                        fragment.getString(R.string.settings_record_retention_none_label),
                        null
                    )
                )
            }
            12 -> {
                (target as TraditionalChineseSchemaPickerBottomSheet).dismiss()
            }
            13 -> {
                (target as TranslationLanguagePickerBottomSheet).dismiss()
            }
            14 -> {
                val options = listOf(
                    TranslationLanguageOption.ENGLISH,
                    TranslationLanguageOption.TC_CHINESE,
                    TranslationLanguageOption.CANTONESE,
                    TranslationLanguageOption.JAPANESE,
                    TranslationLanguageOption.KOREAN
                )
                // The cast runs once per option inside the lambda. Each item gets a
                // FragmentPrimaryActionHandler of kind 3 that holds the fragment and its own
                // option.
                return options.map { option ->
                    val fragment = target as TranslationLanguageSheetFragment
                    ChoiceItem(
                        option.code,
                        fragment.getString(option.labelRes),
                        FragmentPrimaryActionHandler(3, fragment, option)
                    )
                }
            }
            else -> {
                val gmt8TimeZone = WeeklyRangePickerSheetFragment.gmt8TimeZone
                // Kind 15 and any other unmatched kind, including negative ones, land here, so the
                // target must be a WeeklyRangePickerSheetFragment or the cast throws.
                val fragment = target as WeeklyRangePickerSheetFragment
                // Unlike dismiss, dismissAllowingStateLoss does not throw after the fragment's
                // state has been saved.
                fragment.dismissAllowingStateLoss()
            }
        }
        // This is the shared Unit return for every branch that did not return earlier.
        return Unit
    }
}
