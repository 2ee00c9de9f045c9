package com.velriria.funaudio.cosyvoice;

import java.util.regex.Pattern;

/**
 * The compiled patterns are not stored, so this block only compiles them. The lazy (.+?) makes X
 * the shortest prefix, so the first keyword splits the phrase.
 */
public final class CommandPatterns {
    // ======================== 语音指令模式 ========================
    static {
        /** 替换指令: "把X改成Y" / "把X换成Y" / "将X替换为Y" */
        Pattern.compile("把(.+?)(?:改成|换成|改为|换为)(.+)");
        Pattern.compile("将(.+?)(?:替换为|替换成|改成|改为)(.+)");
        /** 删除指令: "删除X" / "去掉X" / "删掉X" / "移除X" */
        Pattern.compile("(?:删除|去掉|删掉|移除)(.+)");
        /** 在X后加Y: "在X后面加Y" / "在X后边加上Y" / "在X后面插入Y" */
        Pattern.compile("在(.+?)(?:后面|后边|后)(?:加上?|插入|添加)(.+)");
        /** 在X前加Y: "在X前面加Y" / "在X前边加上Y" */
        Pattern.compile("在(.+?)(?:前面|前边|前)(?:加上?|插入|添加)(.+)");
    }
}
