/*
 * Plays two unrelated roles, and the meaning of owner and payload depends on which one is in use.
 * As a fragment-result listener it handles confirm dialogs: kind 1 deletes the account, and any
 * other kind deletes a dictation style in SkillStyleEditorActivity. As a ReflectVisitor, visit is
 * called with a method of the annotation held in owner. It reads that member's value and copies it
 * into the FieldBuilder in payload when the value is not a default. Casts in the listener throw on
 * a mismatch, while visit swallows every failure.
 */
package com.alibaba.fastjson2.reader

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentResultListener

import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.LoginCoordinator
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.AccountDeletionActivity
import com.velriria.funaudio.cosyvoice.ui.WindowInsetsDeleteCallback
import com.velriria.funaudio.cosyvoice.ui.activities.SkillStyleEditorActivity

import fieldinfo.FieldBuilder
import reflection.ReflectVisitor

import java.lang.annotation.Annotation
import java.lang.reflect.AccessibleObject
import java.lang.reflect.Method
import java.util.LinkedHashSet

class E0_2(val kind: Int, val owner: Any, val payload: Any) :
    ReflectVisitor, FragmentResultListener {
    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        when (kind) {
            1 -> {
                val reasonNone = AccountDeletionActivity.REASON_NONE
                // Deletion starts only when the call returns "confirm".
                if (androidx.window.embedding.b_2.h(requestKey, "<unused var>", bundle, "bundle", "result_action") == "confirm") {
                    val activity = owner as AccountDeletionActivity
                    val text: Editable? = activity.etDescription.text
                    // A blank description is passed on as null, not as an empty string.
                    val s2 = text?.toString()?.trim()?.toString()?.takeIf { it.isNotEmpty() }
                    // The submit button is made unclickable first, so a repeated tap cannot submit
                    // twice.
                    activity.btnSubmit.setClickable(false)
                    // Blocking overlay with a progress spinner while the deletion runs
                    if (activity.contentFrame == null) {
                        val layout = FrameLayout(activity)
                        layout.setLayoutParams(ViewGroup.LayoutParams(-1, -1))
                        layout.setBackgroundColor(ContextCompat.getColor(activity, 2131035199))
                        layout.setClickable(true)
                        layout.setFocusable(true)
                        val view: View = ProgressBar(activity)
                        view.setLayoutParams(FrameLayout.LayoutParams(-2, -2, 17))
                        layout.addView(view)
                        activity.findViewById<ViewGroup>(android.R.id.content).addView(layout)
                        activity.contentFrame = layout
                    }
                    val logger = Logger
                    val builder = StringBuilder("submitDeleteAccount: reason=")
                    val s3 = payload as String
                    androidx.window.embedding.b_2.w(builder, s3, logger, "AccountDeletionActivity")
                    val coordinator = LoginCoordinator.instance
                    // The reason comes from payload and must be a String. The description may be
                    // null.
                    AccountManager.deleteAccountNative(s3, s2, WindowInsetsDeleteCallback(activity))
                }
                return
            }
            else -> {
                val rcOk = SkillStyleEditorActivity.RC_OK
                if (androidx.window.embedding.b_2.h(requestKey, "<unused var>", bundle, "bundle", "result_action") == "confirm") {
                    val activity = owner as SkillStyleEditorActivity
                    // changed is set before the async delete starts, so a repeated confirm cannot
                    // issue a second delete for the same style.
                    if (!activity.changed) {
                        activity.changed = true
                        val s1 = payload as String
                        // The callback receives both the activity and the same style name that was
                        // deleted.
                        VoiceInputManager.deleteDictationStyleAsync(s1, DictationStyleDeleteCallback(activity, s1))
                    }
                }
                return
            }
        }
    }

    // Copies the non-default values of the annotation's members into the field info
    override fun visit(member: AccessibleObject) {
        val annotation = owner as Annotation
        val method = member as Method
        val name = method.name
        val o: Any?
        val i1: Int
        try {
            // If invoking the member throws, visit returns and fieldInfo stays unchanged.
            o = method.invoke(annotation)
            // Each known member name maps to a slot. Unknown names get -1 and fall into the empty
            // else branch.
            i1 = when (name) {
                "format" -> 1
                "ordinal" -> 5
                "parseFeatures" -> 7
                "defaultValue" -> 3
                "alternateNames" -> 4
                "name" -> 0
                "label" -> 2
                "deserializeUsing" -> 8
                "deserialize" -> 6
                else -> -1
            }
        } catch (e: Throwable) {
            return
        }
        val fieldInfo = payload as FieldBuilder
        when (i1) {
            // Each slot has its own try. A value of the wrong type is skipped silently, and fields
            // already set are left alone.
            0 -> try {
                val s = o as String
                // An empty string counts as not set and never overwrites the existing value.
                if (s.isNotEmpty()) {
                    fieldInfo.name = s
                }
            } catch (e: Throwable) {
            }
            1 -> try {
                val s = o as String
                if (s.isNotEmpty()) {
                    val s1 = s.trim { it <= ' ' }
                    // The pattern is trimmed of whitespace and control characters, and a bare T is
                    // quoted so the pattern reads it as a literal. For example, "yyyy-MM-ddTHH:mm"
                    // becomes "yyyy-MM-dd'T'HH:mm". A pattern that already contains 'T' is kept as
                    // it is.
                    fieldInfo.format = if (s1.indexOf('T') != -1 && !s1.contains("'T'")) s1.replace("T", "'T'") else s1
                    return
                }
            } catch (e: Throwable) {
            }
            2 -> try {
                val s = o as String
                if (s.isNotEmpty()) {
                    fieldInfo.label = s
                    return
                }
            } catch (e: Throwable) {
            }
            3 -> try {
                val s = o as String
                if (s.isNotEmpty()) {
                    fieldInfo.defaultValue = s
                    return
                }
            } catch (e: Throwable) {
            }
            4 -> try {
                // Names are merged without duplicates, annotation names first. For example,
                // annotation names ["a","b"] and existing ["b","c"] give ["a","b","c"].
                val ss = o as Array<String>
                if (ss.isNotEmpty()) {
                    val existing = fieldInfo.alternateNames
                    if (existing == null) {
                        fieldInfo.alternateNames = ss
                        return
                    }
                    val set = LinkedHashSet<String>()
                    set.addAll(ss)
                    set.addAll(existing)
                    fieldInfo.alternateNames = set.toTypedArray()
                    return
                }
            } catch (e: Throwable) {
            }
            5 -> try {
                val integer = o as Int
                // 0 counts as unset, so ordinal is written only for nonzero values.
                if (integer != 0) {
                    fieldInfo.ordinal = integer
                    return
                }
            } catch (e: Throwable) {
            }
            6 -> try {
                if (!(o as Boolean)) {
                    fieldInfo.deserialize = true
                    return
                }
            } catch (e: Throwable) {
            }
            7 -> try {
                val es = o as Array<Enum<*>>
                // Feature bits are ORed onto the existing mask and are never cleared. For example,
                // SupportArrayToBean and SupportAutoType on a mask of 0 give 0x28. Names other
                // than the three listed are ignored.
                for (feature in es) {
                    when (feature.name) {
                        "InitStringFieldAsEmpty" -> fieldInfo.features = fieldInfo.features or 0x10L
                        "SupportArrayToBean" -> fieldInfo.features = fieldInfo.features or 8L
                        "SupportAutoType" -> fieldInfo.features = fieldInfo.features or 0x20L
                    }
                }
            } catch (e: Throwable) {
            }
            8 -> try {
                val c1 = F_2::class.java
                val c2 = o as Class<*>
                // The class is kept only when it is F_2 or a subtype of it. Any other class leaves
                // deserializeUsing unchanged.
                if (c1.isAssignableFrom(c2)) {
                    fieldInfo.deserializeUsing = c2
                    return
                }
            } catch (e: Throwable) {
            }
            else -> {
            }
        }
    }
}
