// Stand-in for the native keyboard engine (KeyboardEngine's native methods): only the user dictionaries.
package shadows;

import com.velriria.funaudio.cosyvoice.KeyboardEngine;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** The learned words of each user dictionary by name; tests put words in, clearing empties one. */
@Implements(KeyboardEngine.class)
public class ShadowKeyboardEngine {
    public static final Map<String, Set<String>> userDicts = new HashMap<>();

    /** For tests: a word the keyboard learned into a user dictionary. */
    public static void learn(String dictName, String word) {
        userDicts.computeIfAbsent(dictName, k -> new LinkedHashSet<>()).add(word);
    }

    @Implementation
    protected boolean nativeClearUserDict(String dictName) {
        userDicts.remove(dictName);
        return true;
    }

    @Resetter
    public static void reset() {
        userDicts.clear();
    }
}
