package com.cytabex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cytabex.fragments.accueil.SIAccueilFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): mvn -q test-compile exec:java@start. The backend replacement, then SIMainActivity under
 * Robolectric launched as Android does (the launcher intent); its first screen is saved as target/accueil.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SIDemarrage extends SIAppTestBase {

    /**
     * Entry point for exec:java; it runs this class through JUnit and prints each failure's stack
     * trace to stderr.
     */
    public static void main(String[] args) {
        // Set before JUnitCore builds the Robolectric runner, since the runner reads this property
        // when it loads the Android classes.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(SIDemarrage.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // the server and Robolectric's looper threads would keep exec:java waiting
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void demarrer() throws Exception {
        launch();
        waitForScreen(SIAccueilFragment.class);
        // The fragment layout can still be fading in; drawing before its alpha reaches 1 would
        // save a partly transparent screen.
        waitUntil(() -> activity.findViewById(R.id.fragmentLayout).getAlpha() == 1f);

        View decor = activity.getWindow().getDecorView();
        // The decor fills the 360x640 dp screen of the qualifiers at xhdpi (2x), so the bitmap is
        // 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory, which under mvn is the module root, where target
        // already exists after test-compile.
        File png = new File("target", "accueil.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Cytabex: first screen (" + currentFragment().getClass().getSimpleName() + ") in " + png.getAbsolutePath());
    }
}
