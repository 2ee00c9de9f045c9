/*
 * Binds the history page header on the view passed to invoke, with the work chosen by kind. Any
 * kind other than 0 builds the header: it inflates the daily review card and the privacy banner
 * only into empty containers, rebuilds the tabs on every call, and stores the tab state and the
 * banner on the fragment. Kind 0 then uses that stored state to highlight the parent's current
 * tab, and shows or hides the banner based on a saved flag.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.HistoryIndexCallback
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger

class HistoryHeaderCallback(
    val fragment: InputMethodHistoryFragment,
    val kind: Int
) : ValueCallback2 {

    override fun invoke(view: Any?): Any? {
        val view = view as View
        when (kind) {
            0  -> {
                val parentFragment = fragment.parentFragment as? HistoryFragment
                // Falls back to tab 0 when the parent is not a HistoryFragment or has no current
                // tab.
                FragmentUtils.highlightTab(fragment.cachedState, parentFragment?.currentHistoryTab?.ordinal ?: 0)
                fragment.rootView?.let { privacyBannerView ->
                    val dismissed = try {
                        view.context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE)
                            .getBoolean("history_privacy_banner_dismissed", false)
                    } catch (e: Exception) {
                        Logger.w("InputMethodHistoryFrag", "privacy banner: read flag failed, cause=${e.message}")
                        false
                    }
                    privacyBannerView.visibility = if (dismissed) View.GONE else View.VISIBLE
                }
            }

            else -> {
                val parentFragment = fragment.parentFragment as? HistoryFragment
                val cardContainer = view.findViewById<FrameLayout>(R.id.historyItemCardContainer)
                // An empty card container means the card has not been added yet, which prevents a
                // second inflation; a null listener means the parent or its review controller was
                // missing.
                if (cardContainer.childCount == 0) {
                    fragment.recordListener = parentFragment?.dailyReviewController?.inflateCardView(cardContainer)
                    if (fragment.recordListener == null) {
                        Logger.w("InputMethodHistoryFrag", "page header: reviewManager 未就绪，卡片未注册")
                    }
                }

                val tabsContainer = view.findViewById<LinearLayout>(R.id.historyTabsContainerPage)
                fragment.cachedState = FragmentUtils.buildTabs(
                    tabsContainer,
                    HistoryIndexCallback(parentFragment, 0)
                )

                val rootLayout = view.findViewById<FrameLayout>(R.id.historyRootLayout) as ViewGroup
                // The banner is added only when the root layout is empty, and its close button
                // gets a ControlClickListener of kind 2 that holds the banner and the fragment.
                if (rootLayout.childCount == 0) {
                    val privacyBanner = LayoutInflater.from(view.context)
                        .inflate(R.layout.layout_input_method_history_privacy_banner, rootLayout, false)
                    val btnClose = privacyBanner.findViewById<View>(R.id.btnClosePrivacyBanner)
                    btnClose.setOnClickListener(
                        ControlClickListener(
                            2,
                            privacyBanner,
                            fragment
                        )
                    )
                    rootLayout.addView(privacyBanner)
                    fragment.rootView = privacyBanner
                }
            }
        }
        return Unit
    }
}
