/*
 * Runs the game or the stories example under Robolectric as a small interactive console. main
 * hands its arguments to run through a system property and runs this class with JUnit, so
 * Robolectric's runner builds the Android environment. run prepares the phone and starts the
 * activity. Then, for each input line, it runs one command, moves the clock a little and prints
 * every shown window, new toasts, started activities, tones, log lines and whether the activity is
 * finishing. controller and activity are replaced on restart, and the three counters remember how
 * much of the recorded toasts, tones and logs is already printed, so each print adds only new
 * items.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvevo.isimsehir.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.peltedor.data.PeltedorGroupItem;
import app.peltedor.ui.player.BasePlayerView;
import app.story.core.data.config.Constants;
import app.ui.list.GroupItemView;
import example.StoriesExampleActivity;
import stubs.server.StoriesServer;

/**
 * Starts the game, or the stories example with the stories server's stand-in, under Robolectric as
 * a phone starts it, then reads typed commands from standard input, one a line, and after each
 * prints what the screen shows.
 * <pre>
 *   game [signed-in] [offline]
 *   stories [token] [server-down]
 * </pre>
 * Commands: click (a view id name, or a shown text), back, wait (seconds), shot (a PNG file),
 * online, offline, restart (a new start of the activity, keeping what the app stored), js (an
 * event name and its JSON: the shown web page calls the app's Native bridge), quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {

    /**
     * Failure traces are printed before exit, and the exit code is 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args));
        Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Kept so that restart starts the same activity with the same extras.
     */
    private Intent launch;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Counts already printed; print carries on after them, so nothing is printed twice.
     */
    private int toastsShown;
    private int logsShown;
    private int tonesPlayed;

    @Test
    public void run() throws Exception {
        // Without arguments the game starts; the first word chooses the app, and the other flags
        // are found anywhere in the list.
        List<String> args = Arrays.asList(System.getProperty("start.args", "game").split(" "));
        Phone.setUp();
        Phone.setOnline(!args.contains("offline"));
        StoriesServer server = null;
        if (args.get(0).equals("stories")) {
            server = StoriesServer.start(0, new File("stubs/server/data"));
            // The app is pointed at the running server's base URL before the activity starts.
            Constants.setBaseUrl(server.baseUrl());
            if (args.contains("server-down")) {
                // With server-down the URL stays set but the server is stopped, so the app's
                // requests reach a stopped server.
                server.stop();
            }
            // The token is the second word unless that word is server-down, else demo: "stories
            // abc" gives abc, "stories server-down" gives demo, and "stories offline" gives
            // offline.
            String token = args.size() > 1 && !args.get(1).equals("server-down") ? args.get(1) : "demo";
            launch = new Intent(RuntimeEnvironment.getApplication(), StoriesExampleActivity.class)
                    .putExtra(StoriesExampleActivity.EXTRA_TOKEN, token);
        } else {
            // Sign-in matters only for the game.
            Phone.setSignedIn(args.contains("signed-in"));
            launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        }
        start();
        // Half a second lets the first screen settle before it is printed.
        pass(0.5);
        print();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reading stops at the end of input or at a quit line.
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            // Only the first space splits, so texts and JSON keep their own spaces: "click New
            // game" gives click and "New game".
            String[] command = line.trim().split(" ", 2);
            String arg = command.length > 1 ? command[1].trim() : "";
            System.out.println("> " + line.trim());
            switch (command[0]) {
                case "click":
                    click(arg);
                    break;
                case "back":
                    back();
                    break;
                case "wait":
                    // A non-number makes parseDouble throw, which ends the run as a failed test.
                    pass(Double.parseDouble(arg));
                    break;
                case "shot":
                    shot(arg);
                    break;
                case "online":
                case "offline":
                    Phone.setOnline(command[0].equals("online"));
                    break;
                case "js":
                    js(arg);
                    break;
                case "restart":
                    // The old activity goes through pause, stop and destroy before the new one is
                    // built, so only one is live, while the application and what it stored stay.
                    controller.pause().stop().destroy();
                    start();
                    break;
                default:
                    System.out.println("unknown command: " + command[0]);
            }
            // Each command is followed by 0.1 s, so the work it posted runs before printing.
            pass(0.1);
            print();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Starts the activity as the launcher does; a restart keeps what the app stored.
     */
    private void start() throws ClassNotFoundException {
        // The class comes from the launch intent, so one start serves both the game and the
        // stories activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(type, launch).setup();
        activity = controller.get();
    }

    /**
     * Moves the clock in steps of 100 ms, running the main looper, with some real time for the
     * work on other threads (word loading, network).
     */
    private void pass(double seconds) throws InterruptedException {
        // The step count is seconds times ten, rounded, and at least one: 0.5 gives 5 steps and
        // 0.04 gives 1; each step also sleeps 10 ms of real time.
        for (long step = 0; step < Math.max(1, Math.round(seconds * 10)); step++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The activity's window first, then each dialog it shows, the topmost last.
     */
    private List<View> windows() {
        // Windows are kept in drawing order, which find walks backwards to reach the topmost
        // first.
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : dialogs()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context can be a wrapper such as a themed one, so wrappers are peeled
            // until an Activity or a non-wrapper context is left.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // Only showing dialogs of the current activity count, so dialogs of an activity ended
            // by restart are left out.
            if (dialog.isShowing() && context == activity) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private void print() {
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            System.out.println(i == 0 ? "[screen]" : "[dialog]");
            print(roots.get(i));
        }
        // Only the latest toast's text is printed, so of several toasts between two prints only
        // the last appears.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        // The queue of started activities is drained, so each started intent is printed once; a
        // request code is shown only when it is 0 or more.
        for (IntentForResult started = shadowOf(activity).getNextStartedActivityForResult(); started != null;
             started = shadowOf(activity).getNextStartedActivityForResult()) {
            Intent intent = started.intent;
            System.out.println("[started] " + intent.getAction() + " " + intent.getData()
                    + (intent.getComponent() != null ? " " + intent.getComponent().getClassName() : "")
                    + (intent.getExtras() != null ? " " + intent.getExtras() : "")
                    + (started.requestCode >= 0 ? " (request " + started.requestCode + ")" : ""));
        }
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // tonesPlayed goes on from the last printed tone.
        for (; tonesPlayed < tones.size(); tonesPlayed++) {
            System.out.println("[tone] " + tones.get(tonesPlayed).type());
        }
        if (activity.isFinishing()) {
            System.out.println("[finished]");
        }
        // Only log lines with the Peltedor tag are printed.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Peltedor");
        for (; logsShown < logs.size(); logsShown++) {
            System.out.println("[log] " + logs.get(logsShown).msg);
        }
        System.out.flush();
    }

    private void print(View view) {
        // A hidden view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof GroupItemView) {
            PeltedorGroupItem group = ((GroupItemView) view).getPeltedorGroupItem();
            System.out.println("  group: " + group.getTitle() + (group.getPinned() ? " [pinned]" : "")
                    + (group.getHasSeen() ? " [seen]" : " [not seen]"));
        } else if (view instanceof WebView) {
            // Script and style blocks are dropped with their contents, every other tag becomes a
            // space, and runs of whitespace shrink to one, so "<p>Hi<b>there</b></p>" prints as
            // "Hi there".
            System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data
                    .replaceAll("(?s)<(script|style).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + idName(view) + ": " + ((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            // A progress bar is named by its parent's id.
            System.out.println("  " + idName((View) view.getParent()) + ": (progress)");
        } else if (view instanceof BasePlayerView) {
            System.out.println("  player: " + view.getClass().getSimpleName());
        }
        // A group item is printed as one line, so its children are not walked.
        if (view instanceof ViewGroup && !(view instanceof GroupItemView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private String idName(View view) {
        // Views without an id, or whose id has no resource name, print as "-".
        if (view.getId() == View.NO_ID || view.getId() == 0) {
            return "-";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noName) {
            return "-";
        }
    }

    /**
     * Taps the view: a clickable one is clicked, any other is touched at its centre, so the touch
     * reaches whatever takes it there (a story's player under its layers).
     */
    private void click(String target) {
        View view = find(target);
        if (view == null) {
            System.out.println("no view: " + target);
        } else if (view.isClickable()) {
            // A clickable view gets performClick, with no touch events.
            view.performClick();
        } else {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            // This is the centre in window coordinates: a view at (0, 200) with a size of 100 by
            // 50 is tapped at (50, 225).
            float x = location[0] + view.getWidth() / 2f;
            float y = location[1] + view.getHeight() / 2f;
            long time = SystemClock.uptimeMillis();
            View root = view.getRootView();
            // The up event is made first so that it can be moved into the web view's coordinates
            // when the down is not taken.
            MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
            WebView web = findWebView(root);
            if (!root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
                    && web != null && web.isShown()) {
                // A phone's WebView takes the touches it gets; Robolectric's does not, so the
                // rest of the tap goes to the web page.
                int[] origin = new int[2];
                web.getLocationInWindow(origin);
                // Window coordinates are shifted by the web view's own position, since its events
                // are in its own coordinates.
                up.offsetLocation(-origin[0], -origin[1]);
                root = web;
            }
            // When the root took the down, the up goes to the root as well and ends the same
            // gesture.
            root.dispatchTouchEvent(up);
        }
    }

    /**
     * The shown view with that id name or text, in the topmost window that has one; a clickable
     * one first.
     */
    private View find(String target) {
        List<View> roots = windows();
        // The topmost window is searched first, so a dialog's match wins over one on the screen
        // below; within a window a clickable match beats the first match in tree order.
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            find(roots.get(i), target, found);
            for (View view : found) {
                if (view.isClickable()) {
                    return view;
                }
            }
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    private void find(View view, String target, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view matches by id name or by trimmed text; unlike print, this search also walks into
        // group items.
        if (idName(view).equals(target)
                || (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(target))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), target, found);
            }
        }
    }

    private void back() {
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) {
            // Back goes to the topmost dialog of this activity, else to the activity.
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else {
            activity.onBackPressed();
        }
    }

    private void shot(String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The picture has the activity window's size, and each window is drawn in order and
        // centred on it: a 400 by 300 dialog on a 480 by 800 screen is moved by (40, 250).
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            canvas.save();
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /**
     * The web page loaded in the story screen (shown or still hidden) calls the app:
     * Native.eventReceived(event, json).
     */
    private void js(String arg) throws Exception {
        // Without JSON after the event name, "{}" is sent.
        String[] event = arg.split(" ", 2);
        for (View root : windows()) {
            WebView webView = findWebView(root);
            if (webView != null) {
                // The first window holding a WebView is used, whether or not it is shown, and its
                // Native object is called by reflection because its class is not known here.
                Object bridge = shadowOf(webView).getJavascriptInterface("Native");
                bridge.getClass().getMethod("eventReceived", String.class, String.class)
                        .invoke(bridge, event[0], event.length > 1 ? event[1] : "{}");
                return;
            }
        }
        System.out.println("no web page");
    }

    private WebView findWebView(View view) {
        // The search is depth first and returns the first WebView it meets, shown or not.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
