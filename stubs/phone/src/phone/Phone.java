/*
 * Stand-in for the phone: runs the app under Robolectric (its host here) from its launcher,
 * SplashActivity, against the backend server's stand-in, and follows each activity that the app
 * starts. Commands come one a line on standard input (see README, "Run the app"); the tests drive
 * the app through the same methods.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    /** One activity on the back stack, with the request code it was started for (-1: none). */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode = -1;
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    public String server;

    /** Points the app at the server (a running one from -Dphone.server, else a new stand-in). */
    public Phone boot() throws Exception {
        server = System.getProperty("phone.server");
        if (server == null || server.isEmpty()) server = backend.Server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ip_tag", Context.MODE_PRIVATE).edit().putString("ip_tag", server).commit();
        app.onCreate(); // the app reads "ip_tag" when it starts
        return this;
    }

    public Activity launch(Class<? extends Activity> cls, Intent intent) {
        if (intent == null) intent = new Intent();
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        Screen s = new Screen();
        s.intent = intent;
        if (!stack.isEmpty()) stack.peek().controller.pause().stop();
        s.controller = Robolectric.buildActivity(cls, intent);
        stack.push(s);
        s.controller.setup().windowFocusChanged(true);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Runs what is due on the main thread, opens started activities and closes finished ones. */
    @SuppressWarnings("unchecked")
    public void settle() {
        for (int guard = 0; guard < 100; guard++) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = top();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()) && top != null) {
                    allow(top, next);
                    continue;
                }
                if (next.getComponent() == null) {
                    System.out.println("(leaves the app: " + next.getAction() + " " + next.getDataString() + ")");
                    continue;
                }
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) clearTop(next.getComponent().getClassName());
                int requestCode = -1;
                if (top != null) {
                    org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(top).getNextStartedActivityForResult();
                    if (r != null) requestCode = r.requestCode;
                }
                try {
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    launch(cls, next);
                    stack.peek().requestCode = requestCode;
                } catch (Exception e) {
                    System.out.println("(could not open " + next.getComponent().getClassName() + ": " + e + ")");
                }
                continue;
            }
            if (top != null && top.isFinishing()) {
                Screen done = stack.pop();
                done.controller.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    Activity back = top();
                    if (done.requestCode >= 0) {
                        shadowOf(back).receiveResult(done.intent, shadowOf(done.controller.get()).getResultCode(),
                                shadowOf(done.controller.get()).getResultIntent());
                    }
                    stack.peek().controller.restart().resume().windowFocusChanged(true);
                }
                continue;
            }
            return;
        }
    }

    /** The user answers a permission prompt with "allow". */
    private void allow(Activity top, Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(top).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        int[] granted = new int[names.length];
        top.onRequestPermissionsResult(r != null ? r.requestCode : 0, names, granted);
    }

    /** FLAG_ACTIVITY_CLEAR_TOP: the screens above an earlier instance of cls close, and it too. */
    private void clearTop(String cls) {
        boolean found = false;
        for (Screen s : stack) found |= s.controller.get().getClass().getName().equals(cls);
        while (found && !stack.isEmpty()) {
            Screen s = stack.pop();
            s.controller.pause().stop().destroy();
            found = !s.controller.get().getClass().getName().equals(cls);
        }
    }

    /** Lets ms milliseconds pass on the app's clock and the wall clock while the server answers. */
    public void waitMs(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            tick();
        }
        settle();
    }

    private void tick() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        settle();
    }

    /** Lets time pass until the condition holds (10 s at most); tests use it. */
    public boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int t = 0; t < 10000; t += 20) {
            settle();
            if (condition.call()) return true;
            tick();
        }
        return false;
    }

    /** Roots to search, topmost first: a showing dialog, a showing popup, then the activity. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && popup.getContentView() != null
                && activityOf(popup.getContentView().getContext()) == top()) roots.add(popup.getContentView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    /** A view by id name, or by its text (exact, else contained). */
    public View find(String key) {
        Context c = RuntimeEnvironment.getApplication();
        int id = c.getResources().getIdentifier(key, "id", c.getPackageName());
        for (View root : roots()) {
            if (id != 0) {
                View v = root.findViewById(id);
                if (v != null && v.isShown()) return v;
            }
        }
        for (boolean exact : new boolean[]{true, false}) {
            for (View root : roots()) {
                View v = findByText(root, key, exact);
                if (v != null) return v;
            }
        }
        return null;
    }

    private View findByText(View v, String text, boolean exact) {
        if (!v.isShown()) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (exact ? t.equals(text) : (!t.isEmpty() && t.contains(text))) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View need(String key) {
        View v = find(key);
        if (v == null) throw new IllegalArgumentException("no view '" + key + "' on " + name());
        return v;
    }

    public void tap(String key) {
        View v = need(key);
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        if (!target.isClickable()) target = v;
        target.performClick();
        settle();
    }

    public void type(String key, String text) {
        ((EditText) need(key)).setText(text);
        settle();
    }

    /** Taps row `row` (headers count) of the list at or under the view `key`; turns a pager to that page. */
    public void pick(String key, int row) {
        View list = findList(need(key));
        if (list instanceof ViewPager) {
            ((ViewPager) list).setCurrentItem(row, false);
        } else if (list instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) list;
            a.performItemClick(a.getAdapter().getView(row, null, a), row, a.getItemIdAtPosition(row));
        } else if (list instanceof RecyclerView) {
            RecyclerView r = (RecyclerView) list;
            r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            r.layout(0, 0, 1080, 1920);
            r.findViewHolderForAdapterPosition(row).itemView.performClick();
        } else {
            throw new IllegalArgumentException("'" + key + "' holds no list");
        }
        settle();
    }

    private View findList(View v) {
        if (v instanceof AdapterView || v instanceof RecyclerView || v instanceof ViewPager) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findList(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws a gesture over the cells (0-8, row by row) of the lock pattern view on screen. */
    public void draw(int... cells) {
        View v = findOfClass(roots().get(roots().size() - 1), "LockPatternView");
        if (v == null) throw new IllegalArgumentException("no gesture pad on " + name());
        float size = Math.min(v.getWidth() - v.getPaddingLeft() - v.getPaddingRight(),
                v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        float left = v.getPaddingLeft() + (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight() - size * 3) / 2f;
        float top = v.getPaddingTop() + (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom() - size * 3) / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = left + size * (cells[i] % 3) + size / 2f;
            float y = top + size * (cells[i] / 3) + size / 2f;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
        }
        settle();
    }

    private View findOfClass(View v, String simpleName) {
        if (v.getClass().getSimpleName().equals(simpleName)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findOfClass(((ViewGroup) v).getChildAt(i), simpleName);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void back() {
        if (top() != null) top().onBackPressed();
        settle();
    }

    public String name() {
        return top() == null ? "(no screen)" : top().getClass().getSimpleName();
    }

    /** The text of a view found by id name, or null. */
    public String text(String key) {
        View v = find(key);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** The current screen: the activity, then each visible view with an id or a text. */
    public String show() {
        StringBuilder out = new StringBuilder("screen " + name() + "\n");
        for (View root : roots()) dump(root, out);
        return out.toString();
    }

    private void dump(View v, StringBuilder out) {
        if (!v.isShown()) return;
        String id = "";
        if (v.getId() > 0) {
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (Exception ignored) {
            }
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : "";
        if (!id.isEmpty() || !text.isEmpty() || v instanceof AdapterView || v instanceof RecyclerView) {
            out.append("  ").append(id.isEmpty() ? "-" : id).append(' ').append(v.getClass().getSimpleName());
            if (!text.isEmpty()) out.append(" \"").append(text).append('"');
            if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) out.append(" rows=").append(((AdapterView<?>) v).getAdapter().getCount());
            if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) out.append(" rows=").append(((RecyclerView) v).getAdapter().getItemCount());
            out.append('\n');
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), out);
        } else if (v instanceof AdapterView) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), out);
        }
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The topmost dialog or popup's texts, "" when none shows. */
    public String dialog() {
        List<View> roots = roots();
        if (roots.size() < 2) return "";
        StringBuilder out = new StringBuilder();
        dump(roots.get(0), out);
        return out.toString();
    }

    public void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        List<View> roots = roots();
        for (int i = roots.size() - 2; i >= 0; i--) roots.get(i).draw(canvas);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** One command line; returns what to print. */
    public String command(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        switch (w[0]) {
            case "tap": tap(line.trim().substring(4).trim()); return name();
            case "type": type(w[1], w.length > 2 ? w[2] : ""); return "";
            case "pick": pick(w[1], Integer.parseInt(w[2])); return name();
            case "draw": {
                String[] c = line.trim().substring(4).trim().split("\\s+");
                int[] cells = new int[c.length];
                for (int i = 0; i < c.length; i++) cells[i] = Integer.parseInt(c[i]);
                draw(cells);
                return name();
            }
            case "back": back(); return name();
            case "wait": waitMs(w.length > 1 ? Long.parseLong(w[1]) : 2000); return name();
            case "show": return show();
            case "toast": return "toast: " + toast();
            case "dialog": return "dialog:\n" + dialog();
            case "shot": shot(w[1]); return "saved " + w[1];
            default: return "commands: tap ID|TEXT, type ID TEXT, pick ID ROW, draw CELLS, back, wait [MS], show, toast, dialog, shot FILE";
        }
    }

    /** The host's loop: boots, launches the launcher activity and reads commands until the end. */
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        boot();
        System.out.println("server " + server);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch((Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher);
        System.out.println(name());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                System.out.println(command(line));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        if (!result.wasSuccessful()) result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
