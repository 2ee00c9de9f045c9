/*
 * Plays the system's and the user's side of global voice input in Robolectric tests. The
 * constructor builds a plain activity holding one focused EditText, connects the accessibility
 * service, and sends it a focus event. The event's source node carries the field's text and
 * forwards the service's actions to the field. The static helpers move past the steps the app
 * hands to the system: settings pages (`allowSettings`), the microphone page (`allowOnStartPage`)
 * and started services (`runStartedServices`). `dictate` chains these with two bubble taps and the
 * microphone. The bubble lives in the service's window, so the host must be constructed before any
 * tap.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.velriria.funaudio.cosyvoice.globalvoice.GlobalVoiceAccessibilityService;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;

/**
 * The system's part once the user enables global voice: the accessibility service created and
 * connected, another app's plain activity with a focused field, the field's node handed to the
 * service with the focus event (its actions reach the field as the system's do); and the finger
 * on the bubble.
 */
public final class GlobalVoiceHost {
    /** The app the field belongs to, as the events name it. */
    public static final String OTHER_APP = "com.example.notes";
    public final Activity activity;
    public final EditText field;
    /**
     * `focus()`, `tapBubble()` and `dictate()` act on this instance, not on any service that
     * `allowSettings` connects later.
     */
    public final GlobalVoiceAccessibilityService service;

    public GlobalVoiceHost(Class<? extends AccessibilityService> c) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImeHost.network(activity, true);
        field = new EditText(activity);
        LinearLayout root = new LinearLayout(activity);
        root.addView(field, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        activity.setContentView(root);
        // The view takes focus for real, so its state matches the focused node that `focus()`
        // reports.
        field.requestFocus();
        service = connect(c);
        // Must follow `connect`, because `focus()` delivers its event to `service`.
        focus();
    }

    /** Android creates and connects the service, as it does once the user enabled it. */
    public static GlobalVoiceAccessibilityService connect(Class<? extends AccessibilityService> c) throws Exception {
        // `create()` runs only `onCreate`. `onServiceConnected` is protected, so it is called
        // through reflection, as the system calls it after binding. The cast fails for a class
        // that is not a `GlobalVoiceAccessibilityService`.
        GlobalVoiceAccessibilityService service = (GlobalVoiceAccessibilityService) Robolectric.buildService(c).create().get();
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        return service;
    }

    /**
     * The user on the system settings page the screen opened (if it opened one): allows what the
     * page offers — display over other apps, the app's accessibility service (which Android then
     * connects), the battery exemption — and comes back; the page answers with no result.
     */
    public static void allowSettings(Activity a) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        // Reading the request takes it off the queue. Nothing else happens when no activity was
        // started for a result or its action is not a settings page.
        if (next == null || next.intent.getAction() == null || !next.intent.getAction().startsWith("android.settings.")) return;
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pause and stop, then after the result restart, start and resume: the calls an app
        // receives on leaving for another screen and returning.
        system.callActivityOnPause(a);
        system.callActivityOnStop(a);
        String action = next.intent.getAction();
        // Each settings action grants only its own setting.
        if (action.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) ShadowSettings.setCanDrawOverlays(true);
        if (action.equals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
            shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        }
        if (action.equals(Settings.ACTION_INPUT_METHOD_SETTINGS)) {
            // The keyboard settings: the user turns this app's keyboard on.
            shadowOf(a.getSystemService(android.view.inputmethod.InputMethodManager.class)).setEnabledInputMethodInfoList(java.util.List.of(
                    new android.view.inputmethod.InputMethodInfo(a.getPackageName(), Start.KEYBOARD, "FunType", null)));
            Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, a.getPackageName() + "/" + Start.KEYBOARD);
        }
        if (action.equals(Settings.ACTION_ACCESSIBILITY_SETTINGS)) {
            // The service is recorded as enabled by its flattened component name, and a new
            // instance is connected. That instance is not kept.
            Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    new ComponentName(a, GlobalVoiceAccessibilityService.class).flattenToString());
            connect(GlobalVoiceAccessibilityService.class);
        }
        // The settings page returns RESULT_CANCELED with no data, even though the user allowed the
        // setting.
        shadowOf(a).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
        system.callActivityOnRestart(a);
        system.callActivityOnStart(a);
        system.callActivityOnResume(a);
        // Lets the work the app runs on returning finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** The field takes focus: the service hears it with the field's node as the event's source. */
    public void focus() throws InterruptedException {
        // The node reports an editable, focused field owned by the other app, with the field's
        // current text.
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(field);
        node.setEditable(true);
        node.setFocused(true);
        node.setPackageName(OTHER_APP);
        node.setText(field.getText().toString());
        shadowOf(node).setOnPerformActionListener((action, args) -> {
            boolean done = field.performAccessibilityAction(action, args);
            // The node the service acts on (a copy the event handed out) reads the field anew, as on a device.
            node.setText(field.getText().toString());
            // Before the service has picked a target there is no copy to refresh.
            if (service.getTarget() != null) service.getTarget().node.setText(field.getText().toString());
            return done;
        });
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        event.setPackageName(OTHER_APP);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(node);
        // Delivered straight to the service, without the accessibility manager.
        service.onAccessibilityEvent(event);
        ImeHost.idle();
    }

    /**
     * The user has made this app's keyboard the phone's input method: the system sets it as the
     * default and starts its input on the focused field, which belongs to the other app.
     */
    public ImeHost bindKeyboard() throws Exception {
        // The keyboard is made the default before `ImeHost` starts input on the field.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                activity.getPackageName() + "/" + app.support.InputMethodUtils.SHORT_SERVICE_NAME);
        ImeHost ime = new ImeHost(com.velriria.funaudio.cosyvoice.FunAudioInputMethodService.class, activity, field);
        // The field lives in the test's own process, so the editor info's package is overwritten
        // to name the other app.
        ime.service.getCurrentInputEditorInfo().packageName = OTHER_APP;
        return ime;
    }

    /** The finger taps the bubble. */
    public void tapBubble() {
        // A down and an up at the same point in the bubble's coordinates, with no movement between
        // them: a tap.
        VoiceTap.press(service.window.bubble, MotionEvent.ACTION_DOWN, 10, 10);
        VoiceTap.press(service.window.bubble, MotionEvent.ACTION_UP, 10, 10);
    }

    /**
     * The app's page asking for the microphone, if the tap opened one (the microphone not allowed
     * yet): Android starts it, the user taps its button and allows what the system's dialog asks.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void allowOnStartPage(Application app) throws Exception {
        Intent page = shadowOf(app).getNextStartedActivity();
        // No page opens when the microphone is already allowed.
        if (page == null) return;
        // The activity is built from the intent's component with that same intent, so its extras
        // reach it.
        Activity start = (Activity) Robolectric.buildActivity((Class) Class.forName(page.getComponent().getClassName()), page).setup().get();
        System.out.println("page: " + page.getComponent().getShortClassName());
        start.findViewById(com.velriria.funaudio.cosyvoice.R.id.tvButton).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        // The grant is recorded on the shadow application before the callback runs. A new int
        // array is all zeros, which equals PERMISSION_GRANTED for every permission.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Services the app started run as Android runs them (the recording service in the foreground). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void runStartedServices(Application app) throws Exception {
        // Takes started-service intents until none are left, including any a service starts while
        // it runs. Each is created and given one start command with flags 0 and start id 1, and
        // the looper is idled after each.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService((Class) Class.forName(s.getComponent().getClassName()), s).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Taps to record, lets [audioMs] of speech play, taps to stop and waits until the session
     * ends (the words written, or its failure).
     */
    public void dictate(long audioMs) throws Exception {
        // The first tap may open the microphone page and start the recording service, so both
        // helpers run before audio plays.
        tapBubble();
        allowOnStartPage(activity.getApplication());
        runStartedServices(activity.getApplication());
        // Plays `audioMs` of audio plus a further 1000 ms before the second tap.
        Microphone.run(audioMs + 1000);
        tapBubble();
        // Polls up to 300 times with 50 ms sleeps, about 15 s, and returns without failing if the
        // session is still active.
        for (int i = 0; i < 300 && service.sessionActive; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
