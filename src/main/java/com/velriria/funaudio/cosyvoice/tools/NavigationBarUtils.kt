/*
 * A system property is read by reflection on the platform's hidden SystemProperties class, and any
 * failure becomes null.
 */
package com.velriria.funaudio.cosyvoice.tools

/** Device facts read from system properties. */
object NavigationBarUtils {
    /** A system property, or null when it is unset or cannot be read. */
    @JvmStatic
    fun getSystemProperty(name: String): String? = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, name) as String?
    } catch (e: Exception) {
        null
    }
}
