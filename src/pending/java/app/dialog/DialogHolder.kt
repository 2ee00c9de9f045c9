/*
 * One class serves several roles, and which role applies depends on the constructor used. Each
 * method casts target to the object it expects and reads offset in its own way. The roles are an
 * alert-dialog builder wrapper (type 8), list callbacks that shift positions into a history
 * fragment's adapter, a CacheEntry map, a failure counter that gates a BubbleFanMenuView, and an
 * IPv6 address formatter (type 3). Calling a method that does not match the constructor fails with
 * ClassCastException.
 */
package app.dialog

import android.content.Context
import android.os.Message
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ListAdapter
import androidx.appcompat.app.AlertController
import app.input.CacheEntry
import app.net.BubbleFanMenuView
import app.net.ControlClickListener
import app.net.PendingAction
import app.tasks.SortComparator
import app.widget.ButtonItem
import b0.q_2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment
import q0.G_2
import java.net.Inet6Address
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import z.g_2

class DialogHolder : ControlClickListener, G_2, q_2 {
	@JvmField
	val type: Int
	@JvmField
	var target: Any? = null
	@JvmField
	var offset: Int = 0

	constructor(type: Int) {
		this.type = type
		// Type 7 starts with an empty StringBuilder and offset 0. Every other type gets a
		// one-element list holding null and offset 1.
		when (type) {
			7 -> {
				offset = 0
				target = StringBuilder()
			}

			else -> {
				offset = 1
				target = Collections.singletonList(null)
			}
		}
	}

	constructor(target: Any?, offset: Int, type: Int) {
		this.type = type
		this.target = target
		this.offset = offset
	}

	constructor(type: Int, flag: Boolean) {
		this.type = type
	}

	constructor(list: ArrayList<*>?) {
		type = 2
		offset = 0
		target = list
	}

	constructor(context: Context) {
		type = 8
		// The value from g_2.e is kept in offset and passed to the g_2 constructor in create().
		val themeResId: Int = g_2.e(context, 0)
		target = z.d_2(
			ContextThemeWrapper(
				context, g_2.e(context, themeResId)
			)
		)
		offset = themeResId
	}

	constructor(offset: Int, buttons: Array<ButtonItem?>?) {
		type = 4
		this.offset = offset
		target = buttons
	}

	/** Builds the dialog from the collected builder parameters. */
	fun create(): g_2 {
		val builder: z.d_2 = target as z.d_2
		val alertDialog = g_2(builder.a, offset)
		val customTitleView = builder.e
		val controller: z.f_2 = alertDialog.f
		if (customTitleView != null) {
			controller.q = customTitleView
		} else {
			val title = builder.d
			if (title != null) {
				controller.d = title
				val titleView = controller.o
				if (titleView != null) {
					titleView.text = title
				}
			}
			val icon = builder.c
			if (icon != null) {
				controller.m = icon
				val iconView = controller.n
				if (iconView != null) {
					iconView.visibility = View.VISIBLE
					controller.n.setImageDrawable(icon)
				}
			}
		}
		val messageText = builder.f
		if (messageText != null) {
			controller.e = messageText
			val messageView = controller.p
			if (messageView != null) {
				messageView.text = messageText
			}
		}
		val positiveText = builder.g
		if (positiveText != null) {
			val positiveListener = builder.h
			// A positive label with no listener stores a null message.
			val message: Message? = if (positiveListener != null) controller.y_3.obtainMessage(-1, positiveListener) else null
			controller.h = positiveText
			controller.i = message
		}
		if (builder.k != null) {
			val listView = builder.b.inflate(controller.u, null) as AlertController.RecycleListView
			val itemLayout = if (builder.m) controller.v else controller.w
			val adapter = builder.k
			controller.r = if (adapter == null) z.e_2(builder.a, itemLayout, android.R.id.text1, null) else adapter as ListAdapter
			controller.s = builder.n
			if (builder.l != null) {
				listView.onItemClickListener = z.c_2(builder, controller)
			}
			if (builder.m) {
				// A value of 1 is ListView's single-choice mode.
				listView.choiceMode = 1
			}
			controller.f = listView
		}
		val cancelable = builder.i
		alertDialog.setCancelable(cancelable)
		if (cancelable) {
			alertDialog.setCanceledOnTouchOutside(true)
		}
		// Cancel and dismiss listeners are always cleared, and only a key listener is carried
		// over.
		alertDialog.setOnCancelListener(null)
		alertDialog.setOnDismissListener(null)
		val keyListener = builder.j
		if (keyListener != null) {
			alertDialog.setOnKeyListener(keyListener)
		}
		return alertDialog
	}

	override fun b(view: View): Boolean {
		(target as BottomSheetBehavior<*>).I(offset)
		return true
	}

	/**
	 * Positions are shifted by offset before forwarding, so offset 1 turns position 0 into 1.
	 * Counts pass through unchanged, and d shifts both ends.
	 */
	override fun c(position: Int, count: Int) {
		(target as InputMethodHistoryFragment).historyAdapter.a.f(position + offset, count)
	}

	override fun d(from: Int, to: Int) {
		(target as InputMethodHistoryFragment).historyAdapter.a.c(from + offset, to + offset)
	}

	@Synchronized
	fun getOrCreateEntry(key: String?): CacheEntry {
		val entry: CacheEntry? = (target as ConcurrentHashMap<String?, CacheEntry?>).get(key)
		// The new entry is put into the map before it is returned, so a second call with the same
		// key gets the same one.
		if (entry == null) {
			// A new entry starts enabled and valid, not expired, with zero timestamps, status 0
			// and an empty extras map.
			val cacheEntry = CacheEntry()
			cacheEntry.status = 0
			cacheEntry.createTime = 0
			cacheEntry.updateTime = 0
			cacheEntry.expireTime = 0
			cacheEntry.extras = HashMap<String?, Float?>(16)
			cacheEntry.expired = false
			cacheEntry.enabled = true
			cacheEntry.valid = true
			cacheEntry.key = key
			(target as ConcurrentHashMap<String?, CacheEntry?>).put(key, cacheEntry)
			return cacheEntry
		}
		return entry
	}

	override fun select(): BubbleFanMenuView? {
		// Here offset counts consecutive failures reported through onResult, and the target is
		// withheld once that count reaches maxFailures.
		if (offset >= NetworkSettings.getInstance().maxFailures) return null
		return target as BubbleFanMenuView?
	}

	override fun onResult(action: PendingAction) {
		if (action.isSuccessful()) {
			// A single success resets the failure count.
			offset = 0
		} else {
			offset++
		}
	}

	override fun k(start: Int, count: Int) {
		(target as InputMethodHistoryFragment).historyAdapter.f(start + offset, count, null)
	}

	override fun l(position: Int, count: Int) {
		(target as InputMethodHistoryFragment).historyAdapter.a.e(position + offset, count)
	}

	fun parseAddress(s: String?) {
		if (TextUtils.isEmpty(s)) {
			return
		}
		val trimmed: String = s!!.trim { it <= ' ' }
		val index: Int = trimmed.indexOf(":")
		if (index != -1) {
			val substring: String = trimmed.substring(0, index)
			val parseInt: Int = trimmed.substring(index + 1, trimmed.length).toInt()
			if (!TextUtils.isEmpty(substring) && parseInt > 0) {
				val fanMenuView: BubbleFanMenuView = target as BubbleFanMenuView
				fanMenuView.host = substring
				fanMenuView.port = parseInt
				return
			}
		}
	}

	@Synchronized
	fun evictOldest() {
		val entryList: MutableList<Map.Entry<String?, CacheEntry>> = ArrayList<Map.Entry<String?, CacheEntry>>(
			(target as ConcurrentHashMap<String?, CacheEntry>).entries
		)
		// Entries are removed in the order SortComparator(8) gives, at most 50 per call.
		Collections.sort(entryList, SortComparator<String?, CacheEntry?>(8))
		var removed = 0
		val it = entryList.iterator()
		while (it.hasNext()) {
			val entry = it.next()
			(target as ConcurrentHashMap<String?, CacheEntry>).remove(entry.key as String)
			// Each removal decrements offset once.
			offset--
			removed++
			if (removed >= 50) return
		}
	}

	override fun toString(): String {
		when (type) {
			// For type 3, the result is the host address, a slash and offset, like an address with
			// a prefix length.
			3 -> return ((target as Inet6Address?)!!.hostAddress + "/") + offset
			else -> return super.toString()
		}
	}

	companion object {
		@JvmStatic
		fun describe(x: Any?): String? {
			if (x == null) {
				return null
			}
			val s: String? = if (x is String) x else x.javaClass.simpleName
			return s + x.hashCode()
		}
	}
}
