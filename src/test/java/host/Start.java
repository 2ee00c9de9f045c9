/*
 * Drives one app scenario under Robolectric from system properties. It picks the component to
 * start: the launcher entry, -Dstart, a -Dlink target or a -Dshare entry. It then branches on that
 * component's kind: an input method is hosted in ImeHost and fed wav rounds, an accessibility
 * service runs in GlobalVoiceHost, a plain service is only started, and an activity is set up and
 * driven by -Dtaps and -Dthen labels. Screens under the shown one live on two stacks that are
 * always pushed and popped together: below holds paused controllers, and asked holds each one's
 * result request or "". Every path prints what a user would see, and most draw the final screen to
 * target/start.png.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import java.time.Duration;
import org.robolectric.shadows.ShadowChoreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does at launch: mvn -B -q test -Dtest=Start [-Dstart=full.class.Name] [-Daudio=wav] [-Dvoice=tap|hold] */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = {Start.InputMethodPicker.class, Start.Recreate.class, Start.TaskToFront.class})
public class Start {
    /** The screen a tap recreated (Activity.recreate), which the next taps land on. */
    static org.robolectric.android.controller.ActivityController<?> recreated;

    /** A recreated screen is laid out as it shows, as the first was: frames run until the tap's work is done. */
    @org.robolectric.annotation.Implements(Activity.class)
    public static class Recreate extends org.robolectric.shadows.ShadowActivity {
        /**
         * Unpausing frames lets the rebuilt screen lay out as it shows. The controller is captured
         * before super.recreate() so that current() can later return the new instance from it.
         */
        @org.robolectric.annotation.Implementation
        protected void recreate() {
            ShadowChoreographer.setPaused(false);
            recreated = org.robolectric.util.ReflectionHelpers.getField(this, "controller");
            super.recreate();
        }
    }

    /** The screen the taps land on after a tap: the recreated one, if the tap recreated it. */
    private static Activity current(Activity a) {
        // recreated is set only by Recreate.recreate, so when no tap recreated the screen the same
        // activity comes back. Otherwise frames are paused again, as for the rest of the screen
        // run, and the field is cleared so a later tap does not switch twice.
        if (recreated == null) return a;
        ShadowChoreographer.setPaused(true);
        Activity b = (Activity) recreated.get();
        recreated = null;
        return b;
    }

    /** The app asks Android to bring a task to the front (the memo shortcut's live recording). */
    @org.robolectric.annotation.Implements(android.app.ActivityManager.class)
    public static class TaskToFront extends org.robolectric.shadows.ShadowActivityManager {
        /**
         * Set by moveTaskToFront and read and cleared by the -Dthen loop, which then expands the
         * picture-in-picture screen.
         */
        static volatile boolean asked;

        @org.robolectric.annotation.Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            // Only records the request; no task is moved.
            asked = true;
        }
    }

    // Joined with the package name as "package/class" to form the input-method id written into
    // Settings.Secure.
    static final String KEYBOARD = "com.velriria.funaudio.cosyvoice.FunAudioInputMethodService";

    /** The system's input-method picker: with -Dsettings=allow the user picks this app's keyboard in it. */
    @org.robolectric.annotation.Implements(android.view.inputmethod.InputMethodManager.class)
    public static class InputMethodPicker extends org.robolectric.shadows.ShadowInputMethodManager {
        @org.robolectric.annotation.Implementation
        protected void showInputMethodPicker() {
            // Without -Dsettings=allow the picker call changes nothing, as if the user dismissed
            // it.
            if (!"allow".equals(System.getProperty("settings"))) return;
            Application app = RuntimeEnvironment.getApplication();
            // Writing DEFAULT_INPUT_METHOD is what picking this keyboard in the system picker
            // amounts to.
            android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, app.getPackageName() + "/" + KEYBOARD);
        }
    }

    // One test that runs the whole scenario chosen by the -D properties; it prints as it goes
    // instead of asserting.
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void start() throws Exception {
        // Logs written before the stream was set are replayed first. Each one is prefixed with a
        // character picked from the string by the log's priority number.
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) System.out.println("??VDIWEA".charAt(l.type) + "/" + l.tag + ": " + l.msg);
        // Later log lines go straight to standard output as they are written.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // The network a phone on Wi-Fi has: Robolectric's default network lacks the internet capability.
        ImeHost.network(app, true);
        // -Dphone=<number>: the phone's SIM has that number (the login SDK's one-key page signs it in).
        if (System.getProperty("phone") != null) shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number(System.getProperty("phone"));
        // The phone's player finds how long a file plays (Robolectric's knows no file): a wav's frames at its rate.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // DataSource keeps its path in a private field, so it is read by reflection.
            try {
                java.lang.reflect.Field path = org.robolectric.shadows.util.DataSource.class.getDeclaredField("dataSource");
                path.setAccessible(true);
                javax.sound.sampled.AudioInputStream in = javax.sound.sampled.AudioSystem.getAudioInputStream(new java.io.File((String) path.get(source)));
                // The length in ms is frames × 1000 / frame rate: 48000 frames at 16000 Hz give
                // 3000.
                return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate()), 0);
            } catch (Exception e) {
                // Any failure, such as a source that is not a readable audio file, gives null, so
                // that source has no duration.
                return null;
            }
        });
        // An empty -Dstart means the launcher entry is used.
        String name = System.getProperty("start", "");
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        // -Dlink=<uri>: the system opens a link (from the browser or another app) in the activity whose filter takes it.
        if (System.getProperty("link") != null) {
            // A link replaces whatever intent was chosen above, as a BROWSABLE view intent.
            intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(System.getProperty("link"))).addCategory(Intent.CATEGORY_BROWSABLE);
            android.content.pm.ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
            // With no activity filter taking the link, intent becomes null and the run stops just
            // below.
            intent = r == null ? null : intent.setClassName(app, r.activityInfo.name);
        }
        if (intent == null) {
            System.out.println("no launcher activity in the manifest: started the application only");
            return;
        }
        // Extras are added to the start intent whichever entry was chosen. initial_tab must parse
        // as an int or the run throws.
        if (System.getProperty("extra_url") != null) intent.putExtra("extra_url", System.getProperty("extra_url"));
        if (System.getProperty("initial_tab") != null) intent.putExtra("initial_tab", Integer.parseInt(System.getProperty("initial_tab")));
        // -Dshare=<audio file> (with no {share} tap later): another app shares the file at the start, as Android's resolver offers it.
        boolean shareAtStart = System.getProperty("share") != null && !System.getProperty("then", "").contains("{share}");
        // Sharing at the start replaces the start intent. When -Dthen holds a {share} label, the
        // share waits for that label instead.
        if (shareAtStart) intent = offeredShare(app);
        if (shareAtStart && intent == null) {
            System.out.println("no activity takes the share: started the application only");
            return;
        }
        // The component's class, not the intent, decides which of the branches below runs.
        Class<?> c = Class.forName(intent.getComponent().getClassName());
        // -Dopen=app after the keyboard's rounds: the app opened from its launcher entry, where the run goes on.
        boolean opened = false;
        // The labelled block lets -Dopen=app leave the keyboard branch with break and continue
        // into the activity path with the launcher's class.
        keyboard: if (android.inputmethodservice.InputMethodService.class.isAssignableFrom(c)) {
            // The field is created with IME_ACTION_SEND as its action, which the listener below
            // prints when the keyboard fires it.
            ImeHost host = new ImeHost((Class) c, android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
            System.out.println("input method: " + c.getName());
            // The field's app hears its editor action (Send) as a messaging app would, and says so.
            host.field.setOnEditorActionListener((v, id, e) -> {
                System.out.println("editor action: " + id + " on \"" + v.getText() + "\"");
                // Returning true consumes the action, so the field does not handle Send itself.
                return true;
            });
            // Keys from -Dtype go in before any dictation, so each round's text follows them.
            host.type(System.getProperty("type", ""));
            ImeHost.idle();
            // -Dnetwork=off: the phone has no internet while the keyboard records.
            if ("off".equals(System.getProperty("network"))) ImeHost.network(app, false);
            // -Dfail=<code>: the server fails the next round with that code (500 a server error, 401 the sign-in refused).
            if (System.getProperty("fail") != null) {
                // The shadow reads both values on its next task; the code is set along with the
                // flag so that round fails with it.
                shadows.ShadowVoiceInputManager.failNextTask = true;
                shadows.ShadowVoiceInputManager.failNextCode = Integer.parseInt(System.getProperty("fail"));
            }
            // -Dmemo=record: a voice memo records (started as the memo screen starts it) while the keyboard dictates.
            if ("record".equals(System.getProperty("memo"))) {
                shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
                // The memo session is started directly, not through its screen, so it records
                // alongside the keyboard's rounds.
                com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder.INSTANCE.startSession().startRecording("Memo", "cn", "");
            }
            // -Daudio=<wav>,<wav>...: one round each, in turn, as below; -Dresult's taps after each round
            // (groups separated by ";" go to the rounds in turn).
            String[] wavs = System.getProperty("audio", "").split(",");
            // A limit of -1 keeps trailing empty groups, so round indexes line up: "a;;" gives
            // three groups, the last two empty.
            String[] results = System.getProperty("result", "").split(";", -1);
            // Each round plays one wav in the mode -Dvoice or -Dqa names. With none of them set,
            // the round plays nothing.
            for (int round = 0; round < wavs.length; round++) {
                String wav = wavs[round];
                // The field's length before the round, so that only the text this round added is
                // printed at its end.
                int before = host.field.length();
                // -Dvoice=tap -Daudio=<wav>: a tap on the voice button records the wav, a second tap stops.
                if ("tap".equals(System.getProperty("voice"))) VoiceTap.dictate(host, Microphone.play(app, wav));
                // -Dvoice=hold -Daudio=<wav>: the voice button is held while the wav plays, then released.
                if ("hold".equals(System.getProperty("voice"))) VoiceTap.hold(host, Microphone.play(app, wav));
                // -Dvoice=hold:cancel|translate|lock: the finger moves over that zone and lifts there.
                if (System.getProperty("voice", "").startsWith("hold:")) VoiceTap.hold(host, Microphone.play(app, wav),
                        java.util.Arrays.asList("cancel", "translate", "lock").indexOf(System.getProperty("voice").substring(5)));
                // -Dqa="Apply" -Daudio=<wav>: the voice Q&A asked with the wav, its controls tapped by label.
                if (System.getProperty("qa") != null) VoiceTap.qa(host, Microphone.play(app, wav), System.getProperty("qa"));
                if ("record".equals(System.getProperty("memo"))) {
                    // The memo service's state shows whether the memo kept recording through the
                    // keyboard's round.
                    System.out.println("memo after the round: " + com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder.INSTANCE.getCurrentService().state);
                }
                // -Dtoast=tap: after the round the panel's toast card is printed and, online again, its button tapped.
                if ("tap".equals(System.getProperty("toast"))) VoiceTap.toastAction(host);
                // -Dresult="Polished,Organize": the round's result page, its buttons tapped by label.
                String result = results.length == 1 ? results[0] : round < results.length ? results[round] : "";
                // An empty group taps nothing, so a round can be left without result taps.
                if (System.getProperty("result") != null && !result.isEmpty()) VoiceTap.results(host, result);
                // Printed only with several wavs. Math.min keeps the start inside the field when a
                // round shortened it.
                if (wavs.length > 1) System.out.println("round " + (round + 1) + ": " + host.field.getText().subSequence(Math.min(before, host.field.length()), host.field.length()));
            }
            // -Dedit=<keys>: after the round the user types those keys (as -Dtype), then the app sends the
            // message and empties its field.
            if (System.getProperty("edit") != null) {
                // The edited keys go through the keyboard like -Dtype.
                host.type(System.getProperty("edit"));
                // A second of looper time lets the keyboard finish the keys before the message is
                // printed as sent.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
                System.out.println("sent: " + host.field.getText());
                // Emptying the field plays the app clearing it after sending, and the idle after
                // it lets the keyboard react to the empty field.
                host.field.setText("");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            }
            // -Dtaps=<label>,<label>...: the finger taps the keyboard's shown view of each text in turn (with -Dopen, the app's).
            if (System.getProperty("taps") != null && System.getProperty("open") == null) {
                // Without -Dopen the taps land on the field's screen. With -Dopen they are left
                // for the app's screen later.
                for (String label : System.getProperty("taps").split(",")) {
                    System.out.println("tap " + label + (tapShown(host.activity, label) ? "" : ": not shown"));
                    ImeHost.idle();
                }
            }
            // Drains the started activities, printing each one, so none is mistaken later for the
            // next screen.
            for (Intent s; (s = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + (s.getComponent() != null ? s.getComponent().getClassName() : s.getAction()) + " " + s.getExtras());
            }
            // -Dopen=app: the user leaves the field's app (the keyboard hides, its input ends) and opens this app
            // from its launcher entry on the same phone; the run goes on there as a start of the app does.
            if ("app".equals(System.getProperty("open"))) {
                System.out.println("field: " + host.field.getText());
                // The window is hidden before the input finishes, in that order, as the keyboard's
                // session ends when the user leaves the field's app.
                host.service.onWindowHidden();
                host.service.onFinishInput();
                ImeHost.idle();
                // The phone's keyboard is this app's: the user turned it on and picked it to dictate.
                shadowOf(app.getSystemService(android.view.inputmethod.InputMethodManager.class)).setEnabledInputMethodInfoList(java.util.List.of(
                        new android.view.inputmethod.InputMethodInfo(app.getPackageName(), KEYBOARD, "FunType", null)));
                // The keyboard is listed as enabled in both the manager's list and the secure
                // setting, so a check of either finds it.
                android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ENABLED_INPUT_METHODS, app.getPackageName() + "/" + KEYBOARD);
                android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, app.getPackageName() + "/" + KEYBOARD);
                // The launcher intent replaces the keyboard's, and its class drives the activity
                // path after the break.
                intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                c = Class.forName(intent.getComponent().getClassName());
                System.out.println("opened: " + c.getName());
                opened = true;
                // Leaves the keyboard block. opened tells the activity path not to replay -Daudio
                // or -Dtype, which the keyboard rounds already used.
                break keyboard;
            }
            View root = host.activity.getWindow().getDecorView();
            // The keyboard branch ends by printing the field's screen, the field and the candidate
            // bar, then drawing the screen.
            print(root);
            System.out.println("field: " + host.field.getText());
            System.out.println("candidates: " + ImeHost.find(host.inputView,
                    com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView.class).candidates);
            // The bitmap matches the decor view's laid-out size, so the picture shows exactly the
            // screen's window.
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            // The bubble's fan menu has a window of its own over the screen.
            View fan = ((com.velriria.funaudio.cosyvoice.FunAudioInputMethodService) host.service).bubbleView.fanMenu.bubbleView;
            // The fan menu is in its own window, outside root, so it is drawn over the picture
            // only while attached.
            if (fan.isAttachedToWindow()) fan.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: target/start.png");
            return;
        }
        // An accessibility service, as Android connects it once the user enables it, over another
        // app's focused field; -Dvoice=tap -Daudio=<wav>: a tap on its bubble records the wav, a second tap stops.
        if (android.accessibilityservice.AccessibilityService.class.isAssignableFrom(c)) {
            // The service is connected over a focused field of another app, and its bubble window
            // is part of host.service.
            GlobalVoiceHost host = new GlobalVoiceHost((Class) c);
            // -Dime=own: this app's keyboard is the field's input method (the words go through it).
            if ("own".equals(System.getProperty("ime"))) host.bindKeyboard();
            System.out.println("accessibility service: " + c.getName() + ", bubble " + (host.service.window.isShowing ? "shown" : "hidden"));
            if ("tap".equals(System.getProperty("voice"))) {
                // play grants the microphone and gives the wav's length, which dictate uses to
                // hold the recording that long.
                long ms = Microphone.play(app, System.getProperty("audio"));
                // -Dmic=ask: the microphone is not allowed yet; the tap opens the app's page that asks, and the user allows.
                if ("ask".equals(System.getProperty("mic"))) shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
                // Dictation taps the bubble, waits out ms and taps again, leaving the words in
                // host.field.
                host.dictate(ms);
            }
            for (android.app.Notification n : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
                System.out.println("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " — " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
            if (org.robolectric.shadows.ShadowToast.getLatestToast() != null) System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            System.out.println("field: " + host.field.getText());
            return;
        }
        if (Service.class.isAssignableFrom(c)) {
            // startCommand(0, 1) passes no flags and start id 1, as for a first start.
            Robolectric.buildService((Class) c, intent).create().startCommand(0, 1);
            // Runs what the service posted on start before the run ends.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("service: " + c.getName());
            return;
        }
        // Frames run as the clock moves (not on every post), so a screen that animates without end
        // still lets the looper go idle; half a second of frames lays the screen out.
        ShadowChoreographer.setPaused(true);
        // -Dnetwork=off: the phone has no internet when the screen starts.
        if ("off".equals(System.getProperty("network"))) ImeHost.network(app, false);
        // -Daudio=<16 kHz mono wav>: the microphone plays it; the screen runs until it is heard out.
        String audio = System.getProperty("audio", "");
        // With -Dvoice the wav is the keyboard's dictation on the screen's field (below).
        boolean keyboardVoice = System.getProperty("voice") != null && !opened;
        // -1 means no wav on this path. That is the case when none was given, when the keyboard
        // dictates it on the screen's field later, or when the app was opened from the keyboard
        // branch, whose rounds used -Daudio.
        long audioMs = audio.isEmpty() || keyboardVoice || opened ? -1 : Microphone.play(app, audio);
        // setup() runs create, start, postCreate, resume and visible, as a launch does.
        org.robolectric.android.controller.ActivityController<? extends Activity> ac = Robolectric.buildActivity((Class) c, intent).setup();
        Activity a = ac.get();
        // Half a second of looper time runs half a second of paused frames, enough to lay the
        // screen out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The screens under the shown one, stopped as Android stops them.
        java.util.ArrayDeque<org.robolectric.android.controller.ActivityController<? extends Activity>> below = new java.util.ArrayDeque<>();
        // What each screen below asked its next for, when it asked for a result ("" when not).
        java.util.ArrayDeque<Object> asked = new java.util.ArrayDeque<>();
        // -Dtaps=<label>,<label>...: the finger taps the shown view of each text in turn, a dialog's first.
        if (System.getProperty("taps") != null) {
            // Each label is tapped, then the screen switches to whatever the tap led to: a
            // recreated instance, a picked file, a login page over it, or the screen under a
            // closed one.
            for (String label : System.getProperty("taps").split(",")) {
                // {back} presses back through the dispatcher and never looks for a text.
                if ("{back}".equals(label)) ((androidx.activity.ComponentActivity) a).getOnBackPressedDispatcher().onBackPressed();
                System.out.println("tap " + label + ("{back}".equals(label) || tapShown(a, label) ? "" : ": not shown"));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                // Must come before pick and closed, so they act on the recreated instance and not
                // the destroyed one.
                a = current(a);
                pick(a);
                // The login page the app started comes up over the screen; a closed one gives way to the screen under it.
                Intent login = takeLoginPage();
                // The login page goes over the current controller, which is pushed to below with
                // no result request.
                if (login != null) a = (ac = over(ac, login, below, asked)).get();
                // Unwinds any screens that finished, handing results down.
                a = (ac = closed(ac, below, asked)).get();
                // -Dsettings=allow: a system settings page the tap opened is answered as the user allowing it.
                if ("allow".equals(System.getProperty("settings"))) GlobalVoiceHost.allowSettings(a);
            }
        }
        // The share entry (or another entry that closes at once, as the memo shortcut's page, or the
        // screen a link opened) hands on to the screen it opens, which Android starts; its work runs for up to 20 s.
        if (shareAtStart || System.getProperty("link") != null
                || a.isFinishing() && shadowOf(app).peekNextStartedActivity() != null) {
            // Polls up to 100 times at 50 ms, about 5 s of real time, for the screen the entry
            // started.
            Intent next = null;
            for (int i = 0; i < 100 && (next = shadowOf(app).getNextStartedActivity()) == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // When nothing was started, the entry screen stays shown and the steps below run on
            // it.
            if (next != null) a = (ac = Robolectric.buildActivity((Class) Class.forName(next.getComponent().getClassName()), next).setup()).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // -Dtap=<label>: the finger taps the shown view of that text, a dialog's first.
            if (System.getProperty("tap") != null) tapShown(a, System.getProperty("tap"));
            // The login page the screen's login gate starts comes up over it (before the screen's work runs).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent login = takeLoginPage();
            // The login page goes over the started screen, which then waits under it on below.
            if (login != null) a = (ac = over(ac, login, below, asked)).get();
            // 200 steps of 100 ms: 20 s of real and looper time for the screen's work.
            for (int i = 0; i < 200; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        }
        // Starts services the screens asked for and ends those that stopped.
        runServices(app);
        // Runs 4000 ms past the wav's length, so what the recording produces after the last sample
        // has time to arrive.
        if (audioMs >= 0) Microphone.run(audioMs + 4000);
        // -Dthen=<label>,<label>...: after that, the finger taps each text (or a button's description)
        // in turn; a screen a tap starts is started as Android would and the next tap lands on it.
        if (System.getProperty("then") != null) {
            // The screen in picture-in-picture.
            org.robolectric.android.controller.ActivityController<? extends Activity> floating = null;
            // Each label is one step. Special labels in braces act on the system, and any other
            // label is a tap on a shown text.
            for (String label : System.getProperty("then").split(",")) {
                // Screens started before this tap; the login page the app started by itself comes up over the shown one.
                Intent login = takeLoginPage();
                // Empties the queue of screens started before this tap, so after it only what the
                // tap starts is seen. The login page has already been taken out above.
                while (shadowOf(app).getNextStartedActivity() != null) { }
                if (login != null) a = (ac = over(ac, login, below, asked)).get();
                boolean tapped = false;
                // {pip} only acts when a screen floats. Otherwise it falls to the text tap below.
                if ("{pip}".equals(label) && floating != null) {
                    // The finger taps the picture-in-picture window: Android expands it over the shown screen.
                    ac.pause();
                    below.push(ac);
                    // "" because expanding the window asks the screen under it for no result.
                    asked.push("");
                    inPip(floating, false);
                    a = (ac = floating).resume().get();
                    floating = null;
                    // The old screen stops only after the floating one resumes, the same pause,
                    // show, stop order used for every forward move.
                    below.peek().stop();
                    tapped = true;
                } else if ("{back}".equals(label)) {
                    // The system's back key.
                    ((androidx.activity.ComponentActivity) a).getOnBackPressedDispatcher().onBackPressed();
                    tapped = true;
                } else if ("{share}".equals(label)) {
                    // Another app shares -Dshare's file: Android's resolver offers the app's share entry only while it is enabled.
                    Intent share = offeredShare(app);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
                    // Application context.
                    if (share != null) app.startActivity(share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // A disabled share entry counts as not tapped, and offeredShare has already
                    // printed why.
                    tapped = share != null;
                } else if (label.startsWith("{start:") && label.endsWith("}")) {
                    // The launcher starts that component (a shortcut on the home screen) over the shown screen.
                    app.startActivity(new Intent().setClassName(app, label.substring(7, label.length() - 1)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    tapped = true;
                } else if (label.startsWith("{longpress:") && label.endsWith("}")) {
                    // The finger holds the shown view of that text (the row around it that takes a long press).
                    tapped = longPress(a.getWindow().getDecorView(), label.substring(11, label.length() - 1));
                } else if ("{print}".equals(label)) {
                    // Not a tap: the shown screen's texts are printed at this point, with its shown dialogs and popup menu.
                    print(a.getWindow().getDecorView());
                    // Dialogs still listed but no longer showing are skipped.
                    for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                        if (!d.isShowing()) continue;
                        System.out.println("dialog:");
                        print(d.getWindow().getDecorView());
                    }
                    // Only the most recent popup window is looked at.
                    android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
                    if (popup != null && popup.isShowing()) {
                        System.out.println("popup:");
                        print(popup.getContentView());
                    }
                    tapped = true;
                } else if ("{scroll}".equals(label)) {
                    // Not tapped when no shown list can scroll down.
                    tapped = scroll(a.getWindow().getDecorView());
                } else if (label.startsWith("{rowswipe:") && label.endsWith("}")) {
                    // substring(10) drops "{rowswipe:", leaving the row's text.
                    tapped = rowSwipe(a, label.substring(10, label.length() - 1));
                } else {
                    // A text still loading (a list filled off the main thread) is awaited for up to 2 s.
                    for (int i = 0; !(tapped = tapShown(a, label)) && i < 20; i++) Microphone.run(100);
                }
                System.out.println("tap " + label + (tapped ? "" : ": not shown"));
                // The finger's next tap comes 0.6 s later, in real time too (what the tap posted waits for the next frame).
                Microphone.run(600);
                // Same order as in -Dtaps: recreated instance, then picker, then settings.
                a = current(a);
                pick(a);
                if ("allow".equals(System.getProperty("settings"))) GlobalVoiceHost.allowSettings(a);
                // Only the first screen the tap started is opened; any others stay queued and are
                // printed or drained later.
                Intent next = shadowOf(app).getNextStartedActivity();
                // The system's own pages (a share sheet, a chooser): what they were handed.
                if (next != null && next.getComponent() == null) System.out.println("started: " + next + " " + next.getExtras());
                if (next != null && next.getComponent() != null) {
                    org.robolectric.shadows.ShadowActivity.IntentForResult r = null;
                    // Drains the shown screen's for-result starts, keeping the last one.
                    for (org.robolectric.shadows.ShadowActivity.IntentForResult f; (f = shadowOf(a).getNextStartedActivityForResult()) != null; ) r = f;
                    // The request is recorded only if it matches next, so a plain start records ""
                    // and later gets no result.
                    asked.push(r != null && r.intent.filterEquals(next) ? r.intent : "");
                    // The shown screen is pushed paused; it is stopped after the next one is up,
                    // below.
                    below.push(ac.pause());
                    // The screen in picture-in-picture that the intent reorders to the front comes back itself, expanded.
                    boolean reorder = floating != null && (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                            && next.getComponent().getClassName().equals(floating.get().getClass().getName());
                    // A reordered floating screen is taken out of picture-in-picture and resumed
                    // instead of a new instance being built.
                    if (reorder) inPip(floating, false);
                    a = (ac = reorder ? floating.resume() : Robolectric.buildActivity((Class) Class.forName(next.getComponent().getClassName()), next).setup()).get();
                    if (reorder) floating = null;
                    below.peek().stop();
                    // 20 sleeps of 25 ms, each with 100 ms of looper time: 2 s of looper time in
                    // about 0.5 s of real time.
                    for (int i = 0; i < 20; i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
                    // An entry that closes at once (the share entry, the memo shortcut) hands on to the screen it starts.
                    Intent further = a.isFinishing() ? shadowOf(app).getNextStartedActivity() : null;
                    if (further != null && further.getComponent() != null) {
                        // The entry is torn down and its slot on both stacks dropped, so the
                        // screen under it becomes ac again.
                        ac.pause().stop().destroy();
                        asked.pop();
                        ac = below.pop();
                        reorder = floating != null && (further.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                                && further.getComponent().getClassName().equals(floating.get().getClass().getName());
                        // With CLEAR_TOP aimed at the screen under the entry, that screen is
                        // reused and not stacked twice.
                        if ((further.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && further.getComponent().getClassName().equals(ac.get().getClass().getName())) {
                            // The screen under it, cleared to the top, hears the intent and shows again.
                            a = ac.restart().newIntent(further).resume().get();
                        } else {
                            // Otherwise the screen under is pushed back with no result request,
                            // and the entry's target is built over it, or the floating screen is
                            // expanded.
                            below.push(ac);
                            asked.push("");
                            if (reorder) inPip(floating, false);
                            a = (ac = reorder ? floating.resume() : Robolectric.buildActivity((Class) Class.forName(further.getComponent().getClassName()), further).setup()).get();
                            if (reorder) floating = null;
                        }
                        // A shared file's upload and transcription run for up to 20 s.
                        for (int i = 0; i < (System.getProperty("share") != null ? 200 : 20); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
                    }
                    // The screen in picture-in-picture whose task the app brought to the front is expanded over the shown one.
                    if (TaskToFront.asked && floating != null) {
                        // Cleared first, so one request expands the floating screen once.
                        TaskToFront.asked = false;
                        below.push(ac.pause());
                        asked.push("");
                        inPip(floating, false);
                        a = (ac = floating.resume()).get();
                        floating = null;
                        below.peek().stop();
                        System.out.println("brought to the front: " + a.getClass().getName());
                    }
                    // Services this screen change started or stopped are run or ended before the
                    // next tap.
                    runServices(app);
                    // The screen that records from the microphone hears the rest of the wav.
                    if (audioMs >= 0 && Microphone.left() > 0) Microphone.run(Microphone.left() + 4000);
                }
                // Runs after every label, so a screen the tap closed gives way, with its result,
                // before the picture-in-picture check.
                a = (ac = closed(ac, below, asked)).get();
                // A screen that went to picture-in-picture floats in its small window (Android tells it);
                // the screen under it shows again and takes the next taps ({pip} taps the window).
                if (floating == null && a.isInPictureInPictureMode() && !below.isEmpty()) {
                    // Only one screen floats at a time, and only when one is under it. Its asked
                    // slot is dropped because the screen under it shows again without a result.
                    floating = ac.pause();
                    inPip(floating, true);
                    System.out.println("picture-in-picture: " + a.getClass().getName());
                    asked.pop();
                    // The screen under is restarted and resumed and becomes the target of the next
                    // taps.
                    a = (ac = below.pop()).restart().resume().get();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
            }
        }
        // What the last tap started has its frames: the shown lists lay out what came back.
        if (System.getProperty("then") != null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // -Dwait=<seconds>: the run goes on that long after the taps (work the last tap started finishes).
        if (System.getProperty("wait") != null) Microphone.run(Long.parseLong(System.getProperty("wait")) * 1000);
        // -Dquery=<text>: the finger types it into the focused field; what it starts comes back on the main thread.
        if (System.getProperty("query") != null) {
            ((TextView) a.getWindow().getDecorView().findFocus()).setText(System.getProperty("query"));
            // 20 steps of 25 ms real and 100 ms looper time let a search started by the text post
            // its answer.
            for (int i = 0; i < 20; i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        }
        // -Dvoice=tap|hold on a screen: the keyboard the screen asked for is started on its focused
        // field (as the system does on showSoftInput), -Dtype is typed ({tab:voice} the voice tab),
        // then the wav is dictated through the voice panel.
        // The screen's delayed focus (a page shown after its first layout) has its time.
        if (keyboardVoice) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The field the screen focused; the keyboard attaches to it.
        View focus = a.getWindow().getDecorView().findFocus();
        // Without a focused EditText the keyboard is never started and the dictation is skipped.
        if (keyboardVoice && focus instanceof android.widget.EditText) {
            // The keyboard's frames run on each post, as on the keyboard's own start: a paused frame
            // would hold the traversal's barrier, and the round's result posted behind it, until the clock moved.
            ShadowChoreographer.setPaused(false);
            // The keyboard is hosted on the screen's own activity and field, so the dictated words
            // land in the screen's field.
            ImeHost host = new ImeHost(com.velriria.funaudio.cosyvoice.FunAudioInputMethodService.class, a, (android.widget.EditText) focus);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.type(System.getProperty("type", ""));
            // The microphone starts here, after the typing, so no part of the wav is heard before
            // the voice button is pressed.
            long ms = Microphone.play(app, audio);
            // Any -Dvoice value other than hold taps the button twice.
            if ("hold".equals(System.getProperty("voice"))) VoiceTap.hold(host, ms); else VoiceTap.dictate(host, ms);
            ImeHost.idle();
            // Printed after idling, so the field shows the round's final text.
            System.out.println("field: " + host.field.getText());
        }
        // Screens the app started last that the run did not open (they would come up over this one).
        for (Intent s; (s = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Screens the app started that nothing opened; printed so they are not lost.
            System.out.println("started: " + (s.getComponent() != null ? s.getComponent().getClassName() : s.getAction()));
        }
        // -Dtype after a screen (no -Dvoice): the user then focuses a text field of another app, where the
        // keyboard starts with what the screen stored, and types those keys there.
        if (!keyboardVoice && !opened && System.getProperty("type") != null) {
            // The screen is printed before it gives way to the other app's field.
            print(a.getWindow().getDecorView());
            // Dismissed so no dialog of the left screen is drawn or printed over the keyboard's
            // screen at the end.
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) d.dismiss();
            // The keyboard's frames run on each post, as in the keyboard's own start.
            ShadowChoreographer.setPaused(false);
            // A fresh host stands for another app's field, with Send as its action.
            ImeHost host = new ImeHost(com.velriria.funaudio.cosyvoice.FunAudioInputMethodService.class, android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            host.type(System.getProperty("type"));
            ImeHost.idle();
            System.out.println("field: " + host.field.getText());
            System.out.println("candidates: " + ImeHost.find(host.inputView,
                    com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView.class).candidates);
            // The keyboard's field screen becomes the one the ending prints and draws.
            a = host.activity;
        }
        // A last pass, so services started by the final steps run and their notifications show.
        runServices(app);
        // What the app copied (the clipboard a paste would read).
        android.content.ClipboardManager clipboard = app.getSystemService(android.content.ClipboardManager.class);
        // Only the first item's text is printed.
        if (clipboard.hasPrimaryClip()) System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        System.out.println("activity: " + a.getClass().getName() + (a.isFinishing() ? " (finished)" : ""));
        // The notification shade: what the app's services and screens show there.
        for (android.app.Notification n : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " — " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
        android.webkit.WebView web = findWebView(a.getWindow().getDecorView());
        // Only the first WebView in the tree is played.
        if (web != null) playWebPage(web);
        View root = a.getWindow().getDecorView();
        print(root);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // The screen is drawn first, then each shown dialog over it.
        root.draw(canvas);
        // Dialogs have windows of their own: print them and draw them centred over the screen.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            View dv = d.getWindow().getDecorView();
            System.out.println("dialog:");
            print(dv);
            // Each shown dialog dims what is under it, so a second dialog dims the first.
            canvas.drawColor(0x66000000);
            canvas.save();
            // Centred: with a screen 1080 wide and a dialog 880 wide the shift is 100 on each
            // side.
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            // restore undoes the shift, so the next dialog is centred from the canvas origin
            // again.
            canvas.restore();
        }
        // A popup menu has a window of its own: print it.
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            System.out.println("popup:");
            print(popup.getContentView());
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }

    /**
     * Robolectric's WebView runs no page: play the engine's page start and finish, then post
     * -Dpost=<json> to the page's JS interface as bridge-sdk.js would (with the injected nonce),
     * and print what the container evaluated last.
     */
    private static void playWebPage(android.webkit.WebView web) throws Exception {
        org.robolectric.shadows.ShadowWebView sw = shadowOf(web);
        // onPageStarted runs first because the nonce is read from the script the client evaluated
        // then.
        sw.getWebViewClient().onPageStarted(web, web.getUrl(), null);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("__cvBridgeNonce__ = \"([^\"]*)\"")
                .matcher(String.valueOf(sw.getLastEvaluatedJavascript()));
        // onPageFinished follows, and the page line reports whether a nonce was found.
        sw.getWebViewClient().onPageFinished(web, web.getUrl());
        System.out.println("page: " + web.getUrl() + (m.find() ? " (bridge injected)" : " (no bridge)"));
        String post = System.getProperty("post");
        Object messenger = sw.getJavascriptInterface("__cvBridgeNative__");
        if (post != null && messenger != null) {
            org.json.JSONObject msg = new org.json.JSONObject(post);
            // The nonce is added only when the JSON lacks one. find(0) resets the matcher, because
            // the find() above has already used the match.
            if (!msg.has("nonce") && m.find(0)) msg.put("nonce", m.group(1));
            // The interface object is of an unshown type, so postMessage is found and called by
            // reflection.
            messenger.getClass().getMethod("postMessage", String.class).invoke(messenger, msg.toString());
            // Half a second lets the container's answer be posted and evaluated before the last
            // evaluation is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        } else if (post != null) {
            System.out.println("the page has no bridge interface");
        }
        System.out.println("evaluated: " + sw.getLastEvaluatedJavascript());
    }

    private static android.webkit.WebView findWebView(View v) {
        // Depth-first in child order; the first WebView found wins, whether shown or not.
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.webkit.WebView w = findWebView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** -Dshare's file sent to the activity Android's resolver offers for audio (ACTION_SEND): the app's entry only while it is enabled. */
    private static Intent offeredShare(Application app) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/*")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(System.getProperty("share"))));
        android.content.pm.PackageManager pm = app.getPackageManager();
        // MATCH_DISABLED_COMPONENTS also lists disabled entries, so the run can print why one is
        // skipped.
        for (android.content.pm.ResolveInfo r : pm.queryIntentActivities(send, android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS)) {
            android.content.ComponentName cn = new android.content.ComponentName(r.activityInfo.packageName, r.activityInfo.name);
            int state = pm.getComponentEnabledSetting(cn);
            // An entry counts when its setting is explicitly enabled, or when it is left at
            // default and the manifest enables it. The first such entry gets the intent.
            if (state == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || state == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && r.activityInfo.enabled) return send.setComponent(cn);
            System.out.println("share: " + cn.getClassName() + " is not offered (the entry is disabled)");
        }
        return null;
    }

    /** The login page the app started by itself (the login SDK's screen), taken from the screens started; the others stay. */
    @SuppressWarnings("unchecked")
    private static Intent takeLoginPage() throws ReflectiveOperationException {
        // Robolectric keeps started intents in a private list, read by reflection so that one item
        // can be taken from the middle.
        java.lang.reflect.Field f = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredField("startedActivities");
        f.setAccessible(true);
        java.util.List<Intent> started = (java.util.List<Intent>) f.get(org.robolectric.shadow.api.Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation()));
        for (Intent i : started) {
            // Only intents whose class is the login SDK's login activity, or extends it, are
            // taken.
            if (i.getComponent() != null && com.ali.user.mobile.login.ui.UserLoginActivity.class.isAssignableFrom(Class.forName(i.getComponent().getClassName()))) {
                // Removed in place and returned at once, so the loop never goes on after the
                // change; the other intents stay in order for getNextStartedActivity.
                started.remove(i);
                return i;
            }
        }
        return null;
    }

    /** A screen started over the shown one, as a tap's: the shown one pauses and stops under it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static org.robolectric.android.controller.ActivityController<? extends Activity> over(
            org.robolectric.android.controller.ActivityController<? extends Activity> ac, Intent next,
            java.util.Deque<org.robolectric.android.controller.ActivityController<? extends Activity>> below, java.util.Deque<Object> asked) throws Exception {
        // Pauses the shown screen, sets up the new one and only then stops the old, as Android
        // orders a forward move. "" means no result is delivered when the new one closes.
        System.out.println("shown: " + next.getComponent().getClassName());
        below.push(ac.pause());
        asked.push("");
        ac = Robolectric.buildActivity((Class) Class.forName(next.getComponent().getClassName()), next).setup();
        below.peek().stop();
        // Half a second of frames lays out the new screen before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ac;
    }

    /** A screen that closed gives way to the one under it, as Android shows it, with its result. */
    private static org.robolectric.android.controller.ActivityController<? extends Activity> closed(
            org.robolectric.android.controller.ActivityController<? extends Activity> ac,
            java.util.Deque<org.robolectric.android.controller.ActivityController<? extends Activity>> below, java.util.Deque<Object> asked) throws InterruptedException {
        // Loops so a chain of finishing screens unwinds, and stops when the shown one is not
        // finishing or nothing is under it.
        while (ac.get().isFinishing() && !below.isEmpty()) {
            org.robolectric.android.controller.ActivityController<? extends Activity> done = ac.pause();
            Object request = asked.pop();
            Activity a = (ac = below.pop()).restart().get();
            // The result goes between restart and resume, as onActivityResult comes before
            // onResume. Only a screen that asked with a matching Intent receives it.
            if (request instanceof Intent) shadowOf(a).receiveResult((Intent) request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            ac.resume();
            // The finished screen is stopped and destroyed only after the one under it has
            // resumed.
            done.stop().destroy();
            // The screen shown again lays out what its refresh brings back (in real time too: frames run as the clock moves).
            Microphone.run(300);
        }
        return ac;
    }

    /** The finger slides the shown row of that text (ending in *: a text that starts with the rest) 80 dp to the left and lifts. */
    private static boolean rowSwipe(Activity a, String text) {
        // A label ending in * matches the start of a row's text.
        View root = a.getWindow().getDecorView();
        View row = shownText(root, text);
        if (row == null) return false;
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // 80 dp becomes pixels through the density: at 2.75 the finger moves 220 px to the left.
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f, to = x - 80 * row.getResources().getDisplayMetrics().density;
        long t = android.os.SystemClock.uptimeMillis();
        // Down at the centre, two moves 50 ms apart, then the lift at 150 ms: a drag short enough
        // to read as a swipe.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, (x + to) / 2, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, to, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return true;
    }

    /** The finger drags the first shown list that can scroll down up by half its height, slowly (no fling), and lifts. */
    private static boolean scroll(View root) {
        // Starts at three quarters of the list's height and moves up 5% per 50 ms step for ten
        // steps. On a 1000 px list the finger goes from 750 to 250.
        View list = scrollable(root);
        if (list == null) return false;
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f, y = at[1] + list.getHeight() * 0.75f;
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 50, android.view.MotionEvent.ACTION_MOVE, x, y - list.getHeight() * 0.05f * i, 0));
        }
        // The finger rests 500 ms at the same point before lifting, so the lift has no speed and
        // the list does not fling.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_MOVE, x, y - list.getHeight() * 0.5f, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1050, android.view.MotionEvent.ACTION_UP, x, y - list.getHeight() * 0.5f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return true;
    }

    private static View scrollable(View v) {
        // Hidden branches are skipped. Depth-first, so the outermost list that can scroll down is
        // found before any list inside it.
        if (!v.isShown()) return null;
        if (v.canScrollVertically(1)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = scrollable(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static View shownText(View v, String text) {
        if (!v.isShown()) return null;
        String shown = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        // "Rec*" matches "Recording 3"; without the star the text must be equal.
        if (shown != null && (text.endsWith("*") ? shown.startsWith(text.substring(0, text.length() - 1)) : shown.equals(text))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shownText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Android moves the screen into or out of picture-in-picture and tells it. */
    private static void inPip(org.robolectric.android.controller.ActivityController<? extends Activity> screen, boolean pip) throws ReflectiveOperationException {
        java.lang.reflect.Field mode = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("isInPictureInPictureMode");
        mode.setAccessible(true);
        // Sets the shadow's private flag, so isInPictureInPictureMode() reports the new mode,
        // before the callback the system would make.
        mode.set(shadowOf(screen.get()), pip);
        screen.get().onPictureInPictureModeChanged(pip, screen.get().getResources().getConfiguration());
    }

    // Controllers of the services runServices started, kept across calls so later stops can
    // destroy them.
    private static final java.util.List<org.robolectric.android.controller.ServiceController<?>> services = new java.util.ArrayList<>();

    /**
     * Services the app asked for run as Android would run them; one that stopped itself or that the
     * app stopped is destroyed (its foreground notification goes).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void runServices(Application app) throws ClassNotFoundException {
        java.util.List<String> stopped = new java.util.ArrayList<>();
        // The stopped-service queue is drained into class names before any service is ended.
        for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(s.getComponent().getClassName());
        services.removeIf(c -> {
            // A service ends when it stopped itself or when the app stopped its class.
            boolean end = shadowOf(c.get()).isStoppedBySelf() || stopped.contains(c.get().getClass().getName());
            if (end) c.destroy();
            return end;
        });
        // New starts are handled after the ends, so a service started since the last call is only
        // checked for stopping on the next one.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(Robolectric.buildService((Class) Class.forName(s.getComponent().getClassName()), s).create().startCommand(0, 1));
            System.out.println("service: " + s.getComponent().getClassName());
        }
    }

    /** -Dpick=<file>: the file picker a tap opened hands that file back, as the user picking it; what it starts runs for up to 20 s. */
    static void pick(Activity a) throws InterruptedException {
        // peek first, so a for-result start that is not a GET_CONTENT picker stays queued for the
        // -Dthen loop.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(a).peekNextStartedActivityForResult();
        if (System.getProperty("pick") == null || picker == null || !Intent.ACTION_GET_CONTENT.equals(picker.intent.getAction())) return;
        // The picker's request is taken off the queue, so the -Dthen loop does not push it as a
        // result request.
        shadowOf(a).getNextStartedActivityForResult();
        // Answered with RESULT_OK and a file URI for the -Dpick path.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(new java.io.File(System.getProperty("pick")))));
        // 200 steps of 100 ms give the picked file's work 20 s of real and looper time.
        for (int i = 0; i < 200; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
    }

    /** Taps the shown view of [label]: a shown dialog's first, then a shown popup menu's, else the screen's. */
    public static boolean tapShown(Activity a, String label) {
        // "=text": the finger types the text into the focused field (else the first), a shown dialog's first.
        if (label.startsWith("=")) {
            // A dialog's field is filled before the screen's, matching the order taps use.
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && typeInto(d.getWindow().getDecorView(), label.substring(1))) return true;
            }
            return typeInto(a.getWindow().getDecorView(), label.substring(1));
        }
        // "text#2": the second shown view of that text (the first is passed over).
        passOver = 0;
        // "Save#2" becomes the label "Save" with one match passed over. "Save#1" passes over none.
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(label);
        if (nth.matches()) {
            label = nth.group(1);
            passOver = Integer.parseInt(nth.group(2)) - 1;
        }
        // Dialogs come first, then the latest popup, then the screen, the order in which they lie
        // over each other.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && tap(d.getWindow().getDecorView(), label)) return true;
        }
        // A popup menu shown over the screen (a PopupWindow) takes the tap next.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && tap(popup.getContentView(), label)) return true;
        return tap(a.getWindow().getDecorView(), label);
    }

    private static boolean longPress(View v, String label) {
        // Only views whose own visibility is VISIBLE are searched.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            View target = v;
            while (!target.isLongClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            return target.performLongClick();
        }
        if (!(v instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (longPress(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    private static boolean typeInto(View root, String text) {
        // The focused EditText under root if there is one, else the first shown EditText.
        View f = root.findFocus() instanceof android.widget.EditText ? root.findFocus() : firstShown(root, android.widget.EditText.class);
        if (f == null) return false;
        ((TextView) f).setText(text);
        return true;
    }

    /** The first shown view of that type in the tree (a text field, a switch). */
    private static View firstShown(View v, Class<?> type) {
        // Depth-first, returning the first match that is shown.
        if (type.isInstance(v) && v.isShown()) return v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = firstShown(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /** How many shown views of the label a tap passes over ("text#n"). */
    private static int passOver;

    // Searches depth-first over views whose own visibility is VISIBLE. In each view it checks, in
    // order, an EditText's hint, an exact text, a starred prefix or the content description, and
    // then a ClickableSpan covering exactly the label.
    public static boolean tap(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return false;
        // A field takes the tap by its hint: it gets the focus, so a "=text" after it types there.
        if (v instanceof android.widget.EditText && ((TextView) v).getHint() != null && label.contentEquals(((TextView) v).getHint())) return v.requestFocus();
        // A label ending in * takes a text that starts with the rest (a name with a time in it).
        boolean prefix = label.endsWith("*") && v instanceof TextView && ((TextView) v).getText().toString().startsWith(label.substring(0, label.length() - 1));
        if (prefix || v instanceof TextView && label.contentEquals(((TextView) v).getText()) || label.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) {
            // Counts down on every match: with passOver 1 the first match returns false and the
            // search goes on, and the second match sees 0 and is tapped.
            if (passOver-- > 0) return false;
            // The finger lands on the text; the view that takes the tap is it or the row around it.
            View target = v;
            // Climbs to a view with a click listener, a tab or a CompoundButton. If none is found
            // it stops at the topmost view.
            while (!target.hasOnClickListeners() && !(target instanceof com.google.android.material.tabs.TabLayout.TabView)
                    && !(target instanceof android.widget.CompoundButton) && target.getParent() instanceof View) target = (View) target.getParent();
            // A switch row whose title takes no tap: the finger taps the row's switch.
            View row = v;
            boolean takes = target.hasOnClickListeners() || target instanceof com.google.android.material.tabs.TabLayout.TabView
                    || target instanceof android.widget.CompoundButton;
            // Only when nothing takes the tap, it looks up to two parents for a shown
            // CompoundButton and clicks it, such as a switch row's toggle next to its title.
            for (int up = 0; !takes && up < 2 && row.getParent() instanceof ViewGroup; up++) {
                row = (View) row.getParent();
                View toggle = firstShown(row, android.widget.CompoundButton.class);
                if (toggle != null) return toggle.performClick();
            }
            // A check box, switch or chip toggles on the tap, with or without a click listener.
            return target.performClick() || target instanceof android.widget.CompoundButton;
        }
        // A link inside a text (a ClickableSpan over exactly that text) takes the finger's tap.
        if (v instanceof TextView && ((TextView) v).getText() instanceof android.text.Spanned) {
            android.text.Spanned s = (android.text.Spanned) ((TextView) v).getText();
            for (android.text.style.ClickableSpan span : s.getSpans(0, s.length(), android.text.style.ClickableSpan.class)) {
                // Only a span whose covered text equals the label is clicked.
                if (label.contentEquals(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)))) {
                    span.onClick(v);
                    return true;
                }
            }
        }
        // A view that matched nothing and has no children is a miss.
        if (!(v instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tap(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    private static void print(View v) {
        // Hidden branches and empty texts are skipped. Texts print depth-first, in child order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
