package cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Smart organize's answers kept by scope (0 segment, 1 document, 2 selection) and input text, so
 * organizing the same text again is answered at once.
 */
public final class ResultCache {

    /** The scope of the last answer put, -1 before any. */
    public int lastScope;
    private final Map<String, String> entries = new HashMap<>();

    public ResultCache(int lastScope) {
        this.lastScope = lastScope;
    }

    private static String key(int scope, String input) {
        return scope + "\u0000" + input;
    }

    public void put(int scope, String input, String output) {
        if (input == null || output == null) return;
        lastScope = scope;
        entries.put(key(scope, input), output);
    }

    /** The answer kept for this text in this scope, or null. */
    public String findCached(int scope, String input) {
        return input == null ? null : entries.get(key(scope, input));
    }
}
