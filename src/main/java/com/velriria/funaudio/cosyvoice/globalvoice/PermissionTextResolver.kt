/*
 * Lets code that only takes an Int-to-text function fetch strings through the permission sheet's
 * own resources.
 */
package com.velriria.funaudio.cosyvoice.globalvoice

/** A paragraph of the permission sheet: the string of a resource id. */
class PermissionTextResolver(private val sheet: GlobalVoicePermissionSheet) : (Int) -> CharSequence {
    override fun invoke(resId: Int): CharSequence = sheet.getString(resId)
}
