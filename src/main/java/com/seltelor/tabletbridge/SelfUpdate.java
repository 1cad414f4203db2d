/*
 * Installs an APK file over the running app through a PackageInstaller session and keeps the
 * session state in the private "updates" preferences: the session id, the expected version code, a
 * reopen flag and a result message. install writes and commits the session, and UpdateReceiver
 * later calls complete or abandon, both of which clear the three session keys. running lets
 * install skip a second session while a stored id is still known to the installer.
 */
package com.seltelor.tabletbridge;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class SelfUpdate {
    static final String ACTION = "com.seltelor.tabletbridge.UPDATE_RESULT";

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /**
     * A stored id whose session the installer no longer knows is removed, so a stale id cannot
     * block later installs.
     */
    static boolean running(Context context) {
        int sessionId = preferences(context).getInt("session", -1);
        if (sessionId < 0) return false;
        if (context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId) != null) {
            return true;
        }
        preferences(context).edit().remove("session").apply();
        return false;
    }

    static void install(Activity activity, File apkFile, long versionCode) throws Exception {
        // setRequireUserAction exists only from API 31, so older devices get an exception whose
        // message sends the user to the device install screen.
        if (Build.VERSION.SDK_INT < 31) {
            throw new IOException("기기 설치 화면에서 업데이트를 진행하세요.");
        }
        if (running(activity)) return;
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(activity.getPackageName());
        parameters.setSize(apkFile.length());
        parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        parameters.setInstallReason(PackageManager.INSTALL_REASON_USER);
        int sessionId = installer.createSession(parameters);
        // commit writes synchronously before any bytes are streamed, so the receiver can match the
        // session id even if the result arrives quickly.
        preferences(activity).edit()
                .putInt("session", sessionId)
                .putLong("expected", versionCode)
                .putBoolean("reopen", true)
                .commit();
        try {
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(apkFile);
                     OutputStream output = session.openWrite("base.apk", 0, apkFile.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    session.fsync(output);
                }
                Intent resultIntent = new Intent(activity, UpdateReceiver.class).setAction(ACTION);
                // Using the session id as the request code keeps one PendingIntent per session.
                // FLAG_MUTABLE lets the installer add its status and session extras.
                PendingIntent pendingResult = PendingIntent.getBroadcast(activity, sessionId, resultIntent,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                session.commit(pendingResult.getIntentSender());
            }
        } catch (Exception error) {
            // On any failure the session is dropped and its keys are cleared before rethrowing, so
            // running reports no install.
            try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
            preferences(activity).edit().remove("session").remove("expected").remove("reopen").apply();
            throw error;
        }
    }

    static void abandon(Context context, int sessionId) {
        try { context.getPackageManager().getPackageInstaller().abandonSession(sessionId); }
        catch (Exception ignored) {}
        preferences(context).edit()
                .remove("session").remove("expected").remove("reopen").apply();
    }

    static void complete(Context context, boolean installed, String message) {
        SharedPreferences preferences = preferences(context);
        // reopen is read before the keys are cleared. The result message is kept for the app to
        // show.
        boolean reopen = preferences.getBoolean("reopen", false);
        preferences.edit()
                .remove("session").remove("expected").remove("reopen")
                .putString("result", message).commit();
        if (installed) {
            // On success the APK served by UpdateProvider is deleted. If install set reopen, the
            // app's launch activity is started in a new task, since context may be a receiver's
            // and not an activity.
            UpdateProvider.apkFile(context).delete();
            if (reopen) {
                Intent launch = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    try {
                        context.startActivity(launch.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } catch (Exception ignored) {}
                }
            }
        }
    }

}
