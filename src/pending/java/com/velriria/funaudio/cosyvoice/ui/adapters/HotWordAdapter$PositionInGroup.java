/*
 * Marks an item's position within its group: alone, first, middle or last.
 */
package com.velriria.funaudio.cosyvoice.ui.adapters;

enum HotWordAdapter$PositionInGroup {

    // 表示单个元素
    SINGLE,

    // 表示一组元素中的第一个元素。
    FIRST,

    // 表示一组元素中的中间元素。
    MIDDLE,

    // 表示一组元素中的最后一个元素。
    LAST

}
