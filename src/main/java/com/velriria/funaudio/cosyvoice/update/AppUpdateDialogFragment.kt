/*
 * Shows an update prompt built from the fragment's arguments and, on confirm, downloads the APK on
 * a background thread. onCreate rebuilds updateType and an UpdatePolicy from the bundle.
 * onViewCreated fills the layout with the release note for the device locale and wires the buttons
 * by update type. startDownload then switches the same views into a download state. The download
 * thread and its cancel flag live in ApkDownloadManager and are shared across dialog instances, so
 * a new download first stops any running one.
 */
package com.velriria.funaudio.cosyvoice.update

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import org.json.JSONObject
import app.tasks.ApkDownloadManager
import app.tasks.CheckedChangeListener
import app.tasks.UpdateDownloadCallback
import java.util.Locale

/**
 * 应用更新对话框 Fragment
 */
class AppUpdateDialogFragment : DialogFragment() {

    lateinit var updateType: UpdateType
    lateinit var policy: UpdatePolicy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.TransparentDialog)

        val args = arguments
        if (args == null) {
            Logger.e("AppUpdateDialog", "onCreate: arguments is null")
            dismissAllowingStateLoss()
            return
        }

        // A missing key falls back to NONE, but a string that names no UpdateType makes valueOf
        // throw IllegalArgumentException.
        updateType = UpdateType.valueOf(args.getString("update_type") ?: UpdateType.NONE.name)
        // Every absent key gets a default, e.g. no force_version gives "0.0.0" and no allow_skip
        // gives true, so a partial bundle still builds a policy; feedYmlUrl stays at its default.
        policy = UpdatePolicy(
            schemaVersion = args.getInt("schema_version", 1),
            platform = args.getString("platform") ?: "",
            channel = args.getString("channel") ?: "direct",
            latestVersion = args.getString("latest_version") ?: "0.0.0",
            forceUpdateBelowVersion = args.getString("force_version") ?: "0.0.0",
            recommendUpdateBelowVersion = args.getString("recommend_version") ?: "0.0.0",
            allowSkipRecommendUpdate = args.getBoolean("allow_skip", true),
            releaseNotes = parseReleaseNotesJson(args.getString("release_notes_json") ?: ""),
            downloadUrl = args.getString("download_url") ?: ""
        )

        // 强制更新时禁止点击外部关闭
        setCancelable(updateType != UpdateType.FORCE)
    }

    // 解析失败时保留已解析的条目
    private fun parseReleaseNotesJson(json: String): Map<String, ReleaseNote> {
        // LinkedHashMap keeps languages in the order the JSON key iterator yields them; a blank
        // string returns it empty.
        val result = LinkedHashMap<String, ReleaseNote>()
        if (json.isBlank()) return result
        try {
            val root = JSONObject(json)
            val keys = root.keys()
            while (keys.hasNext()) {
                val lang = keys.next()
                // getJSONObject throws when a language maps to something other than an object,
                // which ends the loop and drops that language and every later one.
                val noteJson = root.getJSONObject(lang)
                val itemsArray = noteJson.optJSONArray("items")
                val items = ArrayList<String>()
                if (itemsArray != null) {
                    for (i in 0 until itemsArray.length()) {
                        items.add(itemsArray.getString(i))
                    }
                }
                // optString fills a missing title or content with an empty string, never null.
                result[lang] = ReleaseNote(
                    noteJson.optString("title", ""),
                    noteJson.optString("content", ""),
                    items
                )
            }
        } catch (e: Exception) {
            Logger.e("AppUpdateDialog", "parseReleaseNotesJson: error - ${e.message}")
        }
        return result
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_app_update, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            // 设置对话框宽度为屏幕宽度的85%
            val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            // With a transparent window background, only the inflated layout's own background is
            // drawn.
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val llReleaseNotes = view.findViewById<LinearLayout>(R.id.ll_release_notes)
        val llDownloading = view.findViewById<LinearLayout>(R.id.ll_downloading)
        val tvProgress = view.findViewById<TextView>(R.id.tv_progress)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        val btnConfirm = view.findViewById<MaterialButton>(R.id.btn_confirm)
        val btnSkip = view.findViewById<MaterialButton>(R.id.btn_skip)
        val cbSkip = view.findViewById<CheckBox>(R.id.cb_skip)

        // 设置更新日志
        val language = Locale.getDefault().toLanguageTag()
        val releaseNote = policy.resolveReleaseNote(language)
        // The string resource title is used only when no note resolves at all; a note parsed
        // without a title shows an empty title.
        tvTitle.text = releaseNote?.title ?: getString(R.string.update_title)
        tvContent.text = releaseNote?.content ?: ""

        // 日志条目列表
        releaseNote?.items?.forEach { item ->
            val tv = TextView(requireContext()).apply {
                text = "• $item"
                textSize = 14f
                setTextColor(requireContext().getColor(R.color.text_secondary))
                // setPadding takes pixels, so the 4 is raw pixels, while textSize 14f is in sp.
                setPadding(0, 4, 0, 4)
            }
            llReleaseNotes.addView(tv)
        }

        // 设置按钮文本
        btnConfirm.text = getString(R.string.update_now)

        // Only RECOMMEND makes the later button visible and gives it a listener; for FORCE, which
        // is also not cancelable, confirm is the only button this code wires.
        if (updateType == UpdateType.RECOMMEND) {
            btnSkip.visibility = View.VISIBLE
            btnSkip.text = getString(R.string.update_later)
            btnSkip.setOnClickListener { dismiss() }

            if (policy.allowSkipRecommendUpdate) {
                cbSkip.visibility = View.VISIBLE
                cbSkip.text = getString(R.string.update_skip_version)
                // Ticking the box stores the recommended version the update check then skips.
                cbSkip.setOnCheckedChangeListener(CheckedChangeListener(0, this))
            }
        }

        // 立即更新按钮
        btnConfirm.setOnClickListener {
            startDownload(view, llDownloading, tvProgress, progressBar, btnConfirm, btnSkip, cbSkip)
        }
    }

    fun startDownload(
        view: View,
        llDownloading: LinearLayout,
        tvProgress: TextView,
        progressBar: ProgressBar,
        btnConfirm: MaterialButton,
        btnSkip: MaterialButton,
        cbSkip: CheckBox
    ) {
        llDownloading.visibility = View.VISIBLE
        tvProgress.text = getString(R.string.update_downloading)
        progressBar.progress = 0
        btnSkip.visibility = View.GONE
        cbSkip.visibility = View.GONE
        btnConfirm.text = getString(R.string.update_install)

        // Replaces the download listener, so a further tap installs the downloaded APK and closes
        // the dialog rather than starting another download.
        btnConfirm.setOnClickListener {
            AppUpdateChecker(requireContext()).installDownloadedApk()
            dismiss()
        }

        // 下载期间禁止关闭
        setCancelable(false)

        // The worker gets the application context, not the Activity's, so it does not depend on
        // this dialog's lifetime.
        val applicationContext = requireContext().applicationContext
        val apkUrl = policy.downloadUrl

        // 启动新下载前，取消旧的下载线程
        val oldThread = ApkDownloadManager.downloadThread
        // The shared flag is raised and the thread interrupted, then join blocks the calling
        // thread for up to 2000 ms while it ends.
        if (oldThread != null && oldThread.isAlive) {
            Logger.w("ApkDownloadManager", "download: another download is running, cancelling it first")
            ApkDownloadManager.cancelled.set(true)
            ApkDownloadManager.downloadThread?.interrupt()
            oldThread.join(2000)
        }

        // 重置下载取消标志
        ApkDownloadManager.cancelled.set(false)

        // 使用统一的 Callback 来处理下载进度
        val callback = UpdateDownloadCallback(
            dialog = this,
            progressBar = progressBar,
            statusText = tvProgress,
            aliases = applicationContext,
            confirmButton = btnConfirm,
            contentView = view,
            actionLayout = llDownloading,
            skipButton = btnSkip,
            skipCheckBox = cbSkip
        )

        // 使用 ApkDownloadManager 统一处理下载
        Logger.i("ApkDownloadManager", "download: start, url=$apkUrl")
        val downloadThread = Thread({
            ApkDownloadManager.download(applicationContext, apkUrl, callback)
        }, "AppUpdate-Download")
        // Stored in the shared field before start so that a later startDownload can find and
        // cancel it.
        ApkDownloadManager.downloadThread = downloadThread
        downloadThread.start()
    }
}
