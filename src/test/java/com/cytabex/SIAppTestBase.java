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
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the tests through SIMainActivity: the backend replacement (started once, on a free port, with
 * kURLHost pointed at it), the app launched as Android does (the launcher intent), waiting for its
 * background work, the screen in R.id.fragmentLayout and clicks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SIAppTestBase {

    protected static int port;
    private static HttpServer enPanne;
    private static final AtomicInteger requetesEnPanne = new AtomicInteger();
    protected SIMainActivity activity;
    protected ActivityController<SIMainActivity> controller;

    @Before
    public void pointToServer() throws Exception {
        if (port == 0) {
            port = SIServeurRemplacement.start(0);
        }
        SIWebServicesConstantes.kURLHost = "http://localhost:" + port + "/api/";
    }

    /** androidx's FileProvider keeps each authority's folders in a static cache, but each Robolectric test has its
     *  own data folder: forget the previous test's. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** SIMainActivity started by the launcher intent of the manifest, up to onResume. */
    protected SIMainActivity launch() {
        // the app's data folder, made by Android at install (SIMainActivity makes images/ in it)
        new File("/data/data/com.cytabex").mkdirs();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cytabex");
        assertEquals(SIMainActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(SIMainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** The system recreates the activity (a rotation...), its screens restored from their saved state. */
    protected void recreate() {
        controller.recreate();
        activity = controller.get();
    }

    /** From now on the server fails (500 to each request, as with a server down); returns its count of requests. */
    protected AtomicInteger serveurEnPanne() throws IOException {
        if (enPanne == null) {
            enPanne = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            enPanne.createContext("/", echange -> {
                requetesEnPanne.incrementAndGet();
                echange.sendResponseHeaders(500, -1);
                echange.close();
            });
            enPanne.start();
        }
        requetesEnPanne.set(0);
        SIWebServicesConstantes.kURLHost = "http://localhost:" + enPanne.getAddress().getPort() + "/api/";
        return requetesEnPanne;
    }

    /** The device's back key, with no wait: a request that a touch just started is still under way. The activity
     *  that the key finishes is destroyed, as Android does. */
    protected void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        if (activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    /** The screen's request failed once (server down): it is sent again 2 s later, not at once, and no more once
     *  the screen is left. */
    protected void redemandeToutesLesDeuxSecondes(AtomicInteger requetes) throws Exception {
        waitUntil(() -> requetes.get() == 1 && activity.mainLoadingLayout.getVisibility() != View.VISIBLE);
        Thread.sleep(300);
        assertEquals(1, requetes.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(() -> requetes.get() == 2);
        back();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        assertEquals(2, requetes.get());
    }

    /** Runs the main looper (clock included) and draws frames until the condition holds; SIAsyncTask answers
     *  arrive meanwhile. Robolectric draws nothing by itself: the frames move the drawer and other scrollers. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View decor = activity.getWindow().getDecorView();
            if (!activity.isDestroyed()) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timeout: condition still false; screen: " + currentFragment());
            }
            Thread.sleep(20);
        }
    }

    /** The screen in R.id.fragmentLayout (the top of the back stack). */
    protected Fragment currentFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    protected <T extends Fragment> T waitForScreen(final Class<T> screen) throws Exception {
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
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View findText(View view, String text) {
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
