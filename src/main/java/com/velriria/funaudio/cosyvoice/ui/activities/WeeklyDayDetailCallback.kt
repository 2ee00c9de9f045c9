/*
 * Index 0 keeps at most one swipe card open by tracking it in expandedCard; any other index casts
 * the value to String and reloads the summary.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout

/** 处理周详情页的回调：折叠卡片互斥管理，以及收到字符串结果后刷新总结内容。 */
class WeeklyDayDetailCallback(private val _index: Int, private val act: WeeklyDayDetailActivity) : ValueCallback2 {
  override fun invoke(value: Any?): Any? {
    when (_index) {
      0 -> {
        val card = value as SwipeRevealLayout
        if (card.isOpen) {
          val prev = act.expandedCard
          // Opening a different card first closes the one that was open before.
          if (prev !== card) { if (prev != null) SwipeRevealLayout.closeIfOpen(prev); act.expandedCard = card }
        } else if (act.expandedCard === card) {
          act.expandedCard = null
        }
      }
      else -> {
        value as String
        act.loadSummary()
      }
    }
    return Unit
  }
}
