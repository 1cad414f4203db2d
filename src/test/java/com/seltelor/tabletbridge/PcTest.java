/*
 * Integration tests that pair MainActivity with a PC process started once by stubs/pc.sh. That
 * process serves target/update.apk as version 2, writes its connection link to target/pc/link and
 * records what it sees in target/pc/log. Each test launches an activity with that link or from the
 * launcher, then polls with await until the screen or the log shows the expected state. Assertions
 * read both sides: the activity's views and preferences, and log lines such as accepted, touch and
 * verification code.
 */
package com.seltelor.tabletbridge;

import static com.seltelor.tabletbridge.AppTest.launch;
import static com.seltelor.tabletbridge.AppTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The jobs that talk to a PC, against the stand-in of stubs/ (root), offering target/update.apk as version 2. */
@RunWith(RobolectricTestRunner.class)
public class PcTest {
    /**
     * One test alters this file's bytes and restores them afterwards.
     */
    private static final Path APK = Paths.get("target/update.apk");
    private static String link;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Starts the PC process once for all tests and fails if the script exits non-zero; every
        // test shares the link it writes.
        assertEquals(0, new ProcessBuilder("stubs/pc.sh", "start", APK.toString(), "2").inheritIO().start().waitFor());
        link = Files.readString(Paths.get("target/pc/link"));
    }

    private static String log() {
        try {
            return Files.readString(Paths.get("target/pc/log"));
        } catch (java.io.IOException error) {
            throw new java.io.UncheckedIOException(error);
        }
    }

    /**
     * Counts occurrences: splitting with limit -1 keeps trailing empty parts, so "x accepted y
     * accepted" splits into 3 parts and counts 2. part is used as a regular expression.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    /** Runs the main looper until condition holds. */
    private static void await(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds. Idling Robolectric's main looper runs the tasks
        // that post has queued, which would otherwise not run.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out; stand-in log:\n" + log());
    }

    private static boolean viewing(MainActivity activity) {
        // Viewing means the stage is shown and at least one frame has been decoded.
        return activity.findViewById(R.id.viewer_stage).getVisibility() == View.VISIBLE
                && ((ImageView) activity.findViewById(R.id.viewer_image)).getDrawable() != null;
    }

    private static MainActivity pair(String link) throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        await(() -> viewing(activity));
        return activity;
    }

    static void touch(MainActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.viewer_stage).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void linkPairsShowingTheStandInsCodeAndSavesThePc() throws Exception {
        MainActivity activity = pair(link);
        String log = log();
        // 19 is the length of the "verification code: " prefix; the next 12 characters are taken
        // from the log's last such line.
        String code = log.substring(log.lastIndexOf("verification code: ") + 19).substring(0, 12);
        assertTrue(text(activity, R.id.connection_status).contains(code));
        assertEquals("저장된 PC: Stand-in PC", text(activity, R.id.saved_pc_name));
        assertTrue(link.contains(context.getSharedPreferences("pc", Context.MODE_PRIVATE).getString("id", "?")));
    }

    @Test
    public void pinMismatchIsRefused() throws Exception {
        // Relies on fingerprint being the link's last parameter. The replacement has the same
        // length but does not match the certificate.
        String fingerprint = link.substring(link.indexOf("fingerprint=") + 12);
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse(link.replace(fingerprint, "00".repeat(32)))));
        // The rejected handshake is not a ProtocolException and nothing was paired, so failed()
        // shows the generic connection failure and nothing is saved.
        await(() -> text(activity, R.id.connection_status).equals("PC에 연결하지 못했습니다."));
        assertTrue(context.getSharedPreferences("pc", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void launcherConnectsToTheSavedPcByItself() throws Exception {
        // Exit ends the first activity's session. The new activity has its own policy, and its
        // launcher intent reconnects to the PC that the pairing saved.
        pair(link).findViewById(R.id.exit_app).performClick();
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(text(activity, R.id.saved_pc_name).endsWith("Stand-in PC"));
        await(() -> viewing(activity));
    }

    @Test
    public void resumeReconnectsOnceAndAfterAnEndOnlyConnectPcDoes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        MainActivity activity = controller.get();
        await(() -> viewing(activity));
        int accepted = count(log(), "accepted");
        // onStop drops the live connection and onStart reconnects, so the log gains exactly one
        // more accepted line.
        controller.pause().stop().restart().start().resume();
        await(() -> count(log(), "accepted") == accepted + 1 && viewing(activity));
        activity.findViewById(R.id.exit_app).performClick();
        assertTrue(activity.isFinishing());
        // After exit, the same cycle must not reconnect; the 500 ms sleep and idle give any
        // attempt time to show up in the log.
        controller.pause().stop().restart().start().resume();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(accepted + 1, count(log(), "accepted"));
        // The connect button is a user request and still connects.
        activity.findViewById(R.id.connect_pc).performClick();
        await(() -> count(log(), "accepted") == accepted + 2 && viewing(activity));
    }

    @Test
    public void framesShowAndTouchesReachThePc() throws Exception {
        MainActivity activity = pair(link);
        View stage = activity.findViewById(R.id.viewer_stage);
        BitmapDrawable frame = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.viewer_image)).getDrawable();
        assertEquals(640 * 400, frame.getBitmap().getWidth() * frame.getBitmap().getHeight());
        // Under FIT_CENTER the 640×400 frame fills the stage's width and is centred vertically, so
        // top is the height of the black band above it.
        float scale = stage.getWidth() / 640f;
        float top = (stage.getHeight() - 400 * scale) / 2;
        // Hits frame pixel (160, 100), which normalizes to 160/640 = 0.25 and 100/400 = 0.25.
        touch(activity, MotionEvent.ACTION_DOWN, 160 * scale, top + 100 * scale);
        await(() -> log().contains("touch down 0.2500 0.2500 pixel 160,100"));
        // Lands in the band above the picture, so no move reaches the PC.
        touch(activity, MotionEvent.ACTION_MOVE, 160 * scale, top / 2);
        activity.findViewById(R.id.viewer_menu_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewer_menu).getVisibility());
        // Unchecking keep-aspect switches to FIT_XY, so the whole stage now maps onto the frame.
        activity.findViewById(R.id.keep_aspect).performClick();
        activity.findViewById(R.id.viewer_menu_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.viewer_menu).getVisibility());
        // A quarter across and half down maps to 0.25 and 0.5, which is pixel (160, 200) of the
        // 640×400 frame.
        touch(activity, MotionEvent.ACTION_UP, stage.getWidth() / 4f, stage.getHeight() / 2f);
        await(() -> log().contains("touch up 0.2500 0.5000 pixel 160,200"));
        assertFalse(log().contains("touch move"));
    }

    @Test
    public void newerOfferIsFetchedCheckedAndInstalled() throws Exception {
        pair(link);
        // Pairing alone triggers the update: the activity receives the version-2 offer, fetches
        // and checks the file and hands it to SelfUpdate, which stores a session id.
        await(() -> SelfUpdate.preferences(context).contains("session"));
        int session = SelfUpdate.preferences(context).getInt("session", -1);
        assertEquals(2, SelfUpdate.preferences(context).getLong("expected", 0));
        assertArrayEquals(Files.readAllBytes(APK), Files.readAllBytes(UpdateProvider.apkFile(context).toPath()));
        // A success report for that session deletes the downloaded APK and stores the result text.
        new UpdateReceiver().onReceive(context, new Intent(SelfUpdate.ACTION)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertFalse(UpdateProvider.apkFile(context).exists());
        assertEquals("업데이트가 완료되었습니다.", SelfUpdate.preferences(context).getString("result", null));
    }

    @Test
    public void apkThatDiffersFromTheOfferInstallsNothing() throws Exception {
        byte[] offered = Files.readAllBytes(APK);
        byte[] changed = offered.clone();
        // Flips one bit in the last byte, so the size still matches while the hash does not. The
        // test expects the PC's offer to still announce the original file's hash.
        changed[changed.length - 1] ^= 1;
        Files.write(APK, changed);
        try {
            MainActivity activity = pair(link);
            await(() -> text(activity, R.id.connection_status).startsWith("받은 업데이트 파일이"));
        } finally {
            // Restores the file so that the other tests get the offered bytes.
            Files.write(APK, offered);
        }
        // install() deleted the mismatching file and never started a session.
        assertFalse(UpdateProvider.apkFile(context).exists());
        assertFalse(SelfUpdate.preferences(context).contains("session"));
    }
}
