/*
 * Hosts the main tab screen. onCreate first lets LoginCoordinator gate entry, then builds the four
 * tab fragments and the record tab and wires insets, blur, back and fragment-result handling. It
 * then either runs proceedWithStartup or defers it behind the privacy dialog or login, which
 * startupDeferred records. proceedWithStartup and onNewIntent both post MainActivityTask kinds 1
 * then 0, and consumePendingNavigation reads deep links from the companion's pendingIntent. Tabs
 * switch by hiding and showing fragments that stay added, not by replacing them.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.navigation.NavAction
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.navigation.Navigator
import app.bridge.core.TaskRunnable
import app.tasks.UpdateCheckCallback
import app.ui.HistoryDetailBinding
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.AppConfigManager
import com.velriria.funaudio.cosyvoice.AppLauncher
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.CoCreationManager
import com.velriria.funaudio.cosyvoice.LoginCoordinator
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.databinding.ActivityMainBinding
import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.equity.InviteRedeemer
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.BackPressCallback
import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.NewRecordTabButton
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.activities.T9SidebarSymbolsActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.HomeFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.HotWordsFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsFragment
import com.velriria.funaudio.cosyvoice.ui.widgets.BlurLayoutListener
import com.velriria.funaudio.cosyvoice.ui.widgets.BlurScrollListener
import kotlinx.coroutines.launch

/**
 * The main screen: privacy consent, then the startup (SDK init, login gate, keyboard setup, update check), and the
 * four tabs Home, History, Hot words and Settings.
 */
class MainActivity : BaseActivity() {

    /**
     * Null until onCreate inflates the layout, and it stays null when the login check finishes the
     * activity first.
     */
    var binding: ActivityMainBinding? = null
    lateinit var homeFragment: HomeFragment
    lateinit var historyFragment: HistoryFragment
    lateinit var hotWordsFragment: HotWordsFragment
    lateinit var settingsFragment: SettingsFragment
    lateinit var tabHome: View
    lateinit var tabHistory: View
    lateinit var tabHotWords: View
    lateinit var tabSettings: View
    lateinit var tabNewRecord: NewRecordTabButton
    /**
     * The four tab views in the order Home, History, Hot words, Settings; index i matches the
     * fragment list in setupTabs, and the record tab is not included.
     */
    val tabs = ArrayList<View>()
    /**
     * The fragment switchFragment showed last; it is null only before setupTabs makes the first
     * switch, to Home.
     */
    private var currentFragment: Fragment? = null

    /** Set while the startup waits for the privacy consent or for a login flow to end. */
    @JvmField
    var startupDeferred = false
    /**
     * Added to AccountManager once, while the user is anonymous; null means no listener has been
     * registered yet.
     */
    var inviteLoginListener: AccountManager.OnStateChangeListener? = null
    var homeLoginListener: AccountManager.OnStateChangeListener? = null
    /**
     * Set when the invite dialog is shown and cleared after verification, so
     * consumeInviteIfPossible does not open a second dialog.
     */
    var inviteDialogShowing = false
    var coCreationGuideChecked = false
    /**
     * Set before the refresh starts, so maybeShowCoCreationGuide starts no second refresh while
     * one is pending.
     */
    var coCreationGuidePending = false
    /**
     * Posted tasks run on the main thread after the current message, in the order they were
     * posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept as fields so onDestroy removes from SelreTraHolder the same instances that setupTabs
     * added.
     */
    private val recordStateListener = ActivityResultDispatcher(this, 2)
    private val recordTimeListener = ActivityResultDispatcher(this, 3)

    /** The floating recording bar, shown over the tabs while a memo records away from its page. */
    var floatingBar: HistoryDetailBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A Main that the login flow does not let in closes at once.
        if (!LoginCoordinator.handleMainRecovery(this, false)) {
            finish()
            return
        }
        val b = ActivityMainBinding.inflate(layoutInflater)
        binding = b
        setContentView(b.root)
        // A recreated screen (the user card's re-entry, a configuration change) builds its tabs anew:
        // the restored ones go, or two tabs would show at once.
        if (savedInstanceState != null) {
            val restored = supportFragmentManager.fragments.filter { it.id == R.id.fragment_container }
            // commitNow removes them at once, so setupTabs adds its fresh fragments to an empty
            // container.
            supportFragmentManager.beginTransaction().apply { restored.forEach { remove(it) } }.commitNow()
        }
        setupTabs(b)
        // The bottom navigation hides while the keyboard shows; the navigation bar takes its colour.
        EdgeToEdgeHelper.addInsetsListener(b.root, MainActivityCallback(3, MainActivityCallback(1, this)))
        EdgeToEdgeHelper.addInsetsListener(b.root, MainActivityCallback(2, this))
        // The bottom fade blurs the content beneath it, redrawn as the content scrolls or lays out.
        b.bottomFadeOverlay.overlayView = b.fragmentContainer
        b.root.viewTreeObserver.addOnScrollChangedListener(BlurScrollListener(b.bottomFadeOverlay))
        b.root.viewTreeObserver.addOnGlobalLayoutListener(BlurLayoutListener(b.bottomFadeOverlay))
        // Tied to this activity's lifecycle, so the callback is active only while the activity is
        // at least started, and it is removed on destroy.
        onBackPressedDispatcher.addCallback(this, BackPressCallback(4, this))
        // Both results go to CoCreationResultListener, with kind 0 for the invite dialog and kind
        // 1 for the guide; request_invite_redeem is the key that consumeInviteIfPossible gives its
        // dialog.
        supportFragmentManager.setFragmentResultListener("request_invite_redeem", this, CoCreationResultListener(this, 0))
        supportFragmentManager.setFragmentResultListener("request_co_creation_guide", this, CoCreationResultListener(this, 1))
        // false watches only this manager's own fragments, not nested child fragments.
        supportFragmentManager.registerFragmentLifecycleCallbacks(UpdateDialogDismissCallback(this), false)
        // Stored before the login and privacy gates, so a deep link that came with the launch
        // waits until startup runs.
        pendingIntent = intent
        if (!LoginCoordinator.allowMainEntry(this)) {
            // While this flag is set, onNewIntent only stores new intents and posts no tasks.
            startupDeferred = true
            return
        }
        if (AppPreferences.isPrivacyPolicyAgreed(this)) {
            proceedWithStartup()
        } else {
            startupDeferred = true
            // After recreation the fragment manager brings the dialog back, and reusing it avoids
            // a second copy. Its listener is set again below because a recreated fragment does not
            // keep that field.
            val restoredDialog = supportFragmentManager.findFragmentByTag("privacy_policy") as? PrivacyPolicyDialogFragment
            val dialog = restoredDialog ?: PrivacyPolicyDialogFragment()
            dialog.policyListener = SettingsActionFunction(3, this)
            if (restoredDialog == null) dialog.show(supportFragmentManager, "privacy_policy")
        }
    }

    override fun onResume() {
        super.onResume()
        // floatingBar is null when onCreate finished the activity before setupTabs.
        floatingBar?.syncState()
    }

    override fun onDestroy() {
        floatingBar?.release()
        SelreTraHolder.removeListener(recordStateListener)
        SelreTraHolder.pendingEvents.remove(recordTimeListener)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent; pendingIntent is the copy that
        // consumePendingNavigation reads.
        setIntent(intent)
        pendingIntent = intent
        // While startup is deferred, the intent is only stored; proceedWithStartup posts the same
        // two tasks later.
        if (!startupDeferred) {
            mainHandler.post(MainActivityTask(this, 1))
            mainHandler.post(MainActivityTask(this, 0))
        }
    }

    private fun setupTabs(b: ActivityMainBinding) {
        homeFragment = HomeFragment()
        historyFragment = HistoryFragment()
        hotWordsFragment = HotWordsFragment()
        settingsFragment = SettingsFragment()
        tabHome = b.tabHome
        tabHistory = b.tabHistory
        tabHotWords = b.tabHotWords
        tabSettings = b.tabSettings
        // This order fixes each tab's index, which TabClickListener gets together with the
        // fragments list built in the same order.
        tabs.addAll(listOf(tabHome, tabHistory, tabHotWords, tabSettings))
        val fragments = listOf(homeFragment, historyFragment, hotWordsFragment, settingsFragment)
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener(TabClickListener(this, tab, fragments, i)) }
        tabNewRecord = b.tabNewRecord
        tabNewRecord.setOnClickListener(NavigationClickListener(this, 2))
        // The record tab shows the memo recording's state and time.
        SelreTraHolder.addListener(recordStateListener)
        SelreTraHolder.pendingEvents.add(recordTimeListener)
        // Runs TaskRunnable kind 12 once with the holder's present state, so the record tab starts
        // from that state rather than waiting for the next event.
        TaskRunnable(12, SelreTraHolder.state(), this).run()
        floatingBar = HistoryDetailBinding(this)
        // Home is both marked and shown here, so currentFragment is Home when setupTabs returns.
        updateTabSelection(tabHome, tabs)
        switchFragment(homeFragment)
        // Comes after the tab views are assigned, because the host's navigator clicks tabHome.
        setupNavHost(b.root)
    }

    /** The tabs' navigation host: a tab's findNavController() finds it; R.id.action_home shows the Home tab. */
    private fun setupNavHost(root: View) {
        val nav = NavController(this)
        // A navigator with a single destination: navigating to tab_home clicks the Home tab.
        // Returning null tells NavController that no destination was pushed.
        val tabNavigator = object : Navigator<NavDestination>() {
            override fun createDestination() = NavDestination("tab")
            override fun navigate(destination: NavDestination, args: Bundle?, navOptions: NavOptions?, navigatorExtras: Navigator.Extras?): NavDestination? {
                if (destination.id == R.id.tab_home) tabHome.performClick()
                return null
            }
        }
        nav.navigatorProvider.addNavigator("tab", tabNavigator)
        // Assigning the graph navigates to its start destination, so tabHome is clicked once here
        // as well. action_home points to tab_home, so navigate(R.id.action_home) from a tab ends
        // in that click.
        nav.graph = NavGraph(nav.navigatorProvider.getNavigator(NavGraphNavigator::class.java)).apply {
            addDestination(tabNavigator.createDestination().also { it.id = R.id.tab_home })
            setStartDestination(R.id.tab_home)
            putAction(R.id.action_home, NavAction(R.id.tab_home))
        }
        // Bound to the root, so findNavController() from any view beneath it, the tab fragments
        // included, finds this controller.
        Navigation.setViewNavController(root, nav)
    }

    /** Marks [selected] as the current tab. */
    fun updateTabSelection(selected: View, tabs: List<View>) {
        // Compares by identity; a view that is not in the list leaves every tab unselected.
        tabs.forEach { it.isSelected = it === selected }
    }

    /** Shows [fragment] in the content area; the other tabs' fragments stay added but hidden. */
    fun switchFragment(fragment: Fragment) {
        // Showing the same fragment returns early, so a repeated tab click commits nothing.
        if (fragment === currentFragment) return
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let { transaction.hide(it) }
        // A fragment is added only the first time; later switches show it again, keeping its views
        // and state.
        if (fragment.isAdded) transaction.show(fragment) else transaction.add(R.id.fragment_container, fragment)
        // commitNow applies the change at once, so currentFragment and isAdded match the screen on
        // return; it must run before the state is saved.
        transaction.commitNow()
        currentFragment = fragment
    }

    /** Continues the startup that was deferred: SDK initialisation, the login gate, keyboard setup. */
    fun proceedWithStartup() {
        // Cleared first, so from now on onNewIntent posts its own tasks.
        startupDeferred = false
        AppLauncher.ensureInitialized(this)
        LoginCoordinator.requestLogin(this)
        // The setup page, once the keyboard is on, hands on to the first onboarding step not yet done.
        val onboarded = AppPreferences.getTutorialPrefs(this).getBoolean("source_completed", false) &&
            AppPreferences.isOnboardingCompleted(this) && AppPreferences.isTutorialCompleted(this)
        // All three tutorial flags must be true, and a missing key reads as false. A fresh install
        // therefore opens the setup page, and so does an enabled keyboard with an unfinished
        // tutorial.
        if (!isKeyboardEnabled() || !onboarded) {
            startActivity(Intent(this, InputMethodSetupActivity::class.java).putExtra("return_to_main", true))
        }
        // Same order as in onNewIntent: kind 1 is posted before kind 0, and both run after this
        // method returns.
        mainHandler.post(MainActivityTask(this, 1))
        mainHandler.post(MainActivityTask(this, 0))
        // The update check honours a skipped version (not forced); an update found shows its dialog.
        AppConfigManager.getAppConfigAsync("android", UpdateCheckCallback(this, false, MainActivityCallback(0, this)))
        maybeShowCoCreationGuide()
    }

    private fun isKeyboardEnabled(): Boolean =
        getSystemService(InputMethodManager::class.java).enabledInputMethodList.any { it.packageName == packageName }

    private fun maybeShowCoCreationGuide() {
        // Returns when a refresh is already pending or CoCreationManager says not to show the
        // guide; the pending flag is not cleared in this method.
        if (coCreationGuidePending || !CoCreationManager.shouldShowGuide(this)) return
        coCreationGuidePending = true
        // The refresh reports back through ActivityResultDispatcher kind 0.
        CoCreationManager.refresh(ActivityResultDispatcher(this, 0))
    }

    /**
     * Finds the dialog by tag, so only a fragment shown with the tag AppUpdateDialog counts.
     */
    fun hasAppUpdateDialog(): Boolean = supportFragmentManager.findFragmentByTag("AppUpdateDialog") != null

    /** Routes the navigate_to deep link of the intent that opened or reached this screen. */
    fun consumePendingNavigation() {
        // A missing intent or a missing navigate_to extra returns without doing anything.
        val intent = pendingIntent ?: return
        val target = intent.getStringExtra("navigate_to") ?: return
        // Removing the extra makes each link run once, even if this is called again for the same
        // intent.
        intent.removeExtra("navigate_to")
        Logger.i("MainActivity", "consumePendingNavigation: navigate_to=$target")
        // Any target not listed here is logged and then ignored.
        when (target) {
            // The keyboard's sidebar symbols settings, on the sidebar it was opened from.
            "t9_sidebar_symbols" -> startActivity(
                Intent(this, T9SidebarSymbolsActivity::class.java).putExtra("sidebar_type", intent.getStringExtra("sidebar_type"))
            )
            // Hot words tab, auto filter, then the share-to-unlock flow.
            "hotword_share" -> {
                // Both calls are needed: switchFragment changes the content and updateTabSelection
                // changes the tab highlight.
                switchFragment(hotWordsFragment)
                updateTabSelection(tabHotWords, tabs)
                hotWordsFragment.openAutoTabAndShare()
            }
            // Styles tab, with the style to unlock once the equity snapshot is loaded.
            "skill_style" -> {
                switchFragment(hotWordsFragment)
                updateTabSelection(tabHotWords, tabs)
                // Set before requestTabSwitch so the value is already there when the fragment
                // acts; a missing extra sets null.
                hotWordsFragment.pendingUnlockStyleId = intent.getStringExtra("unlock_style_id")
                hotWordsFragment.requestTabSwitch(true)
            }
            // History's Uploads tab, which uploads the file a share staged.
            "custom_upload" -> {
                switchFragment(historyFragment)
                updateTabSelection(tabHistory, tabs)
                historyFragment.showCustomUploadTab()
            }
        }
    }

    /** Offers the pending invite code for redemption once the user is signed in. */
    fun consumeInviteIfPossible() {
        // Returns without doing anything when no invite is pending or its dialog is already
        // showing.
        val pending = InviteRedeemer.pendingFetch ?: return
        if (inviteDialogShowing) return
        if (AccountManager.getState() == AccountManager.AccountState.ANONYMOUS) {
            // The listener is added only once and kept, so repeated calls while anonymous do not
            // stack listeners.
            if (inviteLoginListener == null) {
                val listener = AccountStateListener(this, 2)
                inviteLoginListener = listener
                AccountManager.addStateChangeListener(listener)
            }
            LoginCoordinator.requestLogin(this)
            return
        }
        // Signed in on the login page over this screen: the dialog waits until this screen shows again.
        if (supportFragmentManager.isStateSaved) {
            // withResumed suspends until the activity is resumed and then retries. lifecycleScope
            // cancels the wait if the activity is destroyed first.
            lifecycleScope.launch { withResumed { consumeInviteIfPossible() } }
            return
        }
        // Set before the dialog is shown, so a retry in the meantime returns early at the check
        // above.
        inviteDialogShowing = true
        // The result key matches the listener that onCreate registers with
        // CoCreationResultListener kind 0.
        FragmentFactory.newConfirmDialog(
            getString(R.string.invite_redeem_title),
            getString(R.string.invite_redeem_message, pending.inviteCode),
            getString(R.string.common_confirm_ok),
            getString(R.string.common_confirm_cancel),
            "request_invite_redeem",
        ).show(supportFragmentManager, "invite_redeem")
    }

    /** Checks the invite code with the equity service and tells the user the outcome. */
    fun verifyInviteCodeAndFeedback(code: String) {
        // Runs in lifecycleScope, so destroying the activity cancels the call before any toast.
        lifecycleScope.launch {
            val rc = EquityEngine.verifyInviteCode(code)
            // Both the dialog flag and the pending invite are cleared whatever the result, so a
            // rejected code is not offered again.
            inviteDialogShowing = false
            InviteRedeemer.pendingFetch = null
            Logger.i("MainActivity", "verifyInviteCode rc=$rc")
            // Only rc 0 counts as success; every other code shows the same failure toast.
            if (rc == 0) {
                ToastUtils.showResourceText(this@MainActivity, R.string.invite_redeem_success, ToastUtils.Style.SUCCESS)
            } else {
                ToastUtils.showResourceText(this@MainActivity, R.string.invite_redeem_failed, ToastUtils.Style.ERROR)
            }
        }
    }

    companion object {
        /** The intent that opened or last reached the main screen; its deep links are consumed once. */
        @JvmField
        var pendingIntent: Intent? = null

        @JvmStatic
        fun trackEvent(id: Int, name: String) {
            // Every event sent here carries page_name main together with the given id.
            Stat.track(name, id, mapOf("page_name" to "main"))
        }

        /** Closes every dialog shown over the main screen. */
        @JvmStatic
        fun dismissDialogFragments(fm: FragmentManager) {
            // dismissAllowingStateLoss also works after the state is saved; only the manager's
            // direct fragments are dismissed, not nested ones.
            fm.fragments.filterIsInstance<DialogFragment>().forEach { it.dismissAllowingStateLoss() }
        }

        @JvmStatic
        fun clearBackStack(fm: FragmentManager) {
            // Pops every entry, the first included; an empty back stack is left as it is.
            if (fm.backStackEntryCount > 0) fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }
}
