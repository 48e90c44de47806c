/*
 * Runs the app's launcher activity under Robolectric against a fresh test server, as a program
 * rather than a surefire test: main hands this class to JUnit and exits with 0 or 1. The single
 * test lets a few seconds of main-looper time pass, prints every shown text and writes the window
 * to a PNG.
 */
package com.evratro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start (README): the stand-in server, the app pointed at it, the manifest's launcher activity run
 * through its start (logo, then the home), the visible texts printed and a screenshot saved.
 * Not a surefire test: mvn -B -q test-compile exec:exec@run-app
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RunApp extends ServerTest {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RunApp.class);
        // Each failure's trace goes to stderr; the exit code tells the caller whether the test
        // passed.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class comes from the manifest's launch intent rather than being named in
        // code.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        // The server's answers, the logo's 2.5 s, then the home.
        for (int i = 0; i < 40; i++) {
            // Each round moves the looper clock 100 ms, 4 s over 40 rounds, which covers the
            // logo's 2.5 s; the real 50 ms sleep gives the server's replies time to arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + cls.getName() + " in " + activity.getApplication().getClass().getName());
        print(root);

        File png = new File("target/screenshot.png");
        // At mdpi one dp is one pixel, so the 360 by 640 dp screen is drawn into a 360 by 640
        // pixel bitmap; NATIVE graphics mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    static void print(View view) {
        // Hidden views and their subtrees are skipped; the walk is depth-first, so texts print in
        // layout order.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
