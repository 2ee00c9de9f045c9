/*
 * Handles two kinds of event for a TagStarmapView, chosen by kind. Kind 0 takes a tapped tag
 * string: it toggles that tag as the selection, syncs the tag bar, logs and tracks the tap, and
 * re-renders the details. Any other kind takes a SwipeRevealLayout and closes the previously
 * expanded card when another one opens. The class implements a function type, so an instance can
 * be passed wherever an (Any?) -> Any? callback is expected.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout

class StarmapCallback(val owner: TagStarmapView, val kind: Int) : (Any?) -> Any? {

    /**
     * The casts are unchecked, so an argument of the wrong type for the kind throws
     * ClassCastException.
     */
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                val tag = arg as String
                val previousTag = owner.selectedTag
                // Tapping the selected tag again clears the selection. For example, with "A"
                // selected, tapping "A" gives null and tapping "B" gives "B".
                val nextTag = if (previousTag == tag) null else tag
                owner.selectedTag = nextTag
                owner.tagBar.setSelectedTag(nextTag)
                Logger.i("TagStarmapModuleView",
                    "select tag from=${previousTag} to=${nextTag} reason=user_tap")
                Stat.track(
                    "click",
                    110,
                    mapOf(
                        "position" to "starmap_tag_select",
                        "tag" to tag,
                        "action" to if (nextTag == null) "deselect" else "select"
                    ),
                    Stat.Priority.LOW
                )
                val currentTag = owner.selectedTag
                // With no tag selected the details come from collectEntries. Otherwise they come
                // from the per-tag query.
                owner.renderDetails(
                    if (currentTag == null) TagStarmapView.collectEntries()
                    else DailyReviewApi.queryTagDetails(currentTag)
                )
            }
            else -> {
                val next = arg as SwipeRevealLayout
                val expanded = next.isOpen
                if (expanded) {
                    // The identity check stops a card that reports open again from being closed by
                    // its own event.
                    val previous = owner.expandedCard?.takeIf { it !== next }
                    if (previous != null) SwipeRevealLayout.closeIfOpen(previous)
                    owner.expandedCard = next
                } else if (owner.expandedCard === next) {
                    owner.expandedCard = null
                }
            }
        }
        return Unit
    }
}
