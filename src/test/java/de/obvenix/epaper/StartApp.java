/*
 * Replays a user session against StandInServer. launch opens the launcher activity, then run feeds
 * it the steps given in the steps property. After each step, settle advances the main looper until
 * the screen is quiet or a new activity starts, and dump writes a PNG of all windows and prints
 * their visible texts. The class keeps its own activity stack in top and backStack and follows
 * Android's lifecycle order, because Robolectric only records started intents and does not launch
 * them. Views are found through windows, which lists the shown windows of the top activity from
 * back to front.
 */
package de.obvenix.epaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.radaee.reader.PDFLayoutView;

import de.obvenix.epaper.Models.MenuModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Not a test (Surefire's patterns skip it): starts the app with Robolectric as its Android host, as a user
 * does from the launcher, against the stand-in server of stubs/. Prints each screen's visible texts with
 * their view ids and saves target/screen-N-Activity.png.
 * Run: mvn -q test -Dtest=StartApp [-Daccount=LOGIN/PASSWORD] [-DwaitMs=3000]
 *      [-Dsteps=click:view_id,menu:Title,type:view_id=text,text:Label,back,swipe:left,swipe:right,doubletap,...]
 */
@RunWith(EpaperTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Resources, the package manager and the shared preferences are all read through this
     * application context.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The controller of the activity shown now; it is null until the first launch.
     */
    private ActivityController<? extends Activity> top;
    /**
     * Activities below top, with the newest first: launch pushes the previous top unless it is
     * finishing, and settle pops one back when top finishes.
     */
    private final Deque<ActivityController<? extends Activity>> backStack = new ArrayDeque<>();
    /**
     * screen numbers the dumps from 1, and toasts holds the toast count already reported, so dump
     * prints only toasts that are new since the last screen.
     */
    private int screen, toasts;

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            run(server);
        } finally {
            server.stop();
        }
    }

    private void run(StandInServer server) throws Exception {
        // A fixed device id is set before launch, so code that reads ANDROID_ID gets a value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e0c3a9f71b2d846"); // as a device has one
        String account = System.getProperty("account");
        // The account property is split at its first slash, so the password may contain slashes
        // but the login may not; a value without a slash throws from substring.
        if (account != null) server.addAccount(account.substring(0, account.indexOf('/')), account.substring(account.indexOf('/') + 1), 0);
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // With no steps property, split yields one empty string, which reaches continue, so only
        // the screens of the launch are dumped.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.startsWith("click:") || step.startsWith("type:")) {
                // Only the first = splits, so the text may itself contain = signs: type:field=a=b
                // gives the id name field and the text a=b, while click:field gives one element.
                String[] nameText = step.substring(step.indexOf(':') + 1).split("=", 2);
                int id = app.getResources().getIdentifier(nameText[0], "id", app.getPackageName());
                View shown = shown(v -> v.getId() == id, "@id/" + nameText[0]);
                // Typing sets the text directly, with no key events and no tap on the field first.
                if (nameText.length > 1) ((TextView) shown).setText(nameText[1]);
                else tap(shown);
            } else if (step.startsWith("text:")) {
                String label = step.substring(5);
                // Matches either the text as displayed, after any transformation, or the raw text
                // ignoring case.
                tap(shown(v -> v instanceof TextView && (label.equals(shownText((TextView) v).toString())
                        || label.equalsIgnoreCase(((TextView) v).getText().toString())), label));
            } else if (step.equals("back")) { // the key goes to the top dialog or popup, else to the activity
                List<View> windows = windows();
                // windows is ordered back to front, so its last entry is the frontmost dialog,
                // popup or the activity itself.
                View w = windows.get(windows.size() - 1);
                // Both press and release are sent, because the back key is acted on at its
                // release.
                w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (step.equals("swipe:left") || step.equals("swipe:right") || step.equals("doubletap")) {
                View w = null; // a finger on the middle of the screen, taken by the topmost window it falls in or a modal one
                Rect at = null;
                // The stroke starts at the screen's centre and moves by half of x, that is a
                // quarter of the width: on a 720 px wide screen x is 360, so a left swipe ends at
                // 180, a right swipe at 540, and a double tap does not move.
                int x = screen().centerX(), y = screen().centerY(), dx = step.equals("doubletap") ? 0 : step.endsWith("left") ? -x / 2 : x / 2;
                for (View window : windows()) {
                    // A window that sets neither FLAG_NOT_TOUCH_MODAL nor FLAG_NOT_FOCUSABLE takes
                    // the touch even outside its bounds; since windows go back to front, the last
                    // window that qualifies wins.
                    boolean modal = (lp(window).flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0;
                    Rect placed = placed(window);
                    if (modal || placed.contains(x, y)) {
                        w = window;
                        at = placed;
                    }
                }
                long t = SystemClock.uptimeMillis();
                // A double tap makes two rounds 100 ms apart, and a swipe makes one round.
                for (int tap = 0; tap < (dx == 0 ? 2 : 1); tap++, t += 100) { // one stroke, or two taps
                    // Touch coordinates are relative to the window, so the window's placed origin
                    // is subtracted from the screen point.
                    w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - at.left, y - at.top, 0));
                    // A move halfway gives gesture detectors motion between the press and the
                    // release.
                    w.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2f - at.left, y - at.top, 0));
                    w.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx - at.left, y - at.top, 0));
                }
            } else if (step.startsWith("menu:")) { // the menu entry with this title, as a tap in the side menu
                ListView menu = top.get().findViewById(R.id.menu_list);
                int position = 0;
                while (!((MenuModel) menu.getItemAtPosition(position)).itemtitel.equals(step.substring(5))) position++;
                // The position also serves as the row id.
                menu.performItemClick(menu.getChildAt(position), position, position);
            } else {
                // Steps with any other name are skipped without a settle or a dump.
                continue;
            }
            // Each handled step ends in settle, so each one leaves at least one screenshot.
            settle(step);
        }
        for (Object message : server.contactMessages) System.out.println("=== the server got a contact message: " + message);
    }

    // as Android does on startActivity: pause the current activity, create and resume the new one, stop the old one
    private void launch(Intent intent) throws Exception {
        // resolveActivity gives null when no activity known to the package manager matches; such
        // intents are reported and not followed.
        ComponentName target = intent.resolveActivity(app.getPackageManager());
        if (target == null) {
            System.out.println("=== not followed (not an activity of this app): " + intent);
            return;
        }
        // Pause the old activity, set up the new one through create, start and resume, then stop
        // the old one: this keeps the order Android uses. An old activity that has already
        // finished is destroyed instead of being kept on the back stack.
        ActivityController<? extends Activity> prev = top;
        if (prev != null) prev.pause();
        top = Robolectric.buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), intent).setup();
        if (prev != null) prev.stop();
        if (prev != null && prev.get().isFinishing()) prev.destroy();
        else if (prev != null) backStack.push(prev);
        // settle may call launch again, so a chain of handovers, such as a splash screen starting
        // the main screen, is followed from here.
        settle("started " + target.getClassName());
    }

    // runs the main looper, with real time for network replies, until another activity starts or waitMs pass
    private void settle(String why) throws Exception {
        Intent next = null;
        // waitMs defaults to 3000 ms of wall-clock time; with 10 ms per round, that is about 300
        // rounds.
        long end = System.currentTimeMillis() + Long.getLong("waitMs", 3000);
        while (System.currentTimeMillis() < end && next == null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            next = shadowOf(top.get()).getNextStartedActivity();
            // When top has finished and an activity lies below, top is paused, stopped and
            // destroyed and the one below is restarted and resumed. The loop then keeps running on
            // the new top; with an empty back stack the finishing activity stays as top.
            if (next == null && top.get().isFinishing() && !backStack.isEmpty()) { // back to the activity below
                top.pause().stop().destroy();
                top = backStack.pop().restart().resume();
            }
        }
        // The dump comes before following a started activity, so the screen that started it is
        // captured first.
        dump(why);
        if (next != null) launch(next);
    }

    // the first shown view in layout order that matches, in the topmost window that shows one
    private View shown(Predicate<View> match, String what) {
        // found is replaced by each window that has a match, so the frontmost such window wins;
        // within it, the first match in depth-first order is returned.
        List<View> found = new ArrayList<>();
        for (View w : windows()) {
            List<View> inWindow = new ArrayList<>();
            visible(w, match, inWindow);
            if (!inWindow.isEmpty()) found = inWindow;
        }
        if (found.isEmpty()) throw new IllegalArgumentException("no visible view " + what);
        return found.get(0);
    }

    // the shown views that match (a pager keeps its neighbouring pages, off screen)
    private static void visible(View v, Predicate<View> match, List<View> found) {
        // getGlobalVisibleRect is false for views clipped away or off screen, which drops a
        // pager's neighbouring pages; a hidden parent also cuts off its whole subtree.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (match.test(v)) found.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visible(((ViewGroup) v).getChildAt(i), match, found);
    }

    // a tap lands on the innermost clickable view, or on the row of a list
    private static void tap(View v) {
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        // The walk up stops at a clickable view, at the root, or at a direct child of an
        // AdapterView. A list row is clicked through its list, so the item listener gets the row's
        // position and id.
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            // If no ancestor is clickable, performClick goes to the root view the walk reached.
            v.performClick();
        }
    }

    private static CharSequence shownText(TextView tv) {
        // The transformation gives what the user sees, such as dots in a password field, while
        // getText holds the raw characters.
        return tv.getTransformationMethod() == null ? tv.getText() : tv.getTransformationMethod().getTransformation(tv.getText(), tv);
    }

    private List<View> windows() {
        // Keeps shown windows tied to the top activity: dialogs share the activity window's token,
        // and popups carry the decor view's window token. Sorting by window type puts the
        // activity's window before panels, and windows of equal type keep the order
        // WindowManagerGlobal lists them in, because the sort is stable.
        return WindowManagerGlobal.getInstance().getWindowViews().stream()
                .filter(w -> w.isShown() && (lp(w).token == top.get().getWindow().getAttributes().token // dialogs
                        || lp(w).token == top.get().getWindow().getDecorView().getWindowToken())) // popups
                .sorted(Comparator.comparingInt(w -> lp(w).type)).collect(Collectors.toList());
    }

    private Rect screen() { // the activity's window fills it
        View decor = top.get().getWindow().getDecorView();
        return new Rect(0, 0, decor.getWidth(), decor.getHeight());
    }

    private Rect placed(View w) { // where the window stands on the screen
        Rect at = new Rect();
        // Places a window of the view's size inside the screen by its gravity and x/y offsets: a
        // 400x300 window with CENTER gravity and zero offsets on a 720x1280 screen lands at left
        // 160, top 490.
        Gravity.apply(lp(w).gravity, w.getWidth(), w.getHeight(), screen(), lp(w).x, lp(w).y, at);
        return at;
    }

    private static WindowManager.LayoutParams lp(View w) {
        // Views added through the WindowManager must carry WindowManager.LayoutParams, so the cast
        // holds for the roots listed by windows.
        return (WindowManager.LayoutParams) w.getLayoutParams();
    }

    private void dump(String why) throws Exception {
        // screen is incremented before use, so the first file is target/screen-1 followed by the
        // activity's simple name.
        String file = "target/screen-" + ++screen + "-" + top.get().getClass().getSimpleName() + ".png";
        System.out.println("=== screen " + screen + " (" + why + ") -> " + file);
        View decor = top.get().getWindow().getDecorView();
        // The bitmap has the activity window's size, and the windows are drawn on it back to
        // front, so later ones cover earlier ones.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (View w : windows()) {
            System.out.println("  -- window: " + (w == decor ? "activity" : "dialog/popup"));
            // A window that dims what lies behind it first gets a black wash with alpha 255 times
            // dimAmount; for example, 0.6 gives 153.
            if ((lp(w).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawARGB((int) (255 * lp(w).dimAmount), 0, 0, 0);
            Rect at = placed(w);
            // Each window draws in its own coordinates, so the canvas is moved to the window's
            // place and restored afterwards.
            canvas.save();
            canvas.translate(at.left, at.top);
            w.draw(canvas);
            canvas.restore();
            print(w);
        }
        List<View> pdfPages = new ArrayList<>();
        // Only the activity window is searched for reader pages, not dialogs or popups.
        visible(decor, v -> v instanceof PDFLayoutView, pdfPages);
        if (!pdfPages.isEmpty()) { // the PDF stand-in draws no page: the page the reader keeps as shown
            // Every preference key starting with lastsite_ is printed together with its value.
            app.getSharedPreferences("appconfig", Context.MODE_PRIVATE).getAll().forEach((key, page) -> {
                if (key.startsWith("lastsite_")) System.out.println("  -- reader page (" + key + "): " + page);
            });
        }
        if (ShadowToast.shownToastCount() > toasts) { // a toast shown since the last screen
            toasts = ShadowToast.shownToastCount();
            System.out.println("  -- toast: " + ShadowToast.getTextOfLatestToast());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The path is relative to the working directory; PNG is lossless, so the quality value
            // of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void print(View v) {
        // Uses the same visibility rule as visible, so only text a user could see is printed.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && (((TextView) v).getText().length() > 0 || v instanceof EditText)) { // fields, empty ones too
            TextView tv = (TextView) v;
            // Empty fields show their hint in parentheses, and a field without a hint prints
            // (null).
            CharSequence text = tv.getText().length() > 0 ? shownText(tv) : "(" + tv.getHint() + ")";
            // Resource ids carry a package byte above 0xffffff and so have an entry name; ids made
            // at run time by View.generateViewId stay below it and print as -.
            String id = v.getId() > 0xffffff ? v.getResources().getResourceEntryName(v.getId()) : "-";
            // Check boxes, switches and other compound buttons add [x] or [ ] for their state.
            String check = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println("  " + id + " (" + v.getClass().getSimpleName() + ")" + check + ": " + text);
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
