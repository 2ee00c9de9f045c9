/*
 * Exposes a native lexicon through static JNI calls: words can be added, removed, replaced and
 * have their frequency adjusted, and lookups by prefix return Entry objects. The native library is
 * loaded once, when the class initialises on the first call to any of its static methods.
 */
package com.velriria.funaudio.cosyvoice;

/**
 * C++ 词库管理器 JNI 接口。
 */
public class LexiconManager {

    static {
        // If the library cannot be loaded, class initialisation fails with UnsatisfiedLinkError,
        // and every later use of the class throws NoClassDefFoundError.
        System.loadLibrary("voiceinput-core");
    }

    // ── JNI native methods ──────────────────────────────────────────
    public static native boolean updateFrequency(String word, int frequencyDelta);
    public static native boolean addWord(String word);
    public static native boolean removeWord(String word);
    public static native boolean updateWord(String oldWord, String newWord);
    public static native Entry[] queryByPrefix(String prefix, int maxSuggestions);

    // ── Data class ──────────────────────────────────────────────────

    /**
     * 词库条目，包含词、频率权重及创建/更新时间戳。
     * 由 queryByPrefix() 返回。
     */
    public static class Entry {
        public String word;
        public int frequency;
        public long createdAt;
        public long updatedAt;

        /**
         * The public no-argument constructor and public mutable fields let an instance be built
         * empty and filled field by field.
         */
        public Entry() {}

        public Entry(String word, int frequency, long createdAt, long updatedAt) {
            this.word = word;
            this.frequency = frequency;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
        }
    }
}
