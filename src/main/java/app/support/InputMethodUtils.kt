package app.support

import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

object InputMethodUtils {
	@JvmField
	// Named as text: the input-method service class is not in the build yet.
	val SERVICE_CLASS_NAME: kotlin.String = "com.velriria.funaudio.cosyvoice.FunAudioInputMethodService"
	@JvmField
	val SHORT_SERVICE_NAME: kotlin.String = "." + SERVICE_CLASS_NAME.substringAfterLast('.')

	/** 判断本应用的 IME 是否已被用户在系统设置中启用（可切换），包含作为默认时。 */
	@JvmStatic
	fun isInputMethodEnabled(context: Context): Boolean {
		val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return false
		val packageName = context.packageName
		for (info in imm.getEnabledInputMethodList()) {
			val comp = info.component
			if (comp != null && comp.packageName == packageName && comp.className == SERVICE_CLASS_NAME) return true
		}
		return false
	}

	/** 判断本应用是否为当前默认输入法。 */
	@JvmStatic
	fun isDefaultInputMethod(context: Context): Boolean {
		val defaultId = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
			?: return false
		return matchesDefaultInput(defaultId, context.packageName)
	}

	/** defaultId 格式 "pkg/.Cls" 或 "pkg/pkg.Cls"，匹配本服务。 */
	@JvmStatic
	fun matchesDefaultInput(defaultId: String, packageName: String): Boolean {
		val idx = defaultId.indexOf('/')
		// A slash at the start or at the last position leaves an empty package or class, so the id
		// is rejected.
		if (idx <= 0 || idx == defaultId.lastIndex) return false
		val pkg = defaultId.substring(0, idx)
		if (pkg != packageName) return false
		var cls = defaultId.substring(idx + 1)
		val slash = cls.indexOf('/')
		// Anything after a second slash is cut off before the class name is compared.
		if (slash != -1) cls = cls.substring(0, slash)
		// Both the full class name and the ".Cls" short form are accepted.
		return cls == SERVICE_CLASS_NAME || cls == SHORT_SERVICE_NAME
	}
}
