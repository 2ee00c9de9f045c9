package com.velriria.funaudio.cosyvoice.tools;

/**
 * Toast 样式枚举
 */
public enum ToastUtils$Style {
    DEFAULT,  // 默认样式
    SUCCESS,  // 成功样式
    ERROR     // 错误样式
}
