/*
 * Launches MainActivity with the launcher intent through Robolectric's full setup, then blocks in
 * waitForRequest until the app's registerPush call reaches the shared stub service. After that it
 * prints the title and buttons, and draws the same decor view into a bitmap saved as a PNG. NATIVE
 * graphics mode is what makes that drawing produce real pixels.
 */
package com.tormeza.xtreme411;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tormeza.xtreme411.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README), not part of the test run: starts the stub web service, launches
 * the app from the launcher intent, prints the main screen and the requests the service received,
 * and writes target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StubServiceTest {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitForRequest("registerPush");

        System.out.println("Screen: " + main.getTitle());
        printButtons(main.getWindow().getDecorView());
        System.out.println("Requests received by the stub web service:");
        // Lists every request the static service has received since it started, which in one JVM
        // run can include earlier tests' requests, unlike requests().
        for (String request : service.getRequests()) {
            System.out.println("  " + request);
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/main.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to " + png.getAbsolutePath());
    }

    /**
     * Depth-first: a Button is printed and not descended into, while any other ViewGroup is
     * searched child by child in order.
     */
    private static void printButtons(View view) {
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
