/*
 * Drives the keyboard's voice panel in Robolectric tests by sending taps and raw touch events,
 * then running the main looper so that posted work executes. Each public flow (dictate, hold, qa,
 * results, toastAction) first reaches the voice page through the host. It then runs the Microphone
 * for the speech length plus a second. Finally it polls the panel's state with 50 ms sleeps and
 * looper idles, because recognition runs outside the looper in real time. The view searches
 * labelled and withText walk the tree depth-first and return the first match. The only shared
 * state is the host's service, activity and field, reached through casts to the service class.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder;
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService;
import com.velriria.funaudio.cosyvoice.ui.widgets.QaSearchPanelView;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;
import java.time.Duration;

/**
 * The finger on the keyboard's voice button: a tap starts recording, the microphone is heard out,
 * a second tap stops, then the result is awaited (pocketsphinx runs in real time). Or the button
 * is held while the microphone is heard out, then released.
 */
public final class VoiceTap {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private VoiceTap() {}

    /** Taps to record, lets [audioMs] of speech play, taps to stop and waits for the round to end. */
    public static void dictate(ImeHost host, long audioMs) throws InterruptedException, java.io.IOException {
        host.voicePage();
        // The cast assumes the host runs FunAudioInputMethodService; any other service throws
        // ClassCastException here.
        VoiceInputPanelView panel = ((FunAudioInputMethodService) host.service).voicePanel;
        // Null when no memo service is current; the steady and play steps are then skipped.
        SelreTraService memo = SelreTraHolder.INSTANCE.getCurrentService();
        // With a memo recording the user speaks once the tap has paused it (its capture drops the read it had in hand).
        if (memo != null) Microphone.steady(host.activity.getApplication());
        // -Dmic=ask: the microphone is not allowed yet; the tap opens the app's page that asks, the user allows and taps again.
        if ("ask".equals(System.getProperty("mic"))) shadowOf(host.activity.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        ImeHost.tap(panel.binding.voiceArea, 10, 10);
        // If the first tap did not reach RECORDING, a permission page may have opened.
        // allowMicrophone returns true only when it found and granted such a page, and only then
        // is the second tap made. Otherwise the flow goes on without a recording.
        if (panel.getPanelState() != VoiceInputPanelView.PanelState.RECORDING && allowMicrophone(host)) ImeHost.tap(panel.binding.voiceArea, 10, 10);
        if (memo != null) System.out.println("memo while recording: " + memo.state);
        if (memo != null) Microphone.play(host.activity.getApplication(), Microphone.lastWav);
        // -Dhide=<ms>: the system hides the keyboard that long while it records, then shows it again.
        if (System.getProperty("hide") != null) {
            host.service.onWindowHidden();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(System.getProperty("hide"))));
            host.service.onWindowShown();
            System.out.println("shown again: " + panel.getPanelState());
            // Nothing is recording after the keyboard came back, so the method returns without a
            // stop tap or a wait.
            if (panel.getPanelState() != VoiceInputPanelView.PanelState.RECORDING) return;
        }
        // Runs one second longer than the speech, e.g. 3000 ms of audio runs 4000 ms.
        Microphone.run(audioMs + 1000);
        ImeHost.tap(panel.binding.voiceArea, 10, 10);
        awaitResult(panel);
    }

    /** The page the tap opened to ask for the microphone, if any: Android starts it and the user allows what it asks. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static boolean allowMicrophone(ImeHost host) {
        android.app.Application app = host.activity.getApplication();
        // Takes the next queued intent from the shadow application; null means the tap started no
        // page.
        android.content.Intent page = shadowOf(app).getNextStartedActivity();
        if (page == null) return false;
        android.app.Activity asking;
        try {
            // Builds the page from the intent's component class by reflection. The raw Class cast
            // satisfies buildActivity's generic parameter, and setup drives the page through
            // create, start and resume.
            asking = (android.app.Activity) org.robolectric.Robolectric.buildActivity((Class) Class.forName(page.getComponent().getClassName()), page).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Its hint card shows, then the system's request half a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        System.out.println("page: " + page.getComponent().getShortClassName() + " asks " + java.util.Arrays.toString(asked.requestedPermissions) + ", allowed");
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A fresh int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // Runs whatever the page posted in reaction to the grant, such as closing itself.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Holds the button past the long-press timeout, lets [audioMs] of speech play, releases and waits. */
    public static void hold(ImeHost host, long audioMs) throws InterruptedException {
        // A zone of -1 skips the move, so the finger lifts where it went down.
        hold(host, audioMs, -1);
    }

    /**
     * As [hold], the finger moved over long-press zone [zone] (0 cancel, 1 translation, 2 lock) before it lifts
     * there; recording over lock goes on until a tap stops it.
     */
    public static void hold(ImeHost host, long audioMs, int zone) throws InterruptedException {
        host.voicePage();
        VoiceInputPanelView panel = ((FunAudioInputMethodService) host.service).voicePanel;
        press(panel.binding.voiceArea, MotionEvent.ACTION_DOWN, 10, 10);
        // Advances looper time past the long-press timeout by 100 ms so the long-press callback
        // fires before the speech plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        Microphone.run(audioMs + 1000);
        float[] at = {10, 10};
        if (zone >= 0) {
            com.velriria.funaudio.cosyvoice.ui.widgets.LongPressOverlayView overlay = ImeHost.find(panel, com.velriria.funaudio.cosyvoice.ui.widgets.LongPressOverlayView.class);
            int[] o = new int[2];
            overlay.getLocationOnScreen(o);
            // Aims at the midpoint of the zone's first two points, offset by the overlay's screen
            // position. For example, an overlay at (0, 200) with points 100, 0, 300, 80 gives
            // (200, 240).
            float[] p = overlay.zonePolicy.zones.get(zone).points;
            at = new float[] {o[0] + (p[0] + p[2]) / 2, o[1] + (p[1] + p[3]) / 2};
            press(panel.binding.voiceArea, MotionEvent.ACTION_MOVE, at[0], at[1]);
            System.out.println("held over zone " + zone + ": " + panel.getPanelState());
        }
        press(panel.binding.voiceArea, MotionEvent.ACTION_UP, at[0], at[1]);
        System.out.println("released: " + panel.getPanelState());
        // Still RECORDING after the release means the lock zone kept it going, so a tap stops it.
        if (panel.getPanelState() == VoiceInputPanelView.PanelState.RECORDING) ImeHost.tap(panel.binding.voiceArea, 10, 10);
        // Zone 0 cancels the round and no COMPLETED state would come, so the wait is skipped.
        if (zone != 0) awaitResult(panel);
    }

    /**
     * Opens the result page of the last round and taps its buttons by their labels, one after
     * another (e.g. "Polished,Organize"), each given a second for the server's answer.
     */
    public static void results(ImeHost host, String labels) throws InterruptedException {
        VoiceInputPanelView panel = ((FunAudioInputMethodService) host.service).voicePanel;
        ImeHost.tap(panel.binding.resultSwitchEntry, 5, 5);
        for (String label : labels.split(",")) {
            // The match may be the label's parent group when the label itself is not clickable.
            View v = withText(panel.binding.pageContainer, label.trim());
            if (v == null) throw new IllegalArgumentException("no button on the result page: " + label);
            ImeHost.tap(v, 5, 5);
            // Twenty rounds of a 50 ms sleep and an idle give the server about one second of wall
            // time per button.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * The voice Q&A: taps the voice panel's Q&A entry, lets [audioMs] of the question play, taps the
     * recording bar to stop, waits for the answer and prints it; then taps the panel's controls by
     * their text or description, one after another (e.g. "Apply", "Copy", "Save image", "Cancel").
     */
    public static QaSearchPanelView qa(ImeHost host, long audioMs, String labels) throws InterruptedException {
        host.voicePage();
        FunAudioInputMethodService service = (FunAudioInputMethodService) host.service;
        ImeHost.tap(service.voicePanel.binding.qaSearchGuidePill, 5, 5);
        // Read after the tap, which is expected to have opened the Q&A session panel.
        QaSearchPanelView qa = service.inputSession.activeSession.qaPanel;
        Microphone.run(audioMs + 1000);
        // The recording bar is found by its title string, and tapping it stops the question.
        ImeHost.tap(withText(qa, qa.getContext().getString(com.velriria.funaudio.cosyvoice.R.string.qa_record_title)), 5, 5);
        // Polls for about 15 seconds at most and stops early once RESULT is reached. On timeout it
        // goes on and prints whatever state the panel is in.
        for (int i = 0; i < 300 && qa.getState() != QaSearchPanelView.State.RESULT; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("qa: " + qa.getState() + " question \"" + qa.getQuestion() + "\" answer \"" + qa.getAnswer() + "\"");
        // An empty list taps nothing, because split on an empty string would yield one empty
        // label.
        for (String label : labels.isEmpty() ? new String[0] : labels.split(",")) {
            View v = labelled(qa, label.trim());
            if (v == null) throw new IllegalArgumentException("no control on the Q&A panel: " + label);
            // performClick calls the control's click handler directly without touch events, so the
            // control's position does not matter.
            v.performClick();
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return qa;
    }

    /** The shown view whose text or description is this label. */
    public static View labelled(View v, String label) {
        // A hidden view is rejected together with its whole subtree.
        if (!v.isShown()) return null;
        // The content description is checked before TextView text. contentEquals compares
        // characters, so styled text matches too.
        if (label.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())
                || v instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = labelled(((android.view.ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown view labelled with this text, or the button group holding it. */
    static View withText(View v, String text) {
        // Unlike labelled, only the TextView itself must be shown, and content descriptions are
        // ignored. Hidden groups are still searched.
        if (v instanceof android.widget.TextView && v.isShown() && text.equals(((android.widget.TextView) v).getText().toString())) {
            // Returns the text view when it is clickable or has no View parent. Otherwise it
            // returns the parent, taken as the button that holds the label.
            return v.isClickable() || !(v.getParent() instanceof View) ? v : (View) v.getParent();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** One touch event on the view at (x, y), which are also its screen coordinates. */
    public static void press(View v, int action, float x, float y) {
        // Down time and event time are the same, so each call produces a standalone event.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        // Lets handlers that the touch posted, such as long-press checks or state changes, run at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The panel's toast card after the round (a second given to the offline stop), printed; then,
     * with the phone online again, its button tapped and the field's change awaited.
     */
    public static void toastAction(ImeHost host) throws InterruptedException {
        VoiceInputPanelView panel = ((FunAudioInputMethodService) host.service).voicePanel;
        // Gives the offline stop one second of looper time to show its toast card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("toast: " + panel.binding.messageText.getText() + " [" + panel.binding.actionButton.getText() + "]");
        ImeHost.network(host.activity, true);
        // A snapshot taken before the tap; the loop below waits until the field text differs from
        // it.
        String before = host.field.getText().toString();
        ImeHost.tap(panel.binding.actionButton, 5, 5);
        // Waits for about 15 seconds at most and returns silently if the text never changes.
        for (int i = 0; i < 300 && before.equals(host.field.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls until the panel reports COMPLETED, for at most 300 rounds of a 50 ms sleep plus a
     * looper idle, about 15 seconds. On timeout it returns without error, so callers that care
     * must check the state themselves.
     */
    public static void awaitResult(VoiceInputPanelView panel) throws InterruptedException {
        for (int i = 0; i < 300 && panel.getPanelState() != VoiceInputPanelView.PanelState.COMPLETED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
