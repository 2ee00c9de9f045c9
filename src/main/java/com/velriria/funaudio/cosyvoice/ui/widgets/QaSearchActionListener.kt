/*
 * Handles the QA panel's button clicks, with the action code given at construction choosing the
 * response: close the session, save the answer as an image, put the answer into the editor, copy
 * it, cancel a running search, or stop recording. Save, apply and copy act only in the RESULT
 * state with a non-empty answer, and cancel-search acts only in SEARCHING. The closing paths reach
 * the panel's host, cast to CandidateSelectionListener, and always cancel the QA session through
 * its owner before telling its service to dismiss the button.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import com.velriria.funaudio.cosyvoice.CandidateSelectionListener
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger

class QaSearchActionListener(private val host: QaSearchPanelView, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // The panel's host is read again before each call, and each call is skipped when
                // the host is null.
                val listener1 = host.host
                if (listener1 != null) {
                    (listener1 as CandidateSelectionListener).owner.cancelQaSession()
                }
                val listener2 = host.host
                if (listener2 != null) {
                    (listener2 as CandidateSelectionListener).service.notifyButtonDismiss()
                }
            }
            1 -> {
                if (host.state == QaSearchPanelView.State.RESULT && host.answer.isNotEmpty()) {
                    // The save path runs only while expanded is false, and it sets expanded to
                    // true before starting the worker thread, so further clicks do nothing while
                    // it stays true.
                    if (!host.expanded) {
                        // Saving needs API 29 (Android 10) or later; older systems log and return
                        // before the click is tracked.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            Logger.v(
                                "QaSearchPanelView",
                                "save blocked: unsupported os api=${Build.VERSION.SDK_INT}"
                            )
                            return
                        }

                        Stat.track(
                            "click",
                            110,
                            mapOf("position" to "keyboard_qa_save_image")
                        )
                        val localizedContext = LocaleManager.applyLocale(host.context)
                        val question = host.withContext(host.question)
                        val answer = host.answer
                        var bitmap: Bitmap? = null
                        // Render exceptions are caught and logged, which leaves bitmap null, so
                        // the user sees the failure toast instead of a crash.
                        if (answer.isEmpty()) {
                            Logger.e("QaSaveImageRenderer", "render skipped: empty answer")
                        } else {
                            try {
                                bitmap = FoldableScreenUtils.renderShareImage(localizedContext, question, answer)
                            } catch (e: Exception) {
                                Logger.e(
                                    "QaSaveImageRenderer",
                                    "render failed cause=" + e.javaClass.simpleName,
                                    e
                                )
                            }
                        }
                        if (bitmap == null) {
                            Logger.e("QaSearchPanelView", "save: render returned null")
                            host.showToast(R.string.qa_save_render_failed)
                        } else {
                            host.expanded = true
                            // Only a rendered bitmap reaches the new thread, which receives both
                            // the panel and the bitmap.
                            Thread(UiActionRunnable(3, host, bitmap)).start()
                        }
                    }
                }

            }
            2 -> {
                if (host.state == QaSearchPanelView.State.RESULT && host.answer.isNotEmpty()) {
                    val listener3 = host.host
                    if (listener3 != null) {
                        val answer = host.answer
                        val listener4 = listener3 as CandidateSelectionListener
                        val service = listener4.service
                        service.trackQaAction("keyboard_qa_apply")
                        // The answer is committed through the input session when one exists and
                        // also stored as the commit context's text, all before the session is
                        // cancelled.
                        val inputController = service.inputSession
                        if (inputController != null) {
                            inputController.commitText(answer)
                        }
                        val editorSnapshot = service.commitContext
                        if (editorSnapshot != null) {
                            editorSnapshot.text = answer
                        }
                        listener4.owner.cancelQaSession()
                        service.notifyButtonDismiss()
                    }
                }

            }
            3 -> {
                if (host.state == QaSearchPanelView.State.RESULT && host.answer.isNotEmpty()) {
                    val clipboardManager =
                        host.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The answer replaces whatever primary clip was there.
                    clipboardManager.setPrimaryClip(
                        ClipData.newPlainText("qa_answer", host.answer)
                    )
                    Stat.track(
                        "click",
                        110,
                        mapOf("position" to "keyboard_qa_copy")
                    )
                    host.showToast(R.string.qa_copy_success)
                }

            }
            4 -> {
                // Clicks in any other state do nothing.
                if (host.state == QaSearchPanelView.State.SEARCHING) {
                    val listener5 = host.host
                    if (listener5 != null) {
                        (listener5 as CandidateSelectionListener).owner.cancelQaSession()
                    }
                    val listener6 = host.host
                    if (listener6 != null) {
                        (listener6 as CandidateSelectionListener).service.notifyButtonDismiss()
                    }
                }

            }
            else -> {
                // Any action code outside 0 to 4 lands here.
                QaSearchPanelView.stopRecording(host)
            }
        }
    }
}
