/*
 * Holds the fixed list of offered language codes, with auto first and then ja and ko.
 */
package com.velriria.funaudio.cosyvoice;

import java.util.List;

/**
 * 语言 code 列表。
 */
public abstract class LanguageCodes {

    public static final List<String> languages = kotlin.collections.CollectionsKt.listOf(new String[]{"auto", "ja", "ko"});
}
