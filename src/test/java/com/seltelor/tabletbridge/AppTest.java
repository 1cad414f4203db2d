/*
 * Robolectric tests of what MainActivity, UpdateReceiver and UpdateProvider do without a PC: the
 * start screen with nothing saved, a refused link, routing of an installer confirmation to the
 * resumed activity, the once-only update result, and read-only serving of the downloaded APK. Each
 * test writes the preference keys it needs before acting, then checks views, started intents or
 * stored keys.
 */
package com.seltelor.tabletbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start screen and the parts of the update that need no PC. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, so handle, onStart and onResume have all run when a
     * test gets the activity.
     */
    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenOpensFromLauncher() {
        // With no PC saved, saved() yields null, so the launcher path starts nothing.
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.findViewById(R.id.saved_pc_name).getParent() instanceof TabletUi.MaxColumn);
        assertEquals("저장된 PC가 없습니다.", text(activity, R.id.saved_pc_name));
        activity.findViewById(R.id.connect_pc).performClick();
        assertTrue(text(activity, R.id.connection_status).startsWith("저장된 PC가 없습니다."));
        assertEquals(View.GONE, activity.findViewById(R.id.viewer_stage).getVisibility());
        assertEquals(R.style.TabletBridgeTheme, activity.getApplicationInfo().theme);
    }

    @Test
    public void refusedLinkShowsAnErrorAndConnectsNowhere() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("tabletbridge://connect?port=17891&address=8.8.8.8&id=00&fingerprint=00")));
        assertTrue(text(activity, R.id.connection_status).startsWith("연결 링크가 올바르지 않습니다."));
        assertTrue(context.getSharedPreferences("pc", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void installerConfirmationGoesToTheShowingActivity() {
        // handle ignores an intent with no action, leaving just the resumed activity in
        // currentActivity.
        MainActivity activity = launch(new Intent());
        assertSame(activity, MainActivity.currentActivity());
        // The stored session id matches the one in the broadcast, and the test expects the
        // receiver to start the carried confirmation intent through the resumed activity.
        SelfUpdate.preferences(context).edit().putInt("session", 7).commit();
        new UpdateReceiver().onReceive(context, new Intent(SelfUpdate.ACTION)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, 7)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        assertEquals("confirm", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void replacedPackageCompletesAndTheResultShowsOnceOnOpening() {
        // With expected 2 the receiver keeps the key; with 1 it removes it and records the result
        // that onStart then shows once.
        SelfUpdate.preferences(context).edit().putLong("expected", 2).commit();
        new UpdateReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(SelfUpdate.preferences(context).contains("expected"));
        SelfUpdate.preferences(context).edit().putLong("expected", 1).commit();
        new UpdateReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertFalse(SelfUpdate.preferences(context).contains("expected"));
        assertEquals("업데이트가 완료되었습니다.", text(launch(new Intent()), R.id.connection_status));
        // The first launch consumed and removed the result, so a second launch shows an empty
        // status.
        assertEquals("", text(launch(new Intent()), R.id.connection_status));
    }

    @Test
    public void providerServesTheApkReadOnly() throws Exception {
        File apk = UpdateProvider.apkFile(context);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1, 2, 3, 4});
        ContentResolver resolver = context.getContentResolver();
        // The same URI that install() hands to the installer on older versions.
        Uri uri = Uri.parse("content://com.seltelor.tabletbridge.updates/apk/TabletBridge.apk");
        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[] {1, 2, 3, 4}, input.readAllBytes());
        }
        assertThrows(SecurityException.class, () -> resolver.openOutputStream(uri));
        // Opening for writing, or reading any other path, is refused with SecurityException.
        assertThrows(SecurityException.class, () -> resolver.openInputStream(Uri.parse(uri + "x")));
    }
}
