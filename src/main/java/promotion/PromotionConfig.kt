package promotion

import android.net.Uri

/**
 * The invite link an equity share card's QR code carries: the page on the market host the code
 * names (HomeBannerClickListener's notice page) with the invite code, the channel of the share's
 * scene and the link language.
 */
object PromotionConfig {
    private const val INVITE_PAGE = "https://market.example/app/voice-app/website/flow/invite.html"

    /** The share's scene ("hotword", "hotword_auto", "style" ...) as the link's channel. */
    @JvmStatic
    fun channelFromScene(scene: String): String = "app_$scene"

    @JvmStatic
    fun promotionUrl(code: String, channel: String, lang: String): String =
        Uri.parse(INVITE_PAGE).buildUpon()
            .appendQueryParameter("code", code)
            .appendQueryParameter("channel", channel)
            .appendQueryParameter("lang", lang)
            .build().toString()
}
