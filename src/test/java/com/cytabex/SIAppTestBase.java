package com.cytabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.cytabex.activities.SIMainActivity;
import com.cytabex.server.SIServeurRemplacement;
import com.cytabex.webservices.SIWebServicesConstantes;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of the tests through SIMainActivity: the backend replacement (started once, on a free port, with
 * kURLHost pointed at it), the app launched as Android does (the launcher intent), waiting for its
 * background work, the screen in R.id.fragmentLayout and clicks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SIAppTestBase {

    /**
     * Static, so one server serves every test in the JVM. 0 means it has not been started yet.
     */
    protected static int port;
    protected SIMainActivity activity;

    @Before
    public void pointToServer() throws Exception {
        if (port == 0) {
            // Port 0 asks for any free port, and start returns the one it took.
            port = SIServeurRemplacement.start(0);
        }
        // Set before every test, so each test talks to the replacement server whichever test
        // started it.
        SIWebServicesConstantes.kURLHost = "http://localhost:" + port + "/api/";
    }

    /** androidx's FileProvider keeps each authority's folders in a static cache, but each Robolectric test has its
     *  own data folder: forget the previous test's. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // Reads a private androidx field by its name, so this lookup fails if the library renames
        // it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** SIMainActivity started by the launcher intent of the manifest, up to onResume. */
    protected SIMainActivity launch() {
        // the app's data folder, made by Android at install (SIMainActivity makes images/ in it)
        new File("/data/data/com.cytabex").mkdirs();
        // Starts the app from the manifest's launcher intent. The check fails if another activity
        // becomes the launcher.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cytabex");
        assertEquals(SIMainActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(SIMainActivity.class, intent).setup().get();
        return activity;
    }

    /** Runs the main looper (clock included) and draws frames until the condition holds; SIAsyncTask answers
     *  arrive meanwhile. Robolectric draws nothing by itself: the frames move the drawer and other scrollers. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 15 s limit on the wall clock, since the looper's clock is advanced separately.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Advances the looper clock by 50 ms, so delayed posts and animations run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View decor = activity.getWindow().getDecorView();
            // Drawing a frame into a throwaway bitmap is what moves the drawer and the scrollers.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timeout: condition still false; screen: " + currentFragment());
            }
            // A real pause that lets background threads, such as the server calls, make progress.
            Thread.sleep(20);
        }
    }

    /** The screen in R.id.fragmentLayout (the top of the back stack). */
    protected Fragment currentFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    protected <T extends Fragment> T waitForScreen(final Class<T> screen) throws Exception {
        // The screen must also be resumed, so its onResume has run before the test uses it.
        waitUntil(() -> screen.isInstance(currentFragment()) && currentFragment().isResumed());
        return screen.cast(currentFragment());
    }

    /** Clicks a view of the current screen by id. */
    protected void click(int id) throws Exception {
        currentFragment().getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the shown text (the latest dialog or bottom sheet first, then the activity, drawer included):
     *  the text's view, or its nearest parent with a click listener. */
    protected void clickText(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), text) : null;
        if (view == null) {
            view = findText(activity.getWindow().getDecorView(), text);
        }
        if (view == null) {
            fail("no view shows \"" + text + "\"");
        }
        // Climbs to the nearest parent with a click listener, as a touch on the text would. If
        // there is none, the root is clicked.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View findText(View view, String text) {
        // Only shown views count, so hidden copies of the text are skipped. The search is depth
        // first and keeps the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
