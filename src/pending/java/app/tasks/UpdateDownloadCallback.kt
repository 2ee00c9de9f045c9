/*
 * Holds nine untyped slots that four constructors fill with very different objects, and each
 * method casts the slots it reads back to the types it expects. createMethodReader uses the
 * fastjson2 reader form. There, dialog is the bean Class, progressBar the object Type, statusText
 * a naming string, aliases a property order and confirmButton the bean-level info. skipButton is a
 * field info reused and reset for every method, contentView the LinkedHashMap of property name to
 * reader it fills, and actionLayout the creator. Each method works only on objects from the
 * constructor whose argument types match its casts.
 */
package app.tasks

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson2.reader.G0_2
import com.alibaba.fastjson2.reader.L_2
import com.google.android.material.button.MaterialButton
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment
import com.velriria.funaudio.cosyvoice.update.UpdateType
import java.lang.reflect.AccessibleObject
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class UpdateDownloadCallback : reflection.ReflectVisitor {
    val dialog: Any
    val progressBar: Any
    val statusText: Any?
    val aliases: Any?
    val confirmButton: Any
    val skipButton: Any
    val contentView: Any
    val actionLayout: Any
    val skipCheckBox: Any

    constructor(
        layout: LinearLayout, dialog: FrameLayout, statusText: TextView,
        progressBar: EditText, aliases: EditText, confirmButton: TextView,
        skipButton: layouts.IncludedLayoutBinding, contentView: TextView,
        actionLayout: TextView, skipCheckBox: TextView
    ) {
        this.dialog = dialog
        this.statusText = statusText
        this.progressBar = progressBar
        this.aliases = aliases
        this.confirmButton = confirmButton
        this.skipButton = skipButton
        this.contentView = contentView
        this.actionLayout = actionLayout
        this.skipCheckBox = skipCheckBox
    }

    constructor(
        layout: LinearLayout, statusText: TextView, dialog: ImageView,
        aliases: EditText, confirmButton: ImageView, actionLayout: LinearLayout,
        progressBar: ProgressBar, skipButton: RecyclerView,
        contentView: LinearLayout, skipCheckBox: TextView
    ) {
        this.statusText = statusText
        this.dialog = dialog
        this.aliases = aliases
        this.confirmButton = confirmButton
        this.actionLayout = actionLayout
        this.progressBar = progressBar
        this.skipButton = skipButton
        this.contentView = contentView
        this.skipCheckBox = skipCheckBox
    }

    constructor(
        dialog: AppUpdateDialogFragment, progressBar: ProgressBar,
        statusText: TextView, aliases: Context, confirmButton: MaterialButton,
        contentView: View, actionLayout: LinearLayout,
        skipButton: MaterialButton, skipCheckBox: CheckBox
    ) {
        this.dialog = dialog
        this.progressBar = progressBar
        this.statusText = statusText
        this.aliases = aliases
        this.confirmButton = confirmButton
        this.contentView = contentView
        this.actionLayout = actionLayout
        this.skipButton = skipButton
        this.skipCheckBox = skipCheckBox
    }

    /**
     * Reader form, the only one whose argument types match the casts in createMethodReader;
     * statusText and aliases may be null.
     */
    constructor(
        skipCheckBox: L_2, dialog: Class<*>, progressBar: Type,
        statusText: String?, aliases: Array<String>?, confirmButton: beaninfo.BeanReadInfo,
        skipButton: beaninfo.FieldReadInfo, contentView: LinkedHashMap<String, Any>,
        actionLayout: G0_2
    ) {
        this.skipCheckBox = skipCheckBox
        this.dialog = dialog
        this.progressBar = progressBar
        this.statusText = statusText
        this.aliases = aliases
        this.confirmButton = confirmButton
        this.skipButton = skipButton
        this.contentView = contentView
        this.actionLayout = actionLayout
    }

    /**
     * Turns one bean method into field readers in contentView. It resolves the property name, its
     * ordinal and its value type, then registers a reader under that name. For methods that take
     * neither zero nor two parameters, it also registers one under each alternate name.
     */
    override fun createMethodReader(accessible: AccessibleObject) {
        // accessible must be a Method; a Field or Constructor throws ClassCastException here.
        val method: Method = accessible as Method
        val info: beaninfo.FieldReadInfo = skipButton as beaninfo.FieldReadInfo
        // One info object serves every call, so it is reset first; otherwise values from the
        // previous method would carry into this one.
        info.reset()
        // Bean-level features are added with a bitwise OR on top of whatever reset left, and the
        // bean format replaces the field format.
        info.features = info.features or (confirmButton as beaninfo.BeanReadInfo).readerFeatures
        info.format = (confirmButton).format
        val creator: G0_2 = actionLayout as G0_2
        val objClass: Class<*> = dialog as Class<*>
        // Runs after the bean defaults are copied and before any field of info is read below, so
        // whatever it writes into info is what the following steps use.
        creator.i(info, objClass, method)

        // An ignored method registers nothing, leaving contentView unchanged.
        if (!info.ignore) {
            var fieldName: String? = info.fieldName
            // A name already in info is used as is, skipping all derivation and case adjustment
            // below.
            if (fieldName == null) {
                val name: String = method.name
                val namingStrategy = statusText as String?
                var derivedName: String = if (name.startsWith("set", 0)) {
                    val setterName = com.alibaba.fastjson2.util.c_2.E(name, namingStrategy)
                    // A field named exactly like the setter's suffix is accepted as well
                    if (info.alternateNames == null) {
                        // Runs only while info has no alternate names, so names already in info
                        // are never replaced here; the suffix keeps its exact case, e.g. setURL
                        // gives URL.
                        val suffix = name.substring(3)
                        if (com.alibaba.fastjson2.util.c_2.m(objClass, suffix) != null) {
                            info.alternateNames = arrayOf(suffix)
                        }
                    }
                    setterName
                } else {
                    com.alibaba.fastjson2.util.c_2.w(method, confirmButton.namingOption, namingStrategy)
                }
                val fieldLen = derivedName.length
                // An empty name gets the NUL character, which falls in neither letter range below,
                // so it skips the case check.
                val firstChar = if (fieldLen > 0) derivedName.get(0) else '\u0000'
                // Look for a declared field whose name differs only in the case of the first letter
                if ((fieldLen == 1 && firstChar >= 'a' && firstChar <= 'z')
                    || (fieldLen > 2 && firstChar >= 'A' && firstChar <= 'Z'
                            && derivedName.get(1) >= 'A' && derivedName.get(1) <= 'Z')
                ) {
                    // Only two shapes get here. A single lowercase letter is uppercased ("x" to
                    // "X"). A name of three or more characters starting with two capitals has its
                    // first letter lowercased ("URL" to "uRL"). A two-letter name such as "ID" is
                    // never changed. The shift of 32 is the ASCII case offset, valid because both
                    // ranges were checked first.
                    val chars = derivedName.toCharArray()
                    if (fieldLen == 1) {
                        chars[0] = (chars[0].code - 32).toChar()
                    } else {
                        chars[0] = (chars[0].code + 32).toChar()
                    }
                    val changedFieldName = String(chars)
                    val declaredField = com.alibaba.fastjson2.util.c_2.m(objClass, changedFieldName)
                    // A public match supplies its exact name. A non-public match is used only for
                    // one-letter names, which also get the derived name as their single alternate,
                    // replacing any set earlier. E.g. derived x with a private field X reads under
                    // X with x as the alternate. Longer names with a non-public match stay as
                    // derived.
                    if (declaredField != null) {
                        if (Modifier.isPublic(declaredField.modifiers)) {
                            derivedName = declaredField.name
                        } else if (fieldLen == 1) {
                            info.alternateNames = arrayOf(derivedName)
                            derivedName = declaredField.name
                        }
                    }
                }
                fieldName = derivedName
            }
            // aliases sets the ordinal: a name found at index i gets i, overriding any ordinal in
            // info. An unlisted name gets the list length only while its ordinal is still 0. E.g.
            // with [id, name], name gets 1 and an unlisted age with ordinal 0 gets 2. A null or
            // empty array leaves the ordinal alone.
            val aliasStr: Array<String>? = aliases as Array<String>?
            if (aliasStr != null && aliasStr.size > 0) {
                var i = 0
                while (true) {
                    if (i >= aliasStr.size) {
                        if (info.ordinal == 0) {
                            info.ordinal = aliasStr.size
                        }
                        break
                    }
                    if (fieldName == aliasStr.get(i)) {
                        info.ordinal = i
                        break
                    }
                    i++
                }
            }
            // The parameter count picks the reader kind. None means the return value is the
            // property, and two means a catch-all entry. Any other count, one or three and more,
            // uses the first parameter.
            val paramTypes = method.parameterTypes
            val paramCount = paramTypes.size
            val readerMap = contentView as LinkedHashMap<String, Any>
            val pType = progressBar as Type
            if (paramCount == 0) {
                // The method's return type is the field type here, and one extra fixed feature bit
                // is OR'd in only for this zero-parameter case.
                val reader = L_2.b(
                    objClass, pType, fieldName,
                    info.ordinal, 0x100000000000000L or info.features, info.format,
                    info.locale, info.defaultValue, method.genericReturnType, method.returnType,
                    method, info.initReader()
                )
                // For a name already in the map, the new reader replaces the old one only when
                // existing.f(new) is positive; otherwise the first registered reader stays. A
                // LinkedHashMap keeps the key's first insertion position even when its value is
                // replaced.
                val existingReader = readerMap.get(fieldName) as com.alibaba.fastjson2.reader.c_2?
                if (existingReader == null) {
                    readerMap.put(fieldName, reader)
                } else if (existingReader.f(reader) > 0) {
                    readerMap.put(fieldName, reader)
                }
            } else if (paramCount == 2) {
                // Two-parameter methods go under the fixed key $$any$$, whatever fieldName is, and
                // replace any earlier entry unconditionally; the second parameter's class and
                // generic type describe the value.
                val paramType = paramTypes[1]
                val anyType = method.genericParameterTypes[1]
                // Made accessible before the reader is built so that a non-public method can still
                // be invoked through it.
                method.isAccessible = true
                val anyReader = com.alibaba.fastjson2.reader.d_2(
                    "$\$any$\$", anyType, paramType, info.ordinal, info.features, info.format,
                    null, null, method, null, null
                )
                readerMap.put("$\$any$\$", anyReader)
            } else {
                val paramType = paramTypes[0]
                var genericType: Type = paramType
                // Primitives, String and enums use the raw class; other types take the generic
                // parameter type, which keeps type arguments, e.g. List<String> rather than List.
                if (paramType.isPrimitive || paramType == String::class.java || paramType.isEnum) {
                    genericType = paramType
                } else {
                    genericType = method.genericParameterTypes[0]
                }
                // When the type is still a raw Collection class, the bean class's directly
                // declared interfaces are searched through c_2.t. A single parameterized parameter
                // found there replaces the raw type. The loop never breaks, so the last such
                // interface wins, and interfaces of superclasses are not examined.
                if (genericType is Class<*>) {
                    if (Collection::class.java.isAssignableFrom(genericType)) {
                        for (iface in objClass.interfaces) {
                            val ifaceMethod = com.alibaba.fastjson2.util.c_2.t(iface, method)
                            if (ifaceMethod != null) {
                                val ifaceParams = ifaceMethod.genericParameterTypes
                                if (ifaceParams.size == 1) {
                                    val parameterType = ifaceParams[0]
                                    if (parameterType is ParameterizedType) {
                                        genericType = parameterType as Type
                                    }
                                }
                            }
                        }
                    }
                }
                val function = L_2.i(creator, paramType, info)
                val reader = L_2.b(
                    objClass, pType, fieldName, info.ordinal,
                    info.features, info.format, info.locale, info.defaultValue,
                    genericType, paramType, method, function
                )
                // Same keep-or-replace rule as the zero-parameter case.
                val existingReader = readerMap.get(fieldName) as com.alibaba.fastjson2.reader.c_2?
                if (existingReader == null) {
                    readerMap.put(fieldName, reader)
                } else if (existingReader.f(reader) > 0) {
                    readerMap.put(fieldName, reader)
                }
                // Each alternate name gets a reader for the same method, type and function, but
                // only where no reader exists yet. An alternate therefore never displaces a reader
                // already in the map, and a name equal to fieldName is skipped.
                val fieldNames = info.alternateNames
                if (fieldNames != null) {
                    for (altName in fieldNames) {
                        if (fieldName != altName && readerMap.get(altName) == null) {
                            val altReader = L_2.b(
                                objClass, pType, altName, info.ordinal, info.features,
                                info.format, info.locale, info.defaultValue,
                                genericType, paramType, method, function
                            )
                            readerMap.put(altName, altReader)
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs the object built by the AppUpdateDialogFragment constructor. It shows the failure text
     * and turns the confirm button into a retry button, except for a cancel.
     */
    fun onDownloadFailed(message: String) {
        val fragment = dialog as AppUpdateDialogFragment
        // Fragment.getString needs a host, so a detached dialog is left untouched instead of
        // throwing below.
        if (!fragment.isAdded) return

        // Exact, case-sensitive match: a user cancel changes no view and writes only an info log.
        if (message == "cancelled") {
            Logger.i("AppUpdateDialog", "Download cancelled")
            return
        }

        Logger.e("AppUpdateDialog", "Download failed: $message")
        (statusText as TextView).text = fragment.getString(R.string.update_dialog_download_failed)
        val confirmBtn = confirmButton as MaterialButton
        confirmBtn.text = fragment.getString(R.string.update_dialog_btn_retry)
        // Replaces the button's current listener, so the next tap goes to a new
        // UpdateDialogClickListener of kind 1 holding the same views.
        confirmBtn.setOnClickListener(
            UpdateDialogClickListener(
                fragment, contentView as View, actionLayout as LinearLayout,
                statusText as TextView, progressBar as ProgressBar, confirmBtn,
                skipButton as MaterialButton, skipCheckBox as CheckBox, 1
            )
        )
        // Non-FORCE dialogs become dismissible after a failure, while FORCE keeps its current
        // cancelable state.
        if (fragment.updateType != UpdateType.FORCE) {
            fragment.isCancelable = true
        }
    }
}
