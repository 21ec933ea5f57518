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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import in.srain.cube.views.ptr.PtrFrameLayout;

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
import org.robolectric.shadows.ShadowNetworkInfo;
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
    /** The app's static fields as a new process has them (collections with a copy of their content). */
    private static final Map<Field, Object[]> fresh = new HashMap<>();

    /** Points the app at the server (a running one from -Dphone.server, else a new stand-in). */
    public Phone boot() throws Exception {
        server = System.getProperty("phone.server");
        if (server == null || server.isEmpty()) server = backend.Server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ip_tag", Context.MODE_PRIVATE).edit().putString("ip_tag", server).commit();
        app.onCreate(); // the app reads "ip_tag" when it starts
        File appClasses = new File(app.getClass().getClassLoader().getResource("com/elriza/app/App.class").toURI());
        if (fresh.isEmpty()) remember(appClasses.getParentFile().getParentFile(), "com.elriza");
        return this;
    }

    /** Notes the static fields of the app's classes (com.elriza) as its process first has them. */
    private void remember(File dir, String pkg) throws Exception {
        for (File f : dir.listFiles()) {
            String name = pkg + "." + f.getName().replace(".class", "");
            if (f.isDirectory()) {
                remember(f, name);
                continue;
            }
            for (Field field : Class.forName(name, true, getClass().getClassLoader()).getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                Object v = field.get(null);
                fresh.put(field, new Object[]{v, v instanceof Collection ? new ArrayList<>((Collection<?>) v)
                        : v instanceof Map ? new HashMap<>((Map<?, ?>) v) : null});
            }
        }
    }

    /** A new process of the app: its static fields as they were when it started. */
    @SuppressWarnings("unchecked")
    private void forget() throws Exception {
        for (Map.Entry<Field, Object[]> e : fresh.entrySet()) {
            Object v = e.getValue()[0];
            e.getKey().set(null, v);
            if (v instanceof Collection) {
                ((Collection<Object>) v).clear();
                ((Collection<Object>) v).addAll((Collection<Object>) e.getValue()[1]);
            } else if (v instanceof Map) {
                ((Map<Object, Object>) v).clear();
                ((Map<Object, Object>) v).putAll((Map<Object, Object>) e.getValue()[1]);
            }
        }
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
            Screen under = null; // a screen that finished after it started the one above it
            for (Screen s : stack) if (s != stack.peek() && s.controller.get().isFinishing()) under = s;
            if (under != null) {
                stack.remove(under);
                under.controller.destroy();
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

    /** Roots to search, topmost first: a showing dialog (none of a destroyed activity), a showing popup of the top activity, then the activity. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            Activity owner = activityOf(d.getContext()); // a dialog's window goes with its activity
            if (d.isShowing() && d.getWindow() != null && (owner == null || !owner.isDestroyed())) roots.add(d.getWindow().getDecorView());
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

    /** A view that the user sees, by id name or by its text (exact, else contained). */
    public View find(String key) {
        return findAmong(roots(), key);
    }

    /** The first view under the roots, by id name or by its text (exact, else contained). */
    private View findAmong(List<View> roots, String key) {
        Context c = RuntimeEnvironment.getApplication();
        int id = c.getResources().getIdentifier(key, "id", c.getPackageName());
        for (View root : roots) {
            View v = id != 0 ? findIn(root, id, null, true) : null;
            if (v != null) return v;
        }
        for (boolean exact : new boolean[]{true, false}) {
            for (View root : roots) {
                View v = findIn(root, 0, key, exact);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The first shown view at or under v with this id, or (id 0) with this text; other pager pages are skipped. */
    private View findIn(View v, int id, String text, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (id != 0 && v.getId() == id) return v;
        if (id == 0 && v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (exact ? t.equals(text) : (!t.isEmpty() && t.contains(text))) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = offPage(g, g.getChildAt(i)) ? null : findIn(g.getChildAt(i), id, text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether child is a page of a ViewPager other than the page it shows. */
    private static boolean offPage(ViewGroup parent, View child) {
        if (!(parent instanceof ViewPager) || ((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) return false;
        try {
            java.lang.reflect.Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            return position.getInt(child.getLayoutParams()) != ((ViewPager) parent).getCurrentItem();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** The view, waiting (5 s at most, the app's clock still) while the screen shows what its server sends. */
    private View need(String key) {
        View v = find(key);
        for (int t = 0; v == null && t < 5000; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
            settle();
            v = find(key);
        }
        if (v == null) throw new IllegalArgumentException("no view '" + key + "' on " + name());
        return v;
    }

    public void tap(String key) {
        click(need(key));
    }

    /** A finger's tap on v: the nearest clickable view takes it; a view that is not enabled does nothing. */
    private void click(View v) {
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        if (!target.isClickable()) target = v;
        if (target.isEnabled()) target.performClick();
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
            rowView(list, row).performClick();
        } else {
            throw new IllegalArgumentException("'" + key + "' holds no list");
        }
        settle();
    }

    private View findList(View v) {
        if (v instanceof AdapterView || v instanceof RecyclerView || v instanceof ViewPager) return v;
        return findOfType(v, AdapterView.class, RecyclerView.class, ViewPager.class);
    }

    /** The first shown view at or under v of one of these types; other pager pages are skipped. */
    private static View findOfType(View v, Class<?>... types) {
        for (Class<?> type : types) if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = offPage(g, g.getChildAt(i)) || g.getChildAt(i).getVisibility() != View.VISIBLE ? null : findOfType(g.getChildAt(i), types);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Row `row` (headers count) of a list as the user sees it, scrolled into view. */
    private View rowView(View list, int row) {
        if (list instanceof RecyclerView) {
            RecyclerView r = (RecyclerView) list;
            r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            r.layout(0, 0, 1080, 1920);
            r.scrollToPosition(row);
            r.layout(0, 0, 1080, 1920);
            return r.findViewHolderForAdapterPosition(row).itemView;
        }
        AdapterView<?> a = (AdapterView<?>) list;
        a.setSelection(row);
        settle();
        View shown = a.getChildAt(row - a.getFirstVisiblePosition());
        return shown != null ? shown : a.getAdapter().getView(row, null, a);
    }

    /** Taps the view `key` (an id or a text) inside row `row` of the list at or under `listKey`. */
    public void tapin(String listKey, int row, String key) {
        View v = findAmong(java.util.Collections.singletonList(rowView(findList(need(listKey)), row)), key);
        if (v == null) throw new IllegalArgumentException("no view '" + key + "' in row " + row);
        click(v);
    }

    /** Draws a gesture over the cells (0-8, row by row) of the lock pattern view on screen. */
    public void draw(int... cells) {
        View v = findOfType(roots().get(roots().size() - 1), com.star.lockpattern.widget.LockPatternView.class);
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

    /** A finger pulls the list at or under `key` down (refresh) or up (next page); its refresh listener runs. */
    public void pull(String key, boolean up) {
        View list = findOfType(need(key), PullToRefreshBase.class, PtrFrameLayout.class);
        if (list instanceof PullToRefreshBase) {
            ((PullToRefreshBase<?>) list).startPull(up);
        } else if (list instanceof PtrFrameLayout) {
            PtrFrameLayout ptr = (PtrFrameLayout) list;
            // Its header scrolls with a Scroller that reposts itself until the clock moves, which
            // the paused looper's idle never does: the scroll takes no time here.
            ptr.setDurationToClose(0);
            ptr.setDurationToCloseHeader(0);
            if (!up) ptr.autoRefresh();
        } else {
            throw new IllegalArgumentException("'" + key + "' holds no pull-to-refresh view");
        }
        settle();
    }

    /** A finger goes down on the view, moves across it row by row from top to bottom, and lifts. */
    public void drag(String key) {
        View v = need(key);
        int w = v.getWidth();
        int h = v.getHeight();
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int y = 0; y <= h; y += 10) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 0, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y + 5, MotionEvent.ACTION_MOVE, w, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + h + 10, MotionEvent.ACTION_UP, w, h, 0));
        settle();
    }

    /** Turns wheel n (0 first) of the showing picker to row, one row at a time as a finger's scroll does, so its change listener runs. */
    public void wheel(int n, int row) throws Exception {
        List<View> wheels = new ArrayList<>();
        collect(roots().get(0), NumberPicker.class, wheels);
        NumberPicker wheel = (NumberPicker) wheels.get(n);
        if (row < wheel.getMinValue() || row > wheel.getMaxValue()) throw new IllegalArgumentException("wheel " + n + " has rows " + wheel.getMinValue() + "-" + wheel.getMaxValue());
        Method step = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        step.setAccessible(true);
        while (wheel.getValue() != row) step.invoke(wheel, wheel.getValue() + (row > wheel.getValue() ? 1 : -1), true);
        settle();
    }

    private static void collect(View v, Class<?> type, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, into);
        }
    }

    /** The device loses (false) or gets back its connection: the state the app reads, and the system's broadcast. */
    public void network(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** The push service delivers a message to the app: its broadcast, with the number as "data". */
    public void push(String action, int data) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("data", data));
        settle();
    }

    /** The user closes the app and opens it again: every screen closes, the app starts anew from its launcher; what it stored stays. */
    public void restart() throws Exception {
        while (!stack.isEmpty()) stack.pop().controller.pause().stop().destroy();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) popup.dismiss();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) continue;
        forget();
        RuntimeEnvironment.getApplication().onCreate();
        start();
    }

    /** The user opens the app from its launcher. */
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch((Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher);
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
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (!offPage(g, g.getChildAt(i))) dump(g.getChildAt(i), out);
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
            case "restart": restart(); return name();
            case "pull": pull(w[1], "up".equals(w[2])); return name();
            case "drag": drag(w[1]); return name();
            case "wheel": wheel(Integer.parseInt(w[1]), Integer.parseInt(w[2])); return name();
            case "tapin": {
                String[] t = line.trim().split("\\s+", 4);
                tapin(t[1], Integer.parseInt(t[2]), t[3]);
                return name();
            }
            case "network": network("on".equals(w[1])); return "network " + w[1];
            case "push": push(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0); return name();
            case "days": backend.Server.passDays(Integer.parseInt(w[1])); return name();
            default: return "commands: tap ID|TEXT, type ID TEXT, pick ID ROW, tapin LIST ROW ID, draw CELLS, drag ID, pull ID down|up, wheel N ROW, back, restart, wait [MS], network off|on, push ACTION [N], days N, show, toast, dialog, shot FILE";
        }
    }

    /** The host's loop: boots, launches the launcher activity and reads commands until the end. */
    @Test
    public void run() throws Exception {
        boot();
        System.out.println("server " + server);
        start();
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
