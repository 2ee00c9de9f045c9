package com.velriria.funaudio.cosyvoice.tools;

/**
 * 保存结果：成功返回保存后的显示文件名，失败返回具体原因。
 */
public abstract class Result {}
