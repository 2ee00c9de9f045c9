/*
 * Handles share-namespace calls: going back in or closing the hosting WebViewActivity, and invoke.
 * Invoke checks the type and channel, builds an ACTION_SEND intent and opens the system chooser.
 * For invoke the owner must be a ShareModule, whose container supplies the context; for the other
 * two actions it must be a BridgeRegistry. Bad input either completes the callback with an error
 * or, for the url and file checks, throws BridgeException out of handle.
 */
package app.bridge

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.bridge.core.BridgeHandler
import app.bridge.core.BridgeHost
import app.bridge.core.CallContext
import app.bridge.core.Invocation
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.WebViewActivity
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeException
import app.bridge.args.BridgeRequest
import bridgeplugin.BridgeRegistry
import org.json.JSONObject
import java.io.File
import java.util.Locale

class ShareHandler(private val owner: BridgeHost, private val action: Int) : BridgeHandler {

    override fun handle(request: BridgeRequest, invocation: Invocation, callback: CallContext) {
        when (action) {
            0 /* handleBack */ -> {
        ((owner as BridgeRegistry).activity as WebViewActivity).handleBack()
        callback.complete(Result.success(JSONObject()))
    }
            1 /* closeNative */ -> {
        ((owner as BridgeRegistry).activity as WebViewActivity).finish()
        callback.complete(Result.success(JSONObject()))
    }
            else /* invoke */ -> {
        val type = request.requireString("type")
        if (type !in ShareModule.SUPPORTED_TYPES) {
            callback.complete(Result.failure(BridgeException.invalidParams("unsupported type: $type")))
            return
        }
        // Only the system channel is wired; any other named channel fails with code 4001 before
        // any intent is built.
        val channel = request.optString("channel") ?: "system"
        if (channel != "system") {
            Logger.w("ShareBridge", "channel not integrated: $channel")
            callback.complete(Result.failure(BridgeException(4001, "share channel not integrated: $channel")))
            return
        }
        val module = owner as ShareModule
        val appContext = module.container.context
        val title = request.optString("title")

        val intent: Intent? = when (type) {
            "text" -> {
                val text = request.optString("text")
                // Empty or missing text yields null, which ends as the 4002 "nothing to share"
                // error.
                if (text.isNullOrEmpty()) null else Intent(Intent.ACTION_SEND).apply {
                    this.type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                    if (title != null) putExtra(Intent.EXTRA_SUBJECT, title)
                }
            }
            "url" -> {
                val url = request.optString("url")
                if (url.isNullOrEmpty()) null else {
                    if (Uri.parse(url).scheme?.lowercase(Locale.ROOT) != "https") {
                        throw BridgeException.invalidParams("only https url is shareable")
                    }
                    Intent(Intent.ACTION_SEND).apply {
                        this.type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, url)
                        if (title != null) putExtra(Intent.EXTRA_SUBJECT, title)
                    }
                }
            }
            "image", "file" -> {
                val rawPath = request.optString("localPath")
                if (rawPath.isNullOrEmpty()) null else {
                    val path = rawPath.removePrefix("file://")
                    val file = File(path)
                    // The canonical form resolves ".." and symlinks, so a path like
                    // cache/webshare/../secret is checked where it really points.
                    val canonical = file.canonicalFile
                    // 仅允许本容器 webshare 目录内文件，防穿透/越权
                    val shareRoots = listOf(
                        File(appContext.cacheDir, "webshare").canonicalFile,
                        File(appContext.filesDir, "webshare").canonicalFile,
                    )
                    // Requiring the root plus a separator rejects the root directory itself and
                    // siblings such as webshare2 whose names merely begin with it.
                    val allowed = shareRoots.any { root ->
                        canonical.path.startsWith(root.path + File.separator)
                    }
                    if (shareRoots.isEmpty() || !allowed) {
                        Logger.e("ShareBridge", "localPath outside container share dir")
                        throw BridgeException.invalidParams("localPath must be under app webshare directory")
                    }
                    // Existence is checked only after the path passes containment, so a missing
                    // file outside the roots reports the location error.
                    if (!canonical.exists()) throw BridgeException.invalidParams("localPath not found")

                    val authority = "${appContext.packageName}.fileprovider"
                    // The authority is the package name plus .fileprovider; getUriForFile throws
                    // IllegalArgumentException when the file lies outside the provider's
                    // configured paths.
                    val uri: Uri = FileProvider.getUriForFile(appContext, authority, canonical)
                    val mime = if (type == "image") "image/*" else "*/*"
                    Intent(Intent.ACTION_SEND).apply {
                        this.type = mime
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Grants the receiving app temporary read access to the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (title != null) putExtra(Intent.EXTRA_SUBJECT, title)
                    }
                }
            }
            else -> null
        }

        if (intent == null) {
            callback.complete(Result.failure(BridgeException(4002, "nothing to share")))
            return
        }

        // Wrapping startActivity turns a launch failure, such as ActivityNotFoundException, into a
        // 5001 error instead of an exception.
        val launched = runCatching {
            module.container.context.startActivity(Intent.createChooser(intent, null))
        }
        if (launched.isSuccess) {
            Logger.i("ShareBridge", "present system share type=$type")
            callback.complete(Result.success(JSONObject().put("shared", true)))
        } else {
            Logger.e("ShareBridge", "share failed: ${launched.exceptionOrNull()?.message}")
            callback.complete(Result.failure(BridgeException(5001, "share failed")))
        }
    }
    }
    }
}
