/*
 * Robolectric tests that drive MainActivity through first-launch consent, tab switching,
 * recreation, the offline home page, the hot-words style presets and invite share panel, the
 * co-creation guide, and the window-inset handling of the bottom navigation. Most tests store the
 * privacy agreement first through agreed(), so startup is not held behind the consent dialog. The
 * consent tests build the activity bare so that they reach the dialog. Singleton state that
 * outlives an activity is cleared before every test. Background flows are awaited by polling their
 * in-progress flags while idling the main looper, with a five-second deadline so that a stuck flag
 * fails the test instead of hanging it.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.equity.InviteRedeemer
import com.velriria.funaudio.cosyvoice.ui.adapters.SkillStylePreset
import app.ui.lists.SkillStyleHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shadows.ShadowAccountManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Read through a getter, so every access returns the application of the test that is running.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearState() {
        // These objects keep state outside the activity. Without this reset, a value set by one
        // test, such as the invite code in the share test, would leak into the tests after it.
        InviteRedeemer.pendingFetch = null
        ShadowAccountManager.reset()
        shadows.ShadowEquityEngine.reset()
    }

    /**
     * Runs every task already posted to the main looper, so that fragment transactions, dialog
     * display and other posted work have finished before a test asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun privacyButton(activity: MainActivity, id: Int): Button {
        // The consent dialog is found by its fragment tag. The cast fails the test if no such
        // dialog is showing.
        val dialog = activity.supportFragmentManager.findFragmentByTag("privacy_policy") as DialogFragment
        return dialog.requireDialog().findViewById(id)
    }

    private fun agreed(): MainActivity {
        // commit() writes synchronously, so the flag is already stored when the activity reads it
        // during setup().
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        // setup() takes the activity through create, start and resume. The idle() afterwards
        // flushes the startup work that was posted during those steps.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    @Test
    fun firstLaunchAsksForConsentAndAgreeContinuesTheStartup() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // With no stored agreement, startup stays deferred until the user answers the dialog.
        assertTrue(activity.startupDeferred)
        privacyButton(activity, R.id.btn_agree).performClick()
        idle()
        assertTrue(AppPreferences.isPrivacyPolicyAgreed(app))
        assertFalse(activity.startupDeferred)
        assertNull(activity.supportFragmentManager.findFragmentByTag("privacy_policy"))
        // The app's keyboard is not enabled, so the startup hands over to the keyboard setup.
        val next = shadowOf(activity).nextStartedActivity
        // The next step is started with return_to_main set. SetupFlowTest shows that this flag
        // sends the setup chain back to the main screen once onboarding is done.
        assertEquals(InputMethodSetupActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("return_to_main", false))
    }

    @Test
    fun declineQuitsWithoutConsent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // This button declines: the activity finishes and the agreement stays unset.
        privacyButton(activity, R.id.btn_protocol).performClick()
        assertTrue(activity.isFinishing)
        assertFalse(AppPreferences.isPrivacyPolicyAgreed(app))
    }

    @Test
    fun tabsSwitchTheVisibleFragment() {
        val activity = agreed()
        // Only one tab's fragment is visible at a time, and each tab's selected state follows the
        // fragment it shows.
        assertTrue(activity.homeFragment.isVisible)
        activity.tabHistory.performClick()
        assertTrue(activity.historyFragment.isVisible)
        assertFalse(activity.homeFragment.isVisible)
        assertTrue(activity.tabHistory.isSelected && !activity.tabHome.isSelected)
        activity.tabHotWords.performClick()
        assertTrue(activity.hotWordsFragment.isVisible)
        activity.tabSettings.performClick()
        assertTrue(activity.settingsFragment.isVisible)
    }

    @Test
    fun aRecreatedMainScreenShowsItsHomeTabAlone() {
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        controller.get().tabSettings.performClick()
        // The activity is destroyed and rebuilt from saved state, so its fragments are restored by
        // the fragment manager.
        controller.recreate()
        idle()
        val main = controller.get()
        // The Settings tab was active before recreation, yet exactly one unhidden fragment is
        // expected in the container: home.
        val shown = main.supportFragmentManager.fragments.filter { it.id == R.id.fragment_container && !it.isHidden }
        assertEquals(listOf(main.homeFragment), shown)
    }

    @Test
    fun offlineHomeShowsTheNoNetworkPageWhoseButtonOpensWifiSettings() {
        // Robolectric's default network has no internet capability: the device is offline.
        val activity = agreed()
        val b = activity.homeFragment.binding!!
        assertEquals(android.view.View.VISIBLE, b.layoutNoNetwork.visibility)
        // Drops the activities that were started during startup, such as the keyboard setup, so
        // that the next read returns the one launched by the click.
        shadowOf(activity).clearNextStartedActivities()
        b.btnLogin.performClick()
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun historyHeaderHomeIconNavigatesBackToTheHomeTab() {
        val activity = agreed()
        activity.tabHistory.performClick()
        // The history header's lead icon returns to the home tab and updates the tab selection to
        // match.
        activity.historyFragment.binding!!.dailyLeadIcon.performClick()
        assertTrue(activity.homeFragment.isVisible && activity.tabHome.isSelected)
        assertFalse(activity.historyFragment.isVisible)
    }

    @Test
    fun paidPresetsStayLockedAndTheirUnlockIsRefusedWithoutEquity() {
        val activity = agreed()
        activity.tabHotWords.performClick()
        val fragment = activity.hotWordsFragment
        fragment.binding!!.tabStyles.performClick()
        idle()
        val list = fragment.binding!!.styleList
        // The list is measured and laid out at a fixed 1080 by 4000 size on every call, so that
        // the RecyclerView has bound a holder for each preset. The adapter position is taken to be
        // the preset's ordinal. The cast fails if no holder is bound at that position.
        fun row(preset: SkillStylePreset): SkillStyleHolder {
            list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            return list.findViewHolderForAdapterPosition(preset.ordinal) as SkillStyleHolder
        }
        // The membership stand-in answers unpaid: free presets apply, paid ones show the unlock entry.
        assertEquals(android.view.View.GONE, row(SkillStylePreset.STANDARD).removeButton.visibility)
        // The removeButton serves as the unlock entry: it is visible only on the paid row.
        assertEquals(android.view.View.VISIBLE, row(SkillStylePreset.HEAVY).removeButton.visibility)

        // Tapping the locked row asks to unlock it; it does not apply the preset.
        row(SkillStylePreset.HEAVY).itemView.performClick()
        // The click must not apply HEAVY while the row is still locked.
        assertTrue(AppPreferences.getPolishLevel(app) != AppPreferences.PolishLevel.HEAVY)
        val deadline = System.currentTimeMillis() + 5_000
        // Both flags are polled because a refused unlock hands over to the invite share. Sleeping
        // gives the background work time to finish, and idle() then runs the callbacks it posted.
        while ((fragment.unlockInProgress || fragment.equityShareInProgress) && System.currentTimeMillis() < deadline) { Thread.sleep(5); idle() }
        idle()
        // No style quota: the flow turns to the invite share, which has no invite code either.
        assertEquals(app.getString(R.string.equity_share_failed), ShadowToast.getTextOfLatestToast() ?: lastInAppToast(activity))
        // After the refusal, the paid row still shows its unlock entry.
        assertEquals(android.view.View.VISIBLE, row(SkillStylePreset.HEAVY).removeButton.visibility)
    }

    /**
     * Native graphics makes views and bitmaps really render. The QR code is decoded from actual
     * pixels, and the shared PNG is drawn at the card's real size.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun hotWordShareEntryShowsTheInviteCardSavesItsImageAndHandsItToTheShareSheet() {
        val activity = agreed()
        activity.tabHotWords.performClick()
        val fragment = activity.hotWordsFragment
        // Taps the add-hint entry, then waits until the share flow clears equityShareInProgress or
        // the deadline passes.
        fun share() {
            fragment.binding!!.addHintTip.performClick()
            val deadline = System.currentTimeMillis() + 5_000
            while (fragment.equityShareInProgress && System.currentTimeMillis() < deadline) { Thread.sleep(5); idle() }
            idle()
        }
        // The membership stand-in gives the account no invite code: nothing to share.
        share()
        assertEquals(app.getString(R.string.equity_share_failed), ShadowToast.getTextOfLatestToast() ?: lastInAppToast(activity))
        // When there is no invite code, no share panel is shown at all.
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog())

        // With an own invite code (still unpaid) the panel shows the card whose QR carries the invite link.
        shadows.ShadowEquityEngine.inviteCode = "FT8K2Q"
        share()
        val panel = org.robolectric.shadows.ShadowDialog.getLatestDialog() as com.velriria.funaudio.cosyvoice.ui.widgets.SharePanelDialog
        assertTrue(panel.isShowing)
        val card = panel.config.shareCardView as app.selretra.view.EquityShareCardView
        assertEquals(app.getString(R.string.equity_share_panel_slogan), card.sloganView.text.toString())
        val qr = (card.qrView.drawable as android.graphics.drawable.BitmapDrawable).bitmap
        // The QR bitmap's pixels are decoded with ZXing. decode throws if no QR code is found,
        // which fails the test.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val link = com.google.zxing.qrcode.QRCodeReader().decode(com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(
            com.google.zxing.RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        // The link carries both the account's invite code and the hot-word channel as query
        // parameters.
        assertEquals("FT8K2Q", Uri.parse(link).getQueryParameter("code"))
        assertEquals("app_hotword", Uri.parse(link).getQueryParameter("channel"))

        // Save to gallery saves the card's PNG, then the panel closes.
        val saveButton = ArrayList<View>().also { panel.window!!.decorView.findViewsWithText(it, app.getString(R.string.share_panel_save), View.FIND_VIEWS_WITH_TEXT) }.single()
        saveButton.performClick()
        // The save button is tapped twice. The single() on the insert statements below then
        // requires that only one image row is written.
        saveButton.performClick()
        val deadline = System.currentTimeMillis() + 5_000
        // Each loop advances the clock by 250 ms so that delayed tasks run. The loop ends once
        // saving clears or the panel closes.
        while (panel.saving && panel.isShowing && System.currentTimeMillis() < deadline) { Thread.sleep(5); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)) }
        val saved = shadowOf(app.contentResolver).insertStatements.single { it.uri == android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        assertEquals("image/png", saved.contentValues.getAsString(android.provider.MediaStore.Images.Media.MIME_TYPE))
        assertFalse(panel.isShowing)
        // Every action dismisses the panel, so it is shown again before the next button is tried.
        panel.show()
        // WeChat gets the card's PNG on its share page.
        ArrayList<View>().also { panel.window!!.decorView.findViewsWithText(it, app.getString(R.string.share_panel_wechat), View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        // This loop reuses the deadline set before the save, so both waits together are bounded by
        // five seconds.
        while (panel.sharing && System.currentTimeMillis() < deadline) { Thread.sleep(5); idle() }
        val wechat = shadowOf(activity).nextStartedActivity
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", wechat.component!!.className)
        assertEquals("image/png", wechat.type)
        // The image is passed as a content stream whose path ends in .png.
        assertTrue(wechat.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!.endsWith(".png"))
        assertFalse(panel.isShowing)
        panel.show()
        // Share draws the card into a PNG and hands it to the system share sheet.
        val shareButton = ArrayList<View>().also { panel.window!!.decorView.findViewsWithText(it, app.getString(R.string.share_panel_share), View.FIND_VIEWS_WITH_TEXT) }.single()
        // No wait follows this click; the chooser is expected to be started by the time
        // performClick returns.
        shareButton.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        // The shared URI is read back through the content resolver, and the decoded PNG must be as
        // wide as the card. The next assertion keeps a zero width from passing on both sides.
        val image = app.contentResolver.openInputStream(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.use { android.graphics.BitmapFactory.decodeStream(it) }
        assertEquals(card.width, image.width)
        assertTrue(card.width > 0)
        assertFalse(panel.isShowing)
    }

    @Test
    fun tappingAFreePresetAppliesItsPolishLevel() {
        val activity = agreed()
        // Starting from ORIGINAL shows that applying a preset also switches the output mode to
        // POLISH.
        AppPreferences.setOutputMode(app, AppPreferences.OutputMode.ORIGINAL)
        activity.tabHotWords.performClick()
        val fragment = activity.hotWordsFragment
        fragment.binding!!.tabStyles.performClick()
        idle()
        val list = fragment.binding!!.styleList
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(SkillStylePreset.LIGHT.ordinal)!!.itemView.performClick()
        assertEquals(AppPreferences.PolishLevel.LIGHT, AppPreferences.getPolishLevel(app))
        assertEquals(AppPreferences.OutputMode.POLISH, AppPreferences.getOutputMode(app))
        // The voice input layer receives the level as the lowercase string "light".
        assertEquals("light", shadows.ShadowVoiceInputManager.polishLevel)
    }

    @Test
    fun hotwordShareDeepLinkOpensTheHotWordsTab() {
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        // The navigate_to extra selects the tab to open on startup, bypassing the default home
        // tab.
        val intent = Intent(app, MainActivity::class.java).putExtra("navigate_to", "hotword_share")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        assertTrue(activity.hotWordsFragment.isVisible)
        assertTrue(activity.tabHotWords.isSelected)
    }

    @Test
    fun aSignedInRegularIsOfferedTheCoCreationGuideOnceAndAgreeTurnsBothPermissionsOn() {
        // The sign-in, the completed onboarding, the "existing" cohort and a foreground session
        // count of 2 together make startup show the co-creation guide. The cast below fails the
        // test if the guide is missing.
        ShadowAccountManager.signIn("u2")
        app.getSharedPreferences("voice_tutorial_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_completed", true).commit()
        AppPreferences.getCoCreationPrefs(app).edit()
            .putString("co_creation_cohort", "existing").putInt("co_creation_fg_session_count", 2).commit()
        val activity = agreed()
        val dialog = activity.supportFragmentManager.findFragmentByTag("co_creation_guide") as DialogFragment
        // Confirming the guide turns on both dictation audio and record audio.
        dialog.requireView().findViewById<Button>(R.id.confirm_btn).performClick()
        idle()
        assertTrue(com.velriria.funaudio.cosyvoice.CoCreationManager.isDictationAudioEnabled())
        assertTrue(com.velriria.funaudio.cosyvoice.CoCreationManager.isRecordAudioEnabled())
        // With both on, the next start offers the guide no more.
        assertNull(agreed().supportFragmentManager.findFragmentByTag("co_creation_guide"))
    }

    /**
     * Returns the text of the first child of the current ToastUtils view, or null if none is
     * showing. The cast assumes that child is a TextView.
     */
    private fun lastInAppToast(activity: MainActivity): String? =
        com.velriria.funaudio.cosyvoice.tools.ToastUtils.currentView?.let {
            ((it.getChildAt(0)) as android.widget.TextView).text.toString()
        }

    @Test
    fun theKeyboardHidesTheBottomNavigationAndTheNavigationBarTakesItsColour() {
        val activity = agreed()
        val b = activity.binding!!
        // Dispatches synthetic insets to the decor view with the given bottom keyboard and
        // navigation-bar heights, as the system does when the keyboard opens or closes.
        fun insets(ime: Int, nav: Int) = ViewCompat.dispatchApplyWindowInsets(
            activity.window.decorView,
            WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, nav)).build(),
        )
        // With an 800 px keyboard over a 48 px navigation bar, the navigation, fade and divider
        // all become INVISIBLE. Unlike GONE, they keep their layout space.
        insets(800, 48)
        assertEquals(View.INVISIBLE, b.bottomNavContainer.visibility)
        assertEquals(View.INVISIBLE, b.bottomFadeOverlay.visibility)
        assertEquals(View.INVISIBLE, b.bottomNavDivider.visibility)
        // The tabs' colour with an alpha of 1, so the bar never reads as transparent.
        assertEquals(0x01F7F8FA, activity.window.navigationBarColor)
        // After the keyboard closes, idle() is needed before the views are visible again.
        // invalidatePending being false shows the overlay's redraw has already run.
        insets(0, 48)
        idle()
        assertEquals(View.VISIBLE, b.bottomNavContainer.visibility)
        assertEquals(View.VISIBLE, b.bottomFadeOverlay.visibility)
        assertFalse(b.bottomFadeOverlay.invalidatePending)
        insets(0, 0)
        // With no navigation-bar height, the bar colour returns to fully transparent.
        assertEquals(Color.TRANSPARENT, activity.window.navigationBarColor)
    }

    @Test
    fun theBottomFadeHoldsTheBottomOfTheContentOnceItIsLaidOut() {
        val b = agreed().binding!!
        // The overlay keeps a downscaled bitmap of the content behind it once laid out. For
        // example, a 1080 px wide container gives a 108 px wide bitmap, since the division is
        // integer.
        val bitmap = b.bottomFadeOverlay.cachedBitmap
        assertNotNull(bitmap)
        // A tenth of the content's width by a tenth of the fade's height.
        assertEquals(b.fragmentContainer.width / 10, bitmap!!.width)
        assertEquals(b.bottomFadeOverlay.height / 10, bitmap.height)
    }
}
