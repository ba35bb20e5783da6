/*
 * Device stand-in: the host's and the user's part of a phone, not part of the app. Robolectric is the host; this
 * runner starts the app as Android does (MyApplication, then the manifest's launcher activity) and carries out a
 * user's actions from a script, one command a line, printing what each did:
 *   tap ID|TEXT [N] | type ID TEXT|YYYY-MM-DD | search ID | back | pull ID | scroll ID | wait [SECONDS] | dump
 *   | shot FILE.png | start CLASS | grant        (blank lines and lines starting with # are skipped)
 * Between commands the screen is drawn frame by frame, as a phone's display does, until it stops changing.
 * Run: mvn -q test -Dtest=DeviceRunner -Ddevice.script=FILE [-Doperation.baseUrl=http://127.0.0.1:8765/ocenter/]
 * (-Ddevice.script=- reads the commands from standard input; pom.xml's device-stdin profile then runs the tests in
 * Maven's own JVM, as a forked one gets no terminal input).
 * The class name is outside surefire's default includes, so `mvn test` does not run it.
 */
package device;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRunner {
    /** An activity on the back stack, with the intent and request code it was started with (-1: no result). */
    private record Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
        Activity activity() { return controller.get(); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>(); // bottom first
    /** Background (io/computation) tasks of RxJava running now: the app's network calls. */
    private final AtomicInteger running = new AtomicInteger();
    private int toastsSeen;
    /** The system's permission prompt on screen: the request the app started, and the activity that asked. */
    private IntentForResult prompt;
    private Activity promptFor;
    private Bitmap frameBuffer;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("device.script");
        if (script == null) throw new IllegalArgumentException("give the script: -Ddevice.script=FILE");
        if (System.getProperty("operation.baseUrl") == null) System.setProperty("operation.baseUrl", "http://127.0.0.1:8765/ocenter/");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        RxJavaPlugins.setScheduleHandler(task -> () -> {
            boolean main = Looper.myLooper() == Looper.getMainLooper();
            if (!main) running.incrementAndGet();
            try { task.run(); } finally { if (!main) running.decrementAndGet(); }
        });
        print("backend " + System.getProperty("operation.baseUrl"));
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle();
        try (BufferedReader in = new BufferedReader(script.equals("-") ? new InputStreamReader(System.in, UTF_8) : new FileReader(script, UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && !stack.isEmpty()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                print("> " + line);
                try {
                    command(line.split("\\s+", 3));
                } catch (IllegalArgumentException | DateTimeException | ReflectiveOperationException | IOException e) {
                    print("  failed: " + e); // a wrong command; what the app throws ends the run as a crash would
                }
                settle();
            }
        } finally {
            RxJavaPlugins.reset();
        }
        print(stack.isEmpty() ? "the last activity finished" : "end of script");
    }

    private void command(String[] words) throws Exception {
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap": tap(find(arg, words.length > 2 ? Integer.parseInt(words[2]) : 1, View.class)); break;
            case "type": type(find(arg, 1, View.class), words.length > 2 ? words[2] : ""); break;
            case "search": find(arg, 1, EditText.class).onEditorAction(EditorInfo.IME_ACTION_SEARCH); break;
            case "back": back(); break;
            case "pull": pull(find(arg, 1, RecyclerView.class)); break;
            case "scroll": scroll(find(arg, 1, RecyclerView.class)); break;
            case "wait": waitForApp(arg.isEmpty() ? 0 : (long) (Double.parseDouble(arg) * 1000)); break;
            case "dump": dump(); break;
            case "shot": shot(arg); break;
            case "start": launch(new Intent(app, Class.forName(activityName(arg))), -1); break;
            case "grant": grant(); break;
            default: print("  unknown command: " + words[0]);
        }
    }

    // ---- the host: activities, windows, the main looper ----

    private Activity top() { return stack.get(stack.size() - 1).activity(); }

    private void launch(Intent intent, int requestCode) throws ReflectiveOperationException {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            print("  started outside the app: " + intent);
            return;
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).controller.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
        firstFrame(controller.get());
        stack.add(new Screen(controller.visible().topActivityResumed(true), intent, requestCode));
        if (stack.size() > 1) stack.get(stack.size() - 2).controller.stop();
        print("  started " + cls.getSimpleName());
    }

    /**
     * Adds the new activity's window and lays it out before anything queued meanwhile runs, as ActivityController's
     * visible() would not: on a phone the window is laid out at the next vsync, while a network answer takes longer
     * (here the clock stands still while a request is out, so answers would land ahead of the screen's pages).
     */
    private static void firstFrame(Activity activity) throws ReflectiveOperationException {
        View decor = activity.getWindow().getDecorView();
        activity.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        Field field = Activity.class.getDeclaredField("mDecor");
        field.setAccessible(true);
        field.set(activity, decor);
        Method makeVisible = Activity.class.getDeclaredMethod("makeVisible");
        makeVisible.setAccessible(true);
        makeVisible.invoke(activity);
        // the window's root (its view knows it only once attached, by this first traversal)
        Object root = rootsField("mRoots").get(rootsField("mViews").indexOf(decor));
        Method traversal = root.getClass().getDeclaredMethod("doTraversal");
        traversal.setAccessible(true);
        traversal.invoke(root);
    }

    /** Takes up the activities the app started and drops the ones it finished, as the system would. */
    private void follow() throws ReflectiveOperationException {
        for (boolean changed = true; changed && !stack.isEmpty(); ) {
            changed = false;
            IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                prompt = started;
                promptFor = top();
                print("  permission prompt: " + String.join(", ", started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            } else if (started != null) {
                launch(started.intent, started.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen screen = stack.get(i);
                if (!screen.activity().isFinishing()) continue;
                boolean wasTop = i == stack.size() - 1;
                if (wasTop) screen.controller.pause();
                stack.remove(i);
                print("  finished " + screen.activity().getClass().getSimpleName());
                if (wasTop && i > 0) stack.get(i - 1).controller.restart(); // onRestart and onStart
                if (i > 0 && screen.requestCode >= 0) {
                    shadowOf(stack.get(i - 1).activity()).receiveResult(screen.intent,
                            shadowOf(screen.activity()).getResultCode(), shadowOf(screen.activity()).getResultIntent());
                }
                if (wasTop && i > 0) stack.get(i - 1).controller.resume();
                if (wasTop) screen.controller.stop();
                screen.controller.destroy();
                changed = true;
                break;
            }
        }
    }

    /**
     * Lets a moment pass (three frames, more while the screen keeps changing: a sliding drawer, up to a second),
     * takes up started/finished activities and prints new toasts.
     */
    private void settle() throws ReflectiveOperationException {
        for (int i = 0; i < 60 && (i < 3 || windows().stream().anyMatch(View::isDirty)); i++) frame();
        follow();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        Field text = ShadowToast.class.getDeclaredField("text");
        text.setAccessible(true);
        for (; toastsSeen < toasts.size(); toastsSeen++) print("  toast: " + text.get(shadowOf(toasts.get(toastsSeen))));
    }

    /** Runs the main looper with the clock until the app's background calls have answered and it stayed quiet. */
    private void waitForApp(long atLeastMs) throws Exception {
        long start = System.currentTimeMillis(), quietSince = start;
        while (!stack.isEmpty()) {
            Thread.sleep(20);
            settle();
            long now = System.currentTimeMillis();
            if (running.get() > 0) quietSince = now;
            if (now - start >= atLeastMs && now - quietSince >= 500) break;
            if (now - start > Math.max(atLeastMs, 10_000)) {
                print("  still busy after 10 s");
                break;
            }
        }
    }

    /**
     * One frame of the display: 16 ms pass on the main looper, then each shown window is drawn, as a phone draws
     * what changed (views that move on as they are drawn, such as a sliding drawer, go on moving).
     */
    private void frame() throws ReflectiveOperationException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        for (View root : windows()) {
            if (root.getWidth() <= 0 || root.getHeight() <= 0) continue;
            if (frameBuffer == null || frameBuffer.getWidth() < root.getWidth() || frameBuffer.getHeight() < root.getHeight()) {
                int width = Math.max(root.getWidth(), frameBuffer == null ? 0 : frameBuffer.getWidth());
                int height = Math.max(root.getHeight(), frameBuffer == null ? 0 : frameBuffer.getHeight());
                frameBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frameBuffer));
        }
    }

    /** The shown windows from the current activity's up, in z-order (WindowManagerGlobal's root views). */
    private List<View> windows() throws ReflectiveOperationException {
        List<View> roots = new ArrayList<>(rootsField("mViews"));
        View decor = top().getWindow().getDecorView();
        List<View> shown = new ArrayList<>(List.of(decor));
        for (View root : roots.subList(roots.contains(decor) ? roots.indexOf(decor) + 1 : roots.size(), roots.size())) {
            if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()) shown.add(root);
        }
        return shown;
    }

    /** A list of WindowManagerGlobal's: mViews, the root views of the windows, or mRoots, their view roots. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> rootsField(String name) throws ReflectiveOperationException {
        Field field = WindowManagerGlobal.class.getDeclaredField(name);
        field.setAccessible(true);
        return (List<T>) field.get(WindowManagerGlobal.getInstance());
    }

    // ---- the user ----

    /** The N-th shown view on screen with that id name, or else showing that text, looking in the top window first. */
    private <T extends View> T find(String idName, int n, Class<T> type) throws ReflectiveOperationException {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> windows = windows();
        List<View> found = new ArrayList<>();
        for (int w = windows.size() - 1; w >= 0; w--) collect(windows.get(w), id, idName, found);
        if (found.size() < n) throw new IllegalArgumentException("no shown view " + idName + (n > 1 ? " #" + n : ""));
        if (!type.isInstance(found.get(n - 1))) throw new IllegalArgumentException(idName + " is no " + type.getSimpleName());
        return type.cast(found.get(n - 1));
    }

    private static void collect(View view, int id, String text, List<View> found) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return; // as dump lists them
        if (id != 0 ? view.getId() == id : view instanceof TextView && ((TextView) view).getText().toString().equals(text)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, text, found);
        }
    }

    /** A finger down and up on the middle of the view, through its window. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        if (x < 0 || y < 0 || x > root.getWidth() || y > root.getHeight()) {
            print("  off screen: clicked");
            view.performClick();
            return;
        }
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x, y);
        touch(root, down, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View root, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger drawn quickly over the view from one height to another (window pixels), as a swipe. */
    private void swipe(View view, float fromY, float toY) {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x, fromY);
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(root, down, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * step / 10);
        }
        touch(root, down, MotionEvent.ACTION_UP, x, toY);
    }

    /** Draws the list down from its top by 300 dp (a list at its top refreshes then). */
    private void pull(View list) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        swipe(list, at[1] + 10, at[1] + 10 + 300 * list.getResources().getDisplayMetrics().density);
    }

    /** Swipes up until the list is at its end and its scroll has settled (a list loads more then). */
    private void scroll(RecyclerView list) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        for (int swipes = 0; swipes < 30; swipes++) {
            swipe(list, at[1] + list.getHeight() * 0.8f, at[1] + list.getHeight() * 0.2f);
            for (int i = 0; i < 100 && list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            if (!list.canScrollVertically(1)) return;
        }
    }

    /** Answers the permission prompt on screen with "allow"; with none, grants the storage permissions ahead. */
    private void grant() {
        if (prompt == null) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            print("  storage permissions granted");
            return;
        }
        String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(names);
        int[] results = new int[names.length]; // all PERMISSION_GRANTED (0)
        IntentForResult answered = prompt;
        prompt = null;
        shadowOf(promptFor).receiveResult(answered.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        print("  allowed " + String.join(", ", names));
    }

    /** Types into an input field, or sets a date picker's date (YYYY-MM-DD) as turning its wheels would. */
    private static void type(View view, String text) {
        if (view instanceof DatePicker) {
            LocalDate date = LocalDate.parse(text);
            ((DatePicker) view).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        } else if (view instanceof EditText) {
            ((EditText) view).setText(text);
        } else {
            throw new IllegalArgumentException("no input field or date picker");
        }
    }

    private void back() throws ReflectiveOperationException {
        List<View> windows = windows();
        View root = windows.get(windows.size() - 1);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private String activityName(String name) throws PackageManager.NameNotFoundException {
        if (name.contains(".")) return name.startsWith(".") ? app.getPackageName() + name : name;
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.endsWith("." + name)) return info.name;
        }
        throw new IllegalArgumentException("no activity " + name + " in the manifest");
    }

    // ---- what the screen shows ----

    private void dump() throws ReflectiveOperationException {
        List<View> windows = windows();
        for (View root : windows) {
            int type = ((WindowManager.LayoutParams) root.getLayoutParams()).type;
            print("  " + (root == windows.get(0) ? "activity " + top().getClass().getSimpleName()
                    : type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW ? "popup" : "dialog"));
            dump(root);
        }
    }

    private void dump(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString().replace('\n', ' ');
            if (view instanceof EditText) {
                print("    " + idName(view) + " [edit] " + (shown.isEmpty() && text.getHint() != null ? "(" + text.getHint() + ")" : shown));
            } else if (!shown.isEmpty()) {
                print("    " + idName(view) + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i));
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) return "-";
        try {
            return app.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(view.getId());
        }
    }

    /** Draws the activity's window, then the dialogs and popups above it at their places, into a PNG. */
    private void shot(String file) throws Exception {
        List<View> windows = windows();
        View decor = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb(params.dimAmount, 0, 0, 0));
            // placed as the window manager does: by the window's gravity and offsets, kept on the screen
            Rect place = new Rect();
            Gravity.apply(params.gravity == 0 ? Gravity.TOP | Gravity.LEFT : Gravity.getAbsoluteGravity(params.gravity, View.LAYOUT_DIRECTION_LTR),
                    root.getWidth(), root.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, place);
            int x = Math.max(0, Math.min(place.left, bitmap.getWidth() - root.getWidth()));
            int y = Math.max(0, Math.min(place.top, bitmap.getHeight() - root.getHeight()));
            canvas.saveLayerAlpha(x, y, x + root.getWidth(), y + root.getHeight(), (int) (255 * params.alpha));
            canvas.translate(x, y);
            root.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("  saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void print(String line) {
        System.out.println("[device] " + line);
    }
}
