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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import de.obvenix.epaper.Models.MenuModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Not a test (Surefire's patterns skip it): starts the app with Robolectric as its Android host, as a user
 * does from the launcher, against the stand-in server of stubs/. Prints each screen's visible texts with
 * their view ids and saves target/screen-N-Activity.png.
 * Run: mvn -q test -Dtest=StartApp [-Dsteps=click:view_id,menu:Title,...] [-DwaitMs=3000]
 */
@RunWith(EpaperTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> top;
    private final Deque<ActivityController<? extends Activity>> backStack = new ArrayDeque<>();
    private int screen;

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.startsWith("click:")) {
                String name = step.substring(6);
                int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
                List<View> found = new ArrayList<>();
                for (View w : windows()) { // the topmost window that shows one, its first in layout order
                    List<View> inWindow = new ArrayList<>();
                    visible(w, id, inWindow);
                    if (!inWindow.isEmpty()) found = inWindow;
                }
                if (found.isEmpty()) throw new IllegalArgumentException("no visible view @id/" + name);
                View tapped = found.get(0); // a tap lands on the innermost clickable view
                while (!tapped.isClickable() && tapped.getParent() instanceof View) tapped = (View) tapped.getParent();
                tapped.performClick();
            } else if (step.startsWith("menu:")) { // the menu entry with this title, as a tap in the side menu
                ListView menu = top.get().findViewById(R.id.menu_list);
                int position = 0;
                while (!((MenuModel) menu.getItemAtPosition(position)).itemtitel.equals(step.substring(5))) position++;
                menu.performItemClick(menu.getChildAt(position), position, position);
            } else {
                continue;
            }
            settle(step);
        }
    }

    // as Android does on startActivity: pause the current activity, create and resume the new one, stop the old one
    private void launch(Intent intent) throws Exception {
        ComponentName target = intent.resolveActivity(app.getPackageManager());
        if (target == null) {
            System.out.println("=== not followed (not an activity of this app): " + intent);
            return;
        }
        ActivityController<? extends Activity> prev = top;
        if (prev != null) prev.pause();
        top = Robolectric.buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), intent).setup();
        if (prev != null) prev.stop();
        if (prev != null && prev.get().isFinishing()) prev.destroy();
        else if (prev != null) backStack.push(prev);
        settle("started " + target.getClassName());
    }

    // runs the main looper, with real time for network replies, until another activity starts or waitMs pass
    private void settle(String why) throws Exception {
        Intent next = null;
        long end = System.currentTimeMillis() + Long.getLong("waitMs", 3000);
        while (System.currentTimeMillis() < end && next == null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            next = shadowOf(top.get()).getNextStartedActivity();
            if (next == null && top.get().isFinishing() && !backStack.isEmpty()) { // back to the activity below
                top.pause().stop().destroy();
                top = backStack.pop().restart().resume();
            }
        }
        dump(why);
        if (next != null) launch(next);
    }

    // the shown views with this id (a pager keeps its neighbouring pages, off screen)
    private static void visible(View v, int id, List<View> found) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visible(((ViewGroup) v).getChildAt(i), id, found);
    }

    private List<View> windows() {
        return WindowManagerGlobal.getInstance().getWindowViews().stream()
                .filter(w -> w.isShown() && lp(w).token == top.get().getWindow().getAttributes().token)
                .sorted(Comparator.comparingInt(w -> lp(w).type)).collect(Collectors.toList());
    }

    private static WindowManager.LayoutParams lp(View w) {
        return (WindowManager.LayoutParams) w.getLayoutParams();
    }

    private void dump(String why) throws Exception {
        String file = "target/screen-" + ++screen + "-" + top.get().getClass().getSimpleName() + ".png";
        System.out.println("=== screen " + screen + " (" + why + ") -> " + file);
        View decor = top.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (View w : windows()) {
            System.out.println("  -- window: " + (w == decor ? "activity" : "dialog/popup"));
            if ((lp(w).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawARGB((int) (255 * lp(w).dimAmount), 0, 0, 0);
            Rect at = new Rect();
            Gravity.apply(lp(w).gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, shot.getWidth(), shot.getHeight()), lp(w).x, lp(w).y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            w.draw(canvas);
            canvas.restore();
            print(w);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void print(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            TextView tv = (TextView) v;
            CharSequence text = tv.getTransformationMethod() == null ? tv.getText()
                    : tv.getTransformationMethod().getTransformation(tv.getText(), tv);
            String id = v.getId() > 0xffffff ? v.getResources().getResourceEntryName(v.getId()) : "-";
            String check = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println("  " + id + " (" + v.getClass().getSimpleName() + ")" + check + ": " + text);
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
