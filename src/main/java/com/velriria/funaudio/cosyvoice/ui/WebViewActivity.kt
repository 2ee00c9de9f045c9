/*
 * Hosts one web page in a WebContainerView and rebuilds the container for each intent it receives.
 * loadIntent tears down any earlier container, creates a new one with a fixed host and path
 * allow-list, registers the title-bar and general bridge modules, and loads the page. Back
 * presses, pause and resume, and destroy are passed on to the current container, and lifecycle
 * changes are also emitted to the page as bridge events. The title bar is built at runtime: the
 * title is stretched to fill the bar and a right-hand button container is appended after it.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import bridgemodule.DataCardsBinding
import bridgeplugin.BridgeRegistry
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeNamespace
import app.bridge.core.WebContainerConfig
import app.bridge.core.WebContainerView
import app.bridge.core.WebHost

/**
 * 内置 WebView 容器，通过 bridge 与页面通信。
 */
class WebViewActivity : BaseActivity(), WebHost {

    lateinit var titleBar: LinearLayout
    lateinit var tvTitle: TextView
    lateinit var slot: FrameLayout
    lateinit var rightButtonsContainer: LinearLayout
    private var webViewWrapper: WebContainerView? = null
    var presetTitle: String? = null
    var bridgeHelper: DataCardsBinding? = null

    var loaded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.co_activity_web_view)

        tvTitle = findViewById(R.id.title)
        slot = findViewById(R.id.webContainer)
        // The title bar is taken to be the back button's parent, so the layout must keep that
        // button as a direct child of a LinearLayout, or this cast fails.
        titleBar = findViewById<ImageView>(R.id.backBtn).parent as LinearLayout

        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            handleBack()
        }

        // System back and the on-screen back button share handleBack, so both follow the same
        // order of checks.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBack()
            }
        })

        // 创建右侧按钮容器
        rightButtonsContainer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }

        // 修改标题 TextView 的布局参数，使其占据剩余空间
        val titleParams = tvTitle.layoutParams
        (titleParams as? LinearLayout.LayoutParams)?.apply {
            // Width 0 with weight 1 makes the title take the space left over, which pushes
            // rightButtonsContainer, added after it, to the end of the bar.
            width = 0
            weight = 1f
            tvTitle.layoutParams = this
        }

        titleBar.addView(rightButtonsContainer)

        setTitleDescription("webview_idle")

        loadIntent(intent)
    }

    fun loadIntent(intent: Intent) {
        // A fixed default URL is used when no "extra_url" extra is given.
        val url = intent.getStringExtra("extra_url") ?: "https://www.aliyun.com"
        intent.getStringExtra("extra_title")?.let {
            presetTitle = it
            tvTitle.text = it
        }
        // When onNewIntent reuses this activity, the old container is torn down and removed before
        // a new one is created.
        webViewWrapper?.let {
            it.teardown()
            slot.removeAllViews()
        }

        // Only one allowed host and one allowed path prefix are given to the container.
        val config = WebContainerConfig(
            url = url,
            allowedHosts = listOf("static.qwentype.com"),
            allowedPathPrefixes = listOf("/security"),
        )
        val wrapper = WebContainerView(this, config, this)
        webViewWrapper = wrapper
        slot.addView(wrapper, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))

        val bridge = wrapper.bridge
        bridgeHelper = DataCardsBinding(this, bridge, BridgeNamespace.TITLE_BAR)
        // The DataCardsBinding module is kept in bridgeHelper and registered before the general
        // BridgeRegistry module.
        wrapper.registerHostModule(bridgeHelper!!)

        // 注册通用 bridge 模块
        wrapper.registerHostModule(BridgeRegistry(this@WebViewActivity))

        setTitleDescription("webview_loading:$url")
        wrapper.load()
    }

    /**
     * The isInitialized check allows this to be called before onCreate has looked up tvTitle,
     * without throwing UninitializedPropertyAccessException.
     */
    fun setTitleDescription(description: String) {
        if (::tvTitle.isInitialized) {
            tvTitle.contentDescription = description
        }
        webViewWrapper?.webView?.contentDescription = description
    }

    /**
     * The checks run in this order: with no container the activity finishes. If back is
     * intercepted, only a "backPressed" event is sent and the page decides what happens. Otherwise
     * WebView history is used, and the activity finishes only when there is no history left.
     */
    fun handleBack() {
        val wrapper = webViewWrapper
        when {
            wrapper == null -> finish()
            wrapper.isBackInterceptEnabled -> {
                wrapper.bridge.emitEvent("backPressed")
            }
            wrapper.webView.canGoBack() -> wrapper.webView.goBack()
            else -> finish()
        }
    }

    /**
     * A null intent is ignored. Otherwise it replaces the activity intent, so getIntent then
     * returns it, and the page is reloaded.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            setIntent(intent)
            loadIntent(intent)
        }
    }

    /**
     * The WebView is paused and the page is told the app went to the background. onResume reverses
     * both.
     */
    override fun onPause() {
        super.onPause()
        webViewWrapper?.let {
            it.webView.onPause()
            it.bridge.emitEvent("appBackground")
        }
    }

    override fun onResume() {
        super.onResume()
        webViewWrapper?.let {
            it.webView.onResume()
            it.bridge.emitEvent("appForeground")
        }
    }

    override fun onDestroy() {
        // The container is torn down before super.onDestroy runs.
        webViewWrapper?.teardown()
        super.onDestroy()
    }

    companion object {
        @JvmField
        val toolbarActions = setOf("share", "more", "close", "refresh")
    }
}
