// Stand-in for the native keyboard engine (KeyboardEngine's native methods): sessions that compose
// typed letters, pinyin candidates from pinyin4j's readings (a reverse index of the CJK block),
// ranked by the word frequencies of jieba-analysis's dict.txt (read from its jar; its words of two to
// four characters are indexed): the stored words, the dictionary's
// words of the typed reading commonest first, a sentence of each syllable's commonest character, then
// the first syllable's characters (those read so first, each commonest first); Latin candidates from
// the typed text and the stored words, the user dictionaries and hot words, T9 (the "t9_mode"
// option): digits spelled as the readings whose keys they are (the reading of the commonest
// characters first), and key layouts computed from the size they are given.
package shadows;

import com.velriria.funaudio.cosyvoice.KeyboardEngine;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Key codes are X11 keysyms as the engine's callers send them (Escape 65307, space 32 ...). */
@Implements(KeyboardEngine.class)
public class ShadowKeyboardEngine {
    public static final int BACKSPACE = 65288, ENTER = 65293, ESCAPE = 65307, SPACE = 32;
    /** Function keys of the computed layouts. */
    public static final int SHIFT = 65505, MODE_SWITCH = 65406, SYMBOLS = 65407, LANGUAGE = 65515, T9_SIDEBAR = 65553;

    public static final Map<String, Set<String>> userDicts = new HashMap<>();
    static final Set<String> hotwords = new LinkedHashSet<>();
    static final Map<Long, Session> sessions = new HashMap<>();
    static final Map<Long, Layout> layouts = new HashMap<>();
    static final AtomicLong ids = new AtomicLong();
    /** Candidates a filter has ready at once, as many as the bar asks for. */
    static final int PAGE = 60;
    /** Characters by reading: those read so first, then commonest first (dict.txt's counts). */
    static TreeMap<String, List<String>> readings;
    /** Readings by the digits of their letters' keys, the reading of the commonest characters first. */
    static Map<String, List<String>> readingsByDigits;
    /** dict.txt's words of two to four characters by the digits of their reading, commonest first. */
    static Map<String, List<String>> wordsByDigits;

    static final class Session {
        String schema = "funaudio";
        final StringBuilder input = new StringBuilder();
        final StringBuilder commit = new StringBuilder();
        final Map<String, Boolean> options = new HashMap<>();
        String preceding = "";
        /** T9: the readings picked for the first digits (selectT9Segment). */
        final List<String> fixed = new ArrayList<>();
        boolean latin() { return !schema.equals("funaudio") && !schema.equals("japanese") && !schema.equals("korean")
                && !schema.equals("cangjie") && !schema.equals("sucheng"); }
    }

    static final class Layout {
        final List<float[]> rects = new ArrayList<>();
        final List<int[]> meta = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        final float[] params;
        Layout(float[] params) { this.params = params; }
    }

    /** For tests: a word the keyboard learned into a user dictionary. */
    public static void learn(String dictName, String word) {
        userDicts.computeIfAbsent(dictName, k -> new LinkedHashSet<>()).add(word);
    }

    @Implementation
    protected boolean nativeClearUserDict(String dictName) {
        userDicts.remove(dictName);
        return true;
    }

    @Implementation
    protected boolean nativeInitialize(String dataDir, String userDir) {
        return true;
    }

    @Implementation
    protected int nativeUpdateHotwords(String[] words, int[] hits) {
        hotwords.clear();
        for (String w : words) hotwords.add(w);
        return 0;
    }

    @Implementation
    protected void nativeClearHotwords() {
        hotwords.clear();
    }

    @Implementation
    protected long nativeCreateSession() {
        long id = ids.incrementAndGet();
        sessions.put(id, new Session());
        return id;
    }

    @Implementation
    protected void nativeDestroySession(long sessionId) {
        sessions.remove(sessionId);
    }

    @Implementation
    protected void nativeSetSchema(long sessionId, String schemaId) {
        Session s = sessions.get(sessionId);
        if (s != null) s.schema = schemaId;
    }

    @Implementation
    protected String nativeGetCurrentSchema(long sessionId) {
        Session s = sessions.get(sessionId);
        return s == null ? null : s.schema;
    }

    @Implementation
    protected void nativeSetOption(long sessionId, String name, boolean on) {
        Session s = sessions.get(sessionId);
        if (s != null) s.options.put(name, on);
    }

    @Implementation
    protected boolean nativeGetOption(long sessionId, String name) {
        Session s = sessions.get(sessionId);
        return s != null && Boolean.TRUE.equals(s.options.get(name));
    }

    @Implementation
    protected void nativeSetPrecedingText(long sessionId, String text) {
        Session s = sessions.get(sessionId);
        if (s != null) s.preceding = text;
    }

    /** T9 input reads "digits → spelling", as the engine shows it. */
    @Implementation
    protected String nativeGetInput(long sessionId) {
        Session s = sessions.get(sessionId);
        if (s == null) return null;
        if (!t9(s) || s.input.length() == 0) return s.input.toString();
        return s.input + " → " + String.join("'", t9Segments(s));
    }

    /** The readings the first digits not yet picked may spell. */
    @Implementation
    protected String[] nativeGetT9PrefixSegments(long sessionId) {
        Session s = sessions.get(sessionId);
        if (s == null || !t9(s)) return new String[0];
        List<String> seg = t9Segments(s);
        if (seg.size() <= s.fixed.size()) return new String[0];
        return spellings(digits(seg.get(s.fixed.size()))).toArray(new String[0]);
    }

    /** Picks the reading of the next digits; it must be spelled by them. */
    @Implementation
    protected boolean nativeSelectT9Segment(long sessionId, String pinyin) {
        Session s = sessions.get(sessionId);
        if (s == null || !t9(s)) return false;
        int from = fixedLength(s);
        String rest = s.input.substring(Math.min(from, s.input.length()));
        if (pinyin.isEmpty() || !rest.startsWith(digits(pinyin))) return false;
        s.fixed.add(pinyin);
        return true;
    }

    // ---- T9 ----

    static boolean t9(Session s) {
        return Boolean.TRUE.equals(s.options.get("t9_mode")) && !s.latin();
    }

    static int fixedLength(Session s) {
        int n = 0;
        for (String f : s.fixed) n += f.length();
        return n;
    }

    static final String KEYS = "22233344455566677778889999";

    /** The digits of the keys of a reading's letters (ü typed as v). */
    static String digits(String pinyin) {
        StringBuilder sb = new StringBuilder();
        for (char c : pinyin.toCharArray()) sb.append(c >= 'a' && c <= 'z' ? KEYS.charAt(c - 'a') : c);
        return sb.toString();
    }

    /** The readings these digits spell; with none whole, those they begin. */
    static List<String> spellings(String code) {
        index();
        List<String> exact = readingsByDigits.get(code);
        if (exact != null) return exact;
        List<String> out = new ArrayList<>();
        for (String r : readings.keySet()) if (digits(r).startsWith(code)) out.add(r);
        return out;
    }

    /** The picked readings, then each run of digits spelled longest first as its likeliest reading. */
    static List<String> t9Segments(Session s) {
        index();
        List<String> out = new ArrayList<>(s.fixed);
        String in = s.input.substring(Math.min(fixedLength(s), s.input.length()));
        for (String part : in.split("'")) {
            int i = 0;
            while (i < part.length()) {
                int end = Math.min(part.length(), i + 6);
                while (end > i + 1 && !readingsByDigits.containsKey(part.substring(i, end))) end--;
                List<String> r = spellings(part.substring(i, end));
                out.add(r.isEmpty() ? part.substring(i, end) : r.get(0).substring(0, Math.min(r.get(0).length(), end - i)));
                i = end;
            }
        }
        return out;
    }

    /** Stored and dictionary words the digits spell, a sentence of each segment's first character, then the first segment's characters. */
    static List<String> t9Candidates(Session s) {
        List<String> seg = t9Segments(s);
        String code = s.input.toString().replace("'", "");
        String picked = String.join("", s.fixed);
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String w : storedWords()) {
            String r = reading(w);
            if (!w.isEmpty() && digits(r).equals(code) && r.startsWith(picked)) out.add(w);
        }
        for (String w : wordsByDigits.getOrDefault(code, List.of())) if (reading(w).startsWith(picked)) out.add(w);
        if (seg.size() > 1) {
            StringBuilder sentence = new StringBuilder();
            for (String y : seg) {
                List<String> chars = charsFor(y);
                if (chars.isEmpty()) break;
                sentence.append(chars.get(0));
            }
            if (sentence.length() > 1) out.add(sentence.toString());
        }
        List<String> first = s.fixed.isEmpty() ? spellings(digits(seg.get(0))) : s.fixed.subList(0, 1);
        for (String r : first) out.addAll(charsFor(r));
        return new ArrayList<>(out);
    }

    @Implementation
    protected String nativeGetCommitText(long sessionId) {
        Session s = sessions.get(sessionId);
        if (s == null) return "";
        String text = s.commit.toString();
        s.commit.setLength(0);
        return text;
    }

    /** Letters compose; delete, space, enter and escape act on the composition, else the key is not taken. */
    @Implementation
    protected boolean nativeProcessKey(long sessionId, int keyCode, int modifiers) {
        Session s = sessions.get(sessionId);
        if (s == null) return false;
        if (t9(s) && (keyCode >= '2' && keyCode <= '9' || keyCode == '\'' && s.input.length() > 0)) {
            s.input.append((char) keyCode);
            return true;
        }
        if ((keyCode >= 'a' && keyCode <= 'z') || (keyCode >= 'A' && keyCode <= 'Z')
                || (keyCode == '\'' && s.input.length() > 0 && !s.latin())) {
            s.input.append((char) keyCode);
            return true;
        }
        if (s.input.length() == 0) return false;
        switch (keyCode) {
            case BACKSPACE:
                s.input.setLength(s.input.length() - 1);
                while (fixedLength(s) > s.input.length()) s.fixed.remove(s.fixed.size() - 1);
                return true;
            case ESCAPE:
                s.input.setLength(0);
                s.fixed.clear();
                return true;
            case ENTER:
                // T9 commits the letters it spells.
                s.commit.append(t9(s) ? String.join("", t9Segments(s)) : s.input);
                s.input.setLength(0);
                s.fixed.clear();
                return true;
            case SPACE:
                List<String> c = candidates(s);
                if (s.latin()) {
                    commit(s, s.input.toString(), s.input.length());
                    s.commit.append(' ');
                } else if (!c.isEmpty()) {
                    select(s, c.get(0));
                }
                return true;
            default:
                return false;
        }
    }

    @Implementation
    protected String[] nativeGetCandidatesRange(long sessionId, int offset, int count) {
        Session s = sessions.get(sessionId);
        if (s == null) return null;
        List<String> c = candidates(s);
        List<String> out = new ArrayList<>();
        for (int i = offset; i < Math.min(c.size(), offset + count); i++) out.add(c.get(i) + "\t" + comment(s, c.get(i)));
        return out.toArray(new String[0]);
    }

    /** The candidates of a filter: 0 all of them, 1 the single characters. */
    static List<String> filtered(Session s, int filter) {
        List<String> out = new ArrayList<>();
        for (String c : candidates(s)) if (filter == 0 || c.codePointCount(0, c.length()) == 1) out.add(c);
        return out;
    }

    /** The engine has one page of a filter's candidates ready; the rest come by range (paging). */
    @Implementation
    protected int nativeGetCandidateCountFiltered(long sessionId, int filter) {
        Session s = sessions.get(sessionId);
        return s == null ? 0 : Math.min(filtered(s, filter).size(), PAGE);
    }

    @Implementation
    protected String[] nativeGetCandidatesRangeFiltered(long sessionId, int offset, int count, int filter) {
        Session s = sessions.get(sessionId);
        if (s == null) return null;
        List<String> c = filtered(s, filter);
        List<String> out = new ArrayList<>();
        for (int i = offset; i < Math.min(c.size(), offset + count); i++) out.add(c.get(i) + "\t" + comment(s, c.get(i)));
        return out.toArray(new String[0]);
    }

    @Implementation
    protected boolean nativeSelectSingleCharCandidate(long sessionId, String text) {
        Session s = sessions.get(sessionId);
        if (s == null || !filtered(s, 1).contains(text)) return false;
        select(s, text);
        return true;
    }

    @Implementation
    protected boolean nativeSelectCandidateByText(long sessionId, String text) {
        Session s = sessions.get(sessionId);
        if (s == null || !candidates(s).contains(text)) return false;
        select(s, text);
        return true;
    }

    // ---- candidates ----

    static void select(Session s, String word) {
        if (s.latin()) {
            commit(s, word, s.input.length());
            return;
        }
        List<String> syl = t9(s) ? t9Segments(s) : syllables(s.input.toString());
        int used = 0;
        for (int i = 0; i < Math.min(word.length(), syl.size()); i++) used += syl.get(i).length();
        s.fixed.subList(0, Math.min(word.length(), s.fixed.size())).clear();
        commit(s, word, used);
    }

    /** Commits a word for the first letters of the input and learns it into the default dictionary. */
    static void commit(Session s, String word, int inputUsed) {
        s.commit.append(word);
        s.input.delete(0, Math.min(inputUsed, s.input.length()));
        if (s.input.length() > 0 && s.input.charAt(0) == '\'') s.input.deleteCharAt(0);
        if (word.length() > 1) learn("default", word);
    }

    static List<String> storedWords() {
        List<String> words = new ArrayList<>(hotwords);
        for (Set<String> d : userDicts.values()) words.addAll(d);
        return words;
    }

    static List<String> candidates(Session s) {
        String in = s.input.toString();
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (in.isEmpty()) return new ArrayList<>(out);
        if (t9(s)) return t9Candidates(s);
        if (s.latin()) {
            out.add(in);
            for (String w : storedWords()) {
                if (w.length() > in.length() && w.regionMatches(true, 0, in, 0, in.length())) out.add(w);
            }
            return new ArrayList<>(out);
        }
        List<String> syl = syllables(in);
        String joined = String.join("", syl);
        for (String w : storedWords()) {
            if (!w.isEmpty() && reading(w).equals(joined)) out.add(w);
        }
        for (String w : wordsByDigits.getOrDefault(digits(joined), List.of())) if (reading(w).equals(joined)) out.add(w);
        if (syl.size() > 1) {
            StringBuilder sentence = new StringBuilder();
            for (String y : syl) {
                List<String> chars = charsFor(y);
                if (chars.isEmpty()) break;
                sentence.append(chars.get(0));
            }
            if (sentence.length() > 1) out.add(sentence.toString());
        }
        out.addAll(charsFor(syl.get(0)));
        return new ArrayList<>(out);
    }

    static String comment(Session s, String word) {
        return s.latin() ? "" : reading(word);
    }

    /** The characters of a whole reading, or of every reading that a partial one begins. */
    static List<String> charsFor(String syllable) {
        index();
        List<String> exact = readings.get(syllable);
        if (exact != null) return exact;
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : readings.tailMap(syllable).entrySet()) {
            if (!e.getKey().startsWith(syllable)) break;
            out.addAll(e.getValue());
        }
        return out;
    }

    /** Splits pinyin into readings, longest first; apostrophes split too, an unknown rest stays whole. */
    static List<String> syllables(String input) {
        index();
        List<String> out = new ArrayList<>();
        for (String part : input.toLowerCase().split("'")) {
            int i = 0;
            while (i < part.length()) {
                int end = Math.min(part.length(), i + 6);
                while (end > i + 1 && !readings.containsKey(part.substring(i, end))) end--;
                if (!readings.containsKey(part.substring(i, end))) end = part.length();
                out.add(part.substring(i, end));
                i = end;
            }
        }
        if (out.isEmpty()) out.add("");
        return out;
    }

    static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    static String[] readingsOf(char c) {
        try {
            return PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
        } catch (Exception e) {
            return null;
        }
    }

    /** A word's reading: the first reading of each character, letters as they are. */
    static String reading(String word) {
        StringBuilder sb = new StringBuilder();
        for (char c : word.toCharArray()) {
            String[] r = readingsOf(c);
            sb.append(r != null && r.length > 0 ? r[0] : String.valueOf(Character.toLowerCase(c)));
        }
        return sb.toString();
    }

    static synchronized void index() {
        if (readings != null) return;
        TreeMap<String, List<String>> map = new TreeMap<>();
        String[] first = new String['\u9fa5' - '\u4e00' + 1];
        for (char c = '\u4e00'; c <= '\u9fa5'; c++) {
            String[] r = readingsOf(c);
            if (r == null || r.length == 0) continue;
            first[c - '\u4e00'] = r[0];
            for (String y : new LinkedHashSet<>(java.util.Arrays.asList(r))) {
                map.computeIfAbsent(y, k -> new ArrayList<>()).add(String.valueOf(c));
            }
        }
        // dict.txt's lines are "word count tag". Left out, to keep the index small: words of a character
        // without a reading, or of more than four characters.
        Map<String, Integer> count = new HashMap<>();
        Map<String, List<String>> words = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ShadowKeyboardEngine.class.getResourceAsStream("/dict.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split(" ");
                if (f.length < 2) continue;
                int n = Integer.parseInt(f[1]);
                if (f[0].length() > 4) continue;
                StringBuilder r = new StringBuilder();
                for (char c : f[0].toCharArray()) {
                    if (c < '\u4e00' || c > '\u9fa5' || first[c - '\u4e00'] == null) { r = null; break; }
                    r.append(first[c - '\u4e00']);
                }
                if (r == null) continue;
                if (count.put(f[0], n) == null && f[0].length() > 1) {
                    words.computeIfAbsent(digits(r.toString()), k -> new ArrayList<>()).add(f[0]);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (List<String> l : words.values()) l.sort(java.util.Comparator.comparingInt((String w) -> -count.get(w)));
        // A character whose first reading this is comes before one that only also reads so.
        for (Map.Entry<String, List<String>> e : map.entrySet()) {
            e.getValue().sort(java.util.Comparator.comparingInt((String a) -> first[a.charAt(0) - '\u4e00'].equals(e.getKey()) ? 0 : 1)
                    .thenComparingInt(a -> -count.getOrDefault(a, 0)));
        }
        Map<String, Long> weight = new HashMap<>();
        for (Map.Entry<String, List<String>> e : map.entrySet()) {
            long n = 0;
            for (String c : e.getValue()) n += count.getOrDefault(c, 0);
            weight.put(e.getKey(), n);
        }
        Map<String, List<String>> byDigits = new HashMap<>();
        for (String y : map.keySet()) byDigits.computeIfAbsent(digits(y), k -> new ArrayList<>()).add(y);
        for (List<String> l : byDigits.values()) l.sort(java.util.Comparator.comparingLong((String y) -> -weight.get(y)));
        readingsByDigits = byDigits;
        wordsByDigits = words;
        readings = map;
    }

    // ---- layouts ----

    /**
     * Rows of each layout (params[0]: 0 QWERTY, 1 T9, 2 numbers (a pad beside the sidebar, as T9's), 3 symbols): label, code and width in
     * tenths, tab-separated; a key with a code is a function key unless a digit's (T9's letters).
     */
    static final String[][][] LAYOUTS = {
        {
            {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
            {"a", "s", "d", "f", "g", "h", "j", "k", "l"},
            {"⇧\t65505\t15", "z", "x", "c", "v", "b", "n", "m", "⌫\t65288\t15"},
            {"123\t65406\t15", "中/英\t65515\t15", ",", "space\t32\t30", ".", "↵\t65293\t15"},
        },
        {
            {"\t65553\t16", "'\t39\t23", "ABC\t50\t23", "DEF\t51\t23", "⌫\t65288\t15"},
            {"\t65553\t16", "GHI\t52\t23", "JKL\t53\t23", "MNO\t54\t23", ",\t44\t15"},
            {"\t65553\t16", "PQRS\t55\t23", "TUV\t56\t23", "WXYZ\t57\t23", ".\t46\t15"},
            {"123\t65406\t16", "中/英\t65515\t23", "space\t32\t46", "↵\t65293\t15"},
        },
        {
            {"\t65553\t16", "1\t49\t23", "2\t50\t23", "3\t51\t23", "⌫\t65288\t15"},
            {"\t65553\t16", "4\t52\t23", "5\t53\t23", "6\t54\t23", ".\t46\t15"},
            {"\t65553\t16", "7\t55\t23", "8\t56\t23", "9\t57\t23", "@\t64\t15"},
            {"abc\t65406\t16", "#+=\t65407\t23", "0\t48\t23", "space\t32\t23", "↵\t65293\t15"},
        },
        {
            {"[", "]", "{", "}", "#", "^", "*", "+", "=", "_"},
            {"\\", "|", "~", "<", ">", "$", "€", "£", "¥"},
            {"123\t65407\t15", "…", "·", "`", "«", "»", "°", "⌫\t65288\t15"},
            {"abc\t65406\t20", "space\t32\t60", "↵\t65293\t20"},
        },
    };

    @Implementation
    protected long nativeComputeLayout(int widthPx, int heightPx, int densityDpi, int keyHeight, float bottomBarHeight,
            float shiftRightMarginPx, float scaleX, float scaleY, float bottomInset, float[] params) {
        if (widthPx <= 0 || heightPx <= 0) return 0;
        Layout l = new Layout(params.clone());
        int kind = params.length > 0 ? (int) params[0] : 0;
        String[][] rows = LAYOUTS[kind < LAYOUTS.length && LAYOUTS[kind].length > 0 ? kind : 0];
        float rowH = (heightPx - bottomInset) / rows.length;
        for (int r = 0; r < rows.length; r++) {
            int units = 0;
            for (String k : rows[r]) units += width(k);
            float unit = widthPx / 100f;
            float x = (100 - units) * unit / 2;
            for (int c = 0; c < rows[r].length; c++) {
                String[] k = rows[r][c].split("\t");
                float w = width(rows[r][c]) * unit;
                l.rects.add(new float[] {x, r * rowH, x + w, (r + 1) * rowH, (r + 0.5f) * rowH, x + w / 2, rowH, 1f});
                int code = k.length > 1 ? Integer.parseInt(k[1]) : k[0].charAt(0);
                l.meta.add(new int[] {code, r, c, k.length > 1 && !Character.isDigit(code) ? 1 : 0, 0});
                l.labels.add(k[0]);
                x += w;
            }
        }
        long id = ids.incrementAndGet();
        layouts.put(id, l);
        return id;
    }

    static int width(String key) {
        String[] k = key.split("\t");
        return k.length > 2 ? Integer.parseInt(k[2]) : 10;
    }

    @Implementation
    protected int nativeLayoutKeyCount(long handle) {
        return layouts.get(handle).labels.size();
    }

    @Implementation
    protected float[] nativeLayoutKeyGeometry(long handle) {
        Layout l = layouts.get(handle);
        float[] out = new float[l.rects.size() * 8];
        for (int i = 0; i < l.rects.size(); i++) System.arraycopy(l.rects.get(i), 0, out, i * 8, 8);
        return out;
    }

    @Implementation
    protected int[] nativeLayoutKeyMeta(long handle) {
        Layout l = layouts.get(handle);
        int[] out = new int[l.meta.size() * 5];
        for (int i = 0; i < l.meta.size(); i++) System.arraycopy(l.meta.get(i), 0, out, i * 5, 5);
        return out;
    }

    @Implementation
    protected String[] nativeLayoutKeyLabels(long handle) {
        return layouts.get(handle).labels.toArray(new String[0]);
    }

    @Implementation
    protected String[] nativeLayoutKeyBadges(long handle) {
        String[] out = new String[nativeLayoutKeyCount(handle)];
        java.util.Arrays.fill(out, "");
        return out;
    }

    @Implementation
    protected float[] nativeLayoutParams(long handle) {
        return layouts.get(handle).params;
    }

    @Implementation
    protected void nativeReleaseLayout(long handle) {
        layouts.remove(handle);
    }

    @Implementation
    protected int nativeHitTestKey(long handle, float x, float y) {
        Layout l = layouts.get(handle);
        if (l == null) return -1;
        for (int i = 0; i < l.rects.size(); i++) {
            float[] r = l.rects.get(i);
            if (x >= r[0] && x < r[2] && y >= r[1] && y < r[3]) return i;
        }
        return -1;
    }

    @Resetter
    public static void reset() {
        userDicts.clear();
        hotwords.clear();
        sessions.clear();
        layouts.clear();
    }
}
