package amo.castie.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=StartScreen): starts the app as Android would, prints the
 * main screen's visible texts and writes its screenshots, target/castie-main.png and (drawer open)
 * target/castie-drawer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        CastieGUI gui = AppStart.launch();
        View root = gui.getWindow().getDecorView();
        // Runs 2 s of virtual main-looper time so startup work and animations settle before texts
        // are read.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        printTexts(root);
        screenshot(root, "target/castie-main.png");
        gui.drawerLayout.openDrawer(GravityCompat.START);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        printTexts(gui.navigationView);
        screenshot(root, "target/castie-drawer.png");
        // Stops the services the launch started so they do not outlive the test.
        AppStart.stopServices();
    }

    private static void screenshot(View root, String file) throws Exception {
        // The root must already be laid out. createBitmap throws for a width or height of 0.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    /** Prints the texts shown, and ends the list's layout animation so the screenshot shows its end state. */
    private static void printTexts(View v) {
        // Hidden subtrees are skipped: nothing is printed for them, and their animations are left
        // as they are.
        if (!v.isShown()) return;
        v.clearAnimation();
        // Removing the layout animation stops children from being drawn mid-animation.
        if (v instanceof ViewGroup) ((ViewGroup) v).setLayoutAnimation(null);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
