/*
 * Drives an input method service under Robolectric the way the system and a user would. It builds
 * an activity with a single-line field, or takes a given screen and field, creates the service and
 * puts its input view into the layout. It then starts input through InputMethodService's hidden
 * start method and its hidden visible flag. Tests call type, which splits text into key names and
 * hands each to tapKey. tapKey picks a gesture by the name's prefix, finds the target key,
 * candidate, tab or view, dispatches synthetic MotionEvents and then runs the main looper so
 * posted work settles. A constructor must finish before any tap, since every lookup starts from
 * the input view and service it sets up.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.velriria.funaudio.cosyvoice.KeyboardGeometry;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;

/**
 * The system's part when a text field is focused: a plain activity with an EditText, the input
 * method service created, its input view shown under the field and input started on the field;
 * and the finger, which taps the keys the keyboard draws.
 */
public final class ImeHost {
    /**
     * The activity whose window holds the input view in both constructors; its package name goes
     * into the EditorInfo when input starts.
     */
    public final Activity activity;
    public final EditText field;
    /**
     * The service under test; tapKey, bubble and the panel helpers cast it to the app's service
     * class, so those labels work only with that class.
     */
    public final InputMethodService service;
    /**
     * The view from onCreateInputView, added to the activity's layout so it is measured and laid
     * out; key lookups and centre coordinates are relative to it.
     */
    public final View inputView;

    public ImeHost(Class<? extends InputMethodService> c, int imeOptions) throws Exception {
        // setup() takes the activity through create, start and resume, so views attached
        // afterwards are laid out in a resumed window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The network has the internet before the service is created, so its creation already sees
        // a connected Wi-Fi network.
        network(activity, true);
        field = new EditText(activity);
        field.setSingleLine(true);
        field.setImeOptions(imeOptions);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(field, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        service = Robolectric.buildService(c).create().get();
        inputView = service.onCreateInputView();
        // The empty weighted filler between the field and the keyboard takes the leftover height,
        // which pushes the input view to the bottom of the screen.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        root.addView(new View(activity), lp);
        root.addView(inputView);
        activity.setContentView(root);
        // Focus comes before startInput, because the InputConnection is built from this field and
        // key events are dispatched to it.
        field.requestFocus();
        startInput();
    }

    /**
     * The keyboard a screen asks for on its focused field (showSoftInput): its input view over the
     * screen's bottom, as the system's keyboard window is, and input started on the field.
     */
    public ImeHost(Class<? extends InputMethodService> c, Activity activity, EditText field) throws Exception {
        this.activity = activity;
        this.field = field;
        network(activity, true);
        service = Robolectric.buildService(c).create().get();
        inputView = service.onCreateInputView();
        // addContentView puts the view into the activity's content frame, so FrameLayout params
        // with bottom gravity lay it over the screen's lower edge.
        activity.addContentView(inputView, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        field.requestFocus();
        startInput();
    }

    /**
     * The steps run in a fixed order: the field fills the EditorInfo, the hidden doStartInput
     * binds the connection, and onStartInputView follows. After that the watcher is registered,
     * the decor is marked visible, and the looper runs.
     */
    private void startInput() throws Exception {
        EditorInfo info = new EditorInfo();
        // Key events the keyboard sends reach the focused field, as the system's input manager delivers them.
        InputConnection ic = new android.view.inputmethod.InputConnectionWrapper(field.onCreateInputConnection(info), false) {
            @Override
            public boolean sendKeyEvent(android.view.KeyEvent event) {
                return field.dispatchKeyEvent(event);
            }
        };
        // The system names the field's app and view, as InputMethodManager does when input starts.
        info.packageName = activity.getPackageName();
        info.fieldId = field.getId();
        // doStartInput is not public, so it is reached by reflection; if the Android level lacks
        // it, NoSuchMethodException makes the constructor fail.
        Method start = InputMethodService.class.getDeclaredMethod("doStartInput", InputConnection.class, EditorInfo.class, boolean.class);
        start.setAccessible(true);
        // The false is the restarting flag, here and in onStartInputView: this is always a fresh
        // start of input, not a restart on the same field.
        start.invoke(service, ic, info, false);
        service.onStartInputView(info, false);
        // Each change of the field's text reaches the keyboard, as InputMethodManager reports it.
        field.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // The old selection is passed as -1, -1 because nothing tracks it. The composing range
            // is read from the Editable's spans, so the service sees the current composing text,
            // or -1 when there is none.
            @Override public void afterTextChanged(android.text.Editable s) {
                service.onUpdateSelection(-1, -1, field.getSelectionStart(), field.getSelectionEnd(),
                        android.view.inputmethod.BaseInputConnection.getComposingSpanStart(s),
                        android.view.inputmethod.BaseInputConnection.getComposingSpanEnd(s));
            }
        });
        // The keyboard's window is shown, as the system shows it over the focused field.
        java.lang.reflect.Field shown = InputMethodService.class.getDeclaredField("mDecorViewVisible");
        shown.setAccessible(true);
        shown.setBoolean(service, true);
        // Runs whatever the start of input posted, and lets the service's threads report back.
        idle();
    }

    /**
     * The phone's network: on Wi-Fi with the internet (Robolectric's default network lacks the
     * internet capability), or without it; a registered network callback hears it come back.
     */
    public static void network(android.content.Context context, boolean internet) {
        // Each call builds fresh capabilities with the Wi-Fi transport, and the internet
        // capability only when asked. Going offline replaces the capabilities and tells no
        // callback, so listeners see the loss only by querying.
        android.net.ConnectivityManager cm = context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        if (internet) {
            // Every callback the connectivity shadow holds gets onAvailable for the active
            // network, as when connectivity comes back.
            for (android.net.ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
                cb.onAvailable(cm.getActiveNetwork());
            }
        }
    }

    /** Lets the main thread run what is posted to it while the service's own threads work. */
    public static void idle() throws InterruptedException {
        // Twenty rounds of idling plus a 10 ms sleep give background threads about 200 ms of real
        // time to post results. The final idle runs what they posted during the last sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public KeyboardView2 keyboard() {
        return find(inputView, KeyboardView2.class);
    }

    /**
     * A depth-first search that checks the view itself first and then the children in order. It
     * returns the first match, or null when the subtree has none.
     */
    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps a view at a point, as a finger would. */
    public static void tap(View v, float x, float y) {
        // Down and up share the down time and differ by 50 ms of event time. The idle afterwards
        // runs the click handling that View posts when it gets the up.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a view at a point past the long-press timeout, then lifts. */
    public static void longPress(View v, float x, float y) {
        // idleFor advances the paused looper's clock 100 ms past the long-press timeout, so the
        // long-press runnable fires before the up. The up's event time is read after the clock has
        // moved.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the key with this label at the centre the keyboard reports for it; "hold:label" holds it for a second. */
    public void tapKey(String label) {
        // The checks run in this order: special names and prefixes first, then keyboard labels,
        // then candidates, then 9-key letters, then any shown text. A key whose label equals a
        // special name such as expand or clipboard is never reached by its label.
        if (label.equals("expand")) {
            View expand = ((com.velriria.funaudio.cosyvoice.FunAudioInputMethodService) service).keyboardContainer.getCandidateExpandBtn();
            tap(expand, expand.getWidth() / 2f, expand.getHeight() / 2f);
            return;
        }
        // Every name starting with bubble or fan, such as bubbletap or fanhold:x, is left wholly
        // to bubble.
        if (label.startsWith("bubble") || label.startsWith("fan")) {
            bubble(label);
            return;
        }
        if (label.startsWith("height")) {
            // substring(6) passes "" for height and ":top:-40" for height:top:-40, which is why
            // heightAdjust matches on a leading colon.
            heightAdjust(label.substring(6));
            return;
        }
        if (label.startsWith("tab:")) {
            // The mode tab strip's tab with this label.
            com.velriria.funaudio.cosyvoice.ModeTabSwitcherView strip = find(inputView, com.velriria.funaudio.cosyvoice.ModeTabSwitcherView.class);
            // A tab matches by its visible label or by its tabId; the first match in strip order
            // is tapped, and an unknown name throws.
            for (int i = 0; i < strip.getTabCount(); i++) {
                // The voice tab, an icon, by its id: {tab:voice}.
                if (strip.getTabs().get(i).getLabel().equals(label.substring(4)) || strip.getTabs().get(i).tabId.equals(label.substring(4))) {
                    View tab = strip.getTabView(i);
                    tap(tab, tab.getWidth() / 2f, tab.getHeight() / 2f);
                    return;
                }
            }
            throw new IllegalArgumentException("no tab " + label);
        }
        if (label.equals("clipboard")) {
            // The shortcut bar's clipboard entry, as its code calls the service.
            com.velriria.funaudio.cosyvoice.FunAudioInputMethodService.onClipboardEntryTap((com.velriria.funaudio.cosyvoice.FunAudioInputMethodService) service);
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        if (label.startsWith("rowswipe:")) {
            // A finger slides a shown row of that text 80 dp to the left and lifts.
            View row = shown(inputView, label.substring(9));
            if (row == null) throw new IllegalArgumentException("not shown: " + label);
            float[] c = centre(row);
            // With a density of 2, the finger ends 160 px left of the row's centre.
            float to = c[0] - 80 * row.getResources().getDisplayMetrics().density;
            long t = SystemClock.uptimeMillis();
            inputView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
            // Two moves, to halfway and then to the end, give the row a slide to track before the
            // up. The 500 ms of looper time lets time-based animations finish.
            inputView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (c[0] + to) / 2, c[1], 0));
            inputView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, c[1], 0));
            inputView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, c[1], 0));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return;
        }
        if (label.equals("rowdelete")) {
            // The finger taps the delete button a row's slide revealed (an icon without a label).
            float[] c = centre(((com.velriria.funaudio.cosyvoice.FunAudioInputMethodService) service).keyboardContainer.getClipboardPanel().openPanel.arrow);
            tap(inputView, c[0], c[1]);
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        KeyboardView2 kb = keyboard();
        // The active geometry gives each key's label and centre in the keyboard view's own
        // coordinates.
        KeyboardGeometry g = kb.activeGeometry;
        if (label.startsWith("swipe:")) {
            // A finger slides from the space bar by that many caret steps (negative: to the left), then ",m" lines (negative: up).
            int space = java.util.Arrays.asList(g.getLabels()).indexOf("space");
            // Appending ",0" gives a default line count: swipe:3 becomes ["3","0"], and swipe:3,-1
            // becomes ["3","-1","0"] with the extra entry ignored.
            String[] steps = (label.substring(6) + ",0").split(",");
            // Each step is the space step converted to pixels plus one pixel, so every step
            // clearly passes a step boundary instead of landing exactly on one.
            float step = KeyboardView2.SPACE_STEP_DP * kb.getResources().getDisplayMetrics().density + 1;
            float x = g.getKeyX(space), y = g.getKeyY(space);
            // Lines use the same step length as caret steps: swipe:-2,1 ends two steps left of the
            // space bar's centre and one step below it.
            float to = x + Integer.parseInt(steps[0]) * step, toY = y + Integer.parseInt(steps[1]) * step;
            long t = SystemClock.uptimeMillis();
            kb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            kb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, toY, 0));
            kb.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, toY, 0));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        if (label.startsWith("page:") || label.startsWith("voicepage:")) {
            // A finger slides across the keys (or the voice panel) from their middle by that percent of the width (negative: to the left).
            if (label.startsWith("voice")) kb = null;
            View v = kb != null ? kb : ((com.velriria.funaudio.cosyvoice.FunAudioInputMethodService) service).voicePanel;
            // On the voice panel the finger lands under its buttons (at the middle lies the Ask pill, which takes the touch).
            float x = v.getWidth() / 2f, y = kb != null ? v.getHeight() / 2f : v.getHeight() - 2, to = x + Float.parseFloat(label.substring(label.indexOf(':') + 1)) * v.getWidth() / 100;
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x + to) / 2, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        if (label.startsWith("delswipe:")) {
            swipeDeleteKey(Float.parseFloat(label.substring(9)));
            return;
        }
        if (label.startsWith("copy:")) {
            // Another app copies this text to the system clipboard.
            android.content.ClipboardManager cm = (android.content.ClipboardManager) service.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            // Another app's copy is imitated by setting an unlabelled plain-text clip on the
            // clipboard service.
            cm.setPrimaryClip(android.content.ClipData.newPlainText("", label.substring(5)));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        if (label.startsWith("kbdelswipe:")) {
            // The keyboard's delete key is found by its label; swipe then turns the key's local
            // centre into screen coordinates.
            int del = java.util.Arrays.asList(g.getLabels()).indexOf("⌫");
            swipe(kb, g.getKeyX(del), g.getKeyY(del), Float.parseFloat(label.substring(11)));
            return;
        }
        // The hold: prefix applies to keyboard keys, candidates and shown views; 9-key letters are
        // always tapped.
        boolean hold = label.startsWith("hold:");
        if (hold) label = label.substring(5);
        for (int i = 0; i < g.getKeyCount(); i++) {
            // Labels must match exactly, and the first key with that label is used.
            if (g.getLabels()[i].equals(label)) {
                if (!hold) {
                    tap(kb, g.getKeyX(i), g.getKeyY(i));
                    return;
                }
                long t = SystemClock.uptimeMillis();
                kb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, g.getKeyX(i), g.getKeyY(i), 0));
                // The key is held for one second of looper time, so repeat or long-press handling
                // scheduled on the clock runs before the up.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                kb.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, g.getKeyX(i), g.getKeyY(i), 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A candidate shown on the candidate bar: tapped (or held) at its middle.
        com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView bar = find(inputView, com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView.class);
        // itemPositions holds boundaries, so candidate i spans positions i to i+1; with {0, 80,
        // 200}, candidate 1 is tapped at x 140. The index must be below length minus one.
        int shownAt = bar.candidates.indexOf(label);
        if (bar.isShown() && shownAt >= 0 && shownAt < bar.itemPositions.length - 1) {
            float x = (bar.itemPositions[shownAt] + bar.itemPositions[shownAt + 1]) / 2, y = bar.getHeight() / 2f;
            if (hold) longPress(bar, x, y); else tap(bar, x, y);
            return;
        }
        // A letter on the 9 keys: the key that holds it.
        for (int i = 0; label.length() == 1 && i < g.getKeyCount(); i++) {
            if (g.getLabels()[i].length() > 1 && g.getLabels()[i].contains(label.toUpperCase())) {
                tap(kb, g.getKeyX(i), g.getKeyY(i));
                return;
            }
        }
        // Else a shown view of that text in the input view (a panel's button or row), once laid out.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        View v = shown(inputView, label);
        if (v == null) throw new IllegalArgumentException("no key " + label);
        float[] c = centre(v);
        // The tap goes through the input view at the target's centre, so hit testing picks the
        // receiver and an overlapping view that takes touches gets it.
        if (hold) longPress(inputView, c[0], c[1]); else tap(inputView, c[0], c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** The shown text view of that text under v. */
    public static View shown(View v, String text) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped; the text must equal the name exactly.
        if (!v.isShown()) return null;
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A view's centre in the input view's coordinates. */
    public float[] centre(View v) {
        // The difference of the two window locations is the view's offset inside the input view;
        // half its size is added to get the centre.
        int[] at = new int[2], root = new int[2];
        v.getLocationInWindow(at);
        inputView.getLocationInWindow(root);
        return new float[] {at[0] - root[0] + v.getWidth() / 2f, at[1] - root[1] + v.getHeight() / 2f};
    }

    /**
     * The floating bubble: {bubble} collapses the keyboard to it (the service's collapseToBubble,
     * which the shortcut bar's button calls), {bubbletap} taps it (its fan menu opens and is printed),
     * {bubbledrag:dx,dy} drags it by dp, {fan:label} taps the fan menu's item of that label,
     * {fanhold:label} holds it for a second, then lifts.
     */
    public void bubble(String label) {
        com.velriria.funaudio.cosyvoice.FunAudioInputMethodService s = (com.velriria.funaudio.cosyvoice.FunAudioInputMethodService) service;
        com.velriria.funaudio.cosyvoice.ui.widgets.FloatingPanelContainer p = s.bubbleView;
        if (label.equals("bubble")) {
            // The keyboard's own window, shown as the system shows it: the fan menu's delete
            // capsule is anchored to its decor.
            if (!service.getWindow().isShowing()) {
                try {
                    Method token = service.getWindow().getClass().getDeclaredMethod("setToken", android.os.IBinder.class);
                    token.setAccessible(true);
                    token.invoke(service.getWindow(), new android.os.Binder());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                service.getWindow().show();
            }
            s.collapseToBubble();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        long t = SystemClock.uptimeMillis();
        if (label.startsWith("fan")) {
            // The menu's window spans the screen from its top-left: the chip's centre in screen pixels.
            com.velriria.funaudio.cosyvoice.ui.widgets.RadialMenuView menu = p.fanMenu.bubbleView;
            // A linear search for the item's label with no bound, so a label not in the menu ends
            // in an IndexOutOfBoundsException from get.
            int i = 0;
            while (!p.fanMenu.items.get(i).label.equals(label.substring(label.indexOf(':') + 1))) i++;
            // The layout's xs and ys hold each item's centre in the menu view's coordinates, which
            // are screen pixels for this full-screen window.
            float x = menu.getLayout().xs[i], y = menu.getLayout().ys[i];
            menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            if (label.startsWith("fanhold:")) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            menu.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        int[] loc = new int[2];
        p.getLocationOnScreen(loc);
        View b = p.bubbleView;
        // The bubble's centre in the container's coordinates, from its left and top inside the
        // container.
        float x = b.getLeft() + b.getWidth() / 2f, y = b.getTop() + b.getHeight() / 2f;
        float dx = 0, dy = 0;
        if (label.startsWith("bubbledrag:")) {
            float d = b.getResources().getDisplayMetrics().density;
            dx = Float.parseFloat(label.substring(11).split(",")[0]) * d;
            dy = Float.parseFloat(label.substring(11).split(",")[1]) * d;
        }
        // bubbletap sends down and up. Every other name, including a bare prefix, sends down, two
        // moves and up, with no drag offset unless it is bubbledrag.
        int[] actions = label.equals("bubbletap") ? new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}
                : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // f is the share of the drag: with four events the divisor is 2, so the events get 0,
            // 0.5, 1 and 1. With two, 1/0 is infinite and is clamped to 1.
            float f = i == 0 ? 0 : Math.min(1, i / (actions.length - 2f));
            // Screen coordinates as the raw ones, the container's own as its x and y.
            MotionEvent e = MotionEvent.obtain(t, t + 50 * i, actions[i], loc[0] + x + dx * f, loc[1] + y + dy * f, 0);
            // offsetLocation shifts x and y into the container's coordinates but leaves the raw
            // coordinates in screen pixels, as drag code reading raw positions expects.
            e.offsetLocation(-loc[0], -loc[1]);
            p.dispatchTouchEvent(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Once the gesture has settled, an open fan menu's items are printed to standard output,
        // with (off) after disabled ones.
        if (p.fanMenu.showing) {
            StringBuilder items = new StringBuilder("fan menu:");
            for (com.velriria.funaudio.cosyvoice.ui.widgets.FanMenuItem item : p.fanMenu.items) items.append(' ').append(item.label).append(item.enabled ? "" : " (off)");
            System.out.println(items);
        }
    }

    /** The voice panel's page: its tab is tapped unless the panel shows. */
    public void voicePage() {
        // The voice tab is tapped only when the panel is not visible, so calling this again leaves
        // the page as it is.
        if (((com.velriria.funaudio.cosyvoice.FunAudioInputMethodService) service).voicePanel.getVisibility() != View.VISIBLE) tapKey("tab:voice");
    }

    /** A finger on the voice panel's delete key slides dy dp (negative: up), pauses there and lifts; 0 taps it. */
    public void swipeDeleteKey(float dyDp) {
        voicePage();
        // The swipe is in the delete button's own coordinates, from its centre.
        View del = ((com.velriria.funaudio.cosyvoice.FunAudioInputMethodService) service).voicePanel.binding.deleteButton;
        swipe(del, del.getWidth() / 2f, del.getHeight() / 2f, dyDp);
    }

    /**
     * The height adjust: {height} taps Tools and the function panel's Keyboard height item;
     * {height:top:-40} slides its top strip 40 dp up (bottom,
     * left, right its other strips, left and right sideways); {height:Reset} / {height:Save} tap its buttons;
     * {height:floating} shows the floating keyboard's adjust overlay over the voice panel ({height:Confirm} closes it).
     */
    public void heightAdjust(String what) {
        com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView vp = ((com.velriria.funaudio.cosyvoice.FunAudioInputMethodService) service).voicePanel;
        com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardHeightAdjustOverlay overlay = vp.popupPanel;
        if (what.isEmpty()) {
            // The voice page's shortcut bar opens the function panel, whose item opens the overlay.
            voicePage();
            // The looper runs between the two taps, so whatever the Tools tap posts has run before
            // the item is looked up.
            Start.tapShown(activity, "Tools");
            shadowOf(Looper.getMainLooper()).idle();
            Start.tapShown(activity, "Keyboard height");
        } else if (what.equals(":floating")) {
            // The floating keyboard's adjust, as the floating container opens it over the voice panel.
            voicePage();
            vp.showFloatingAdjust();
        } else if (what.startsWith(":top:") || what.startsWith(":bottom:") || what.startsWith(":left:") || what.startsWith(":right:")) {
            // The card's first and last rows are the top and bottom strips; the side strips follow the card.
            ViewGroup card = (ViewGroup) overlay.getChildAt(0);
            // Splitting ":top:-40" gives ["", "top", "-40"], so edge[1] names the strip and
            // edge[2] holds the dp.
            String[] edge = what.split(":");
            View strip = edge[1].equals("top") ? card.getChildAt(0) : edge[1].equals("bottom") ? card.getChildAt(card.getChildCount() - 1)
                    : overlay.getChildAt(edge[1].equals("left") ? 1 : 2);
            float d = Float.parseFloat(edge[2]);
            boolean sideways = edge[1].equals("left") || edge[1].equals("right");
            // The side strips move only along x, and the top and bottom strips only along y.
            swipe(strip, strip.getWidth() / 2f, strip.getHeight() / 2f, sideways ? d : 0, sideways ? 0 : d);
        } else {
            // The floating overlay takes precedence whenever it exists. The button's parent row is
            // tapped at its centre, not the text view itself.
            View button = findText(vp.floatingAdjustOverlay != null ? vp.floatingAdjustOverlay : overlay, what.substring(1));
            View row = (View) button.getParent();
            tap(row, row.getWidth() / 2f, row.getHeight() / 2f);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike shown, there is no visibility check, and contentEquals compares the CharSequence
     * directly; the search is depth-first, first match wins, and none gives null.
     */
    private static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** A finger on a view at (kx, ky) slides dy dp (negative: up), pauses there and lifts; 0 taps there. */
    public static void swipe(View del, float kx, float ky, float dyDp) {
        swipe(del, kx, ky, 0, dyDp);
    }

    /** A finger on a view at (kx, ky) slides dx, dy dp, pauses there and lifts; 0, 0 taps there. */
    public static void swipe(View del, float kx, float ky, float dxDp, float dyDp) {
        int[] loc = new int[2];
        del.getLocationOnScreen(loc);
        // The finger's start in screen pixels: the view's screen location plus the point in its
        // own coordinates.
        float x = loc[0] + kx, y = loc[1] + ky;
        float toY = y + dyDp * del.getResources().getDisplayMetrics().density;
        float toX = x + dxDp * del.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // A zero distance sends only down and up. Otherwise both moves go to the end point 50 ms
        // apart, which is the pause before the up.
        int[] actions = dyDp == 0 && dxDp == 0 ? new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}
                : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Screen coordinates as the raw ones, the key's own as its x and y.
            MotionEvent e = MotionEvent.obtain(t, t + 50 * i, actions[i], i == 0 ? x : toX, i == 0 ? y : toY, 0);
            e.offsetLocation(-loc[0], -loc[1]);
            del.dispatchTouchEvent(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text key by key: a space taps the space bar, an upper-case letter shift first, {label} any key, {expand} the candidate bar's expand control, {swipe:n} n caret steps along the space bar, {swipe:n,m} then m lines up (negative) or down by arrow keys, {delswipe:dy} a slide of dy dp on the voice panel's delete key, {kbdelswipe:dy} on the keyboard's, {copy:text} another app copying text, {clipboard} the shortcut bar's clipboard entry, {rowswipe:text} a slide to the left on a row, {rowdelete} a tap on the delete button it revealed, {text} else a shown view of that text, {page:-60} a slide across the keys by 60% of their width (negative: left), {voicepage:60} one across the voice panel, {tab:label} a tab of the mode strip ({tab:voice} its voice tab), {bubble...} / {fan...} the floating bubble (see bubble); on the 9 keys a letter taps the key that holds it. */
    public void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A '{' with no later '}' is typed as a plain character. Braces do not nest: "{a{b}"
            // sends the name "a{b".
            if (c == '{' && text.indexOf('}', i) > i) {
                int end = text.indexOf('}', i);
                tapKey(text.substring(i + 1, end));
                i = end;
            } else if (c == ' ') {
                // A space in the text always taps the key labelled space, never a shown view.
                tapKey("space");
            } else {
                // An upper-case letter taps shift and then its lower-case key: "Hi" sends shift,
                // h, i.
                if (Character.isUpperCase(c)) tapKey("⇧");
                tapKey(String.valueOf(Character.toLowerCase(c)));
            }
        }
    }
}
