/*
 * Builds MainActivity under Robolectric in a 960x600 dp landscape configuration, first for a view
 * intent made from -Dlink and then for a launcher intent. Each start is followed by the same
 * steps: looper runs, taps, an optional faked installer result and a printout. Only the last
 * activity is drawn to the PNG.
 */
package com.seltelor.tabletbridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageInstaller;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, Robolectric playing Android: with the link in -Dlink, then (or
 * without one) from the launcher. Each start runs the main looper for -Dseconds (5), taps the stage
 * at each x,y of -Dtaps, with -Dinstalled plays the installer reporting success for a stored update
 * session, and prints the texts that the screen shows; the last screen goes to target/screen.png.
 * Not part of the test run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        // Without -Dlink the first array entry is null and is skipped, so only the launcher start
        // runs.
        String link = System.getProperty("link");
        MainActivity activity = null;
        for (Intent intent : new Intent[] {
                link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)) : null,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)}) {
            if (intent == null) continue;
            // The activity from the link start is finished before the launcher start builds its
            // own.
            if (activity != null) activity.finish();
            System.out.println("== " + intent);
            // setup() takes the activity through create, start and resume before the looper runs.
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            run();
            // Taps are space-separated x,y pairs; the empty default splits into one empty string,
            // which is skipped. Each tap sends a down and then an up at the same point, followed
            // by another looper run.
            for (String tap : System.getProperty("taps", "").split(" ")) {
                if (tap.isEmpty()) continue;
                String[] point = tap.split(",");
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    PcTest.touch(activity, action, Float.parseFloat(point[0]), Float.parseFloat(point[1]));
                }
                run();
            }
            // -1 when no update session id is stored.
            int session = SelfUpdate.preferences(activity).getInt("session", -1);
            // Boolean.getBoolean is true only when -Dinstalled is set to true, in any case.
            if (session >= 0 && Boolean.getBoolean("installed")) {
                System.out.println("== the installer reports success for session " + session);
                // An explicit intent to UpdateReceiver carrying the session id and STATUS_SUCCESS,
                // the extras that PackageInstaller puts on its status broadcast.
                activity.sendBroadcast(new Intent(SelfUpdate.ACTION, null, activity, UpdateReceiver.class)
                        .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
                run();
            }
            print(activity.getWindow().getDecorView());
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The launcher start always runs, so activity here is never null and is the launcher one.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    private static void run() throws InterruptedException {
        // Measured in real time, -Dseconds or 5: each pass idles the main looper and then sleeps
        // 20 ms, so work that other threads post in the meantime also runs.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void print(View view) {
        // A view that is not visible hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                print(((ViewGroup) view).getChildAt(index));
            }
        }
    }
}
