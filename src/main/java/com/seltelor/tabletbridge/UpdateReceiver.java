/*
 * Finishes the self-update started by SelfUpdate.install. It reacts both to the app's own package
 * being replaced and to the installer's session status broadcast.
 */
package com.seltelor.tabletbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

public final class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // Acts only if an expected version is stored. Completion needs the installed version
            // to reach it; a lower version or a failed lookup leaves the state untouched.
            long expected = SelfUpdate.preferences(context).getLong("expected", 0);
            if (expected <= 0) return;
            try {
                PackageInfo info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                long actual = Build.VERSION.SDK_INT >= 28
                        ? info.getLongVersionCode()
                        : info.versionCode;
                if (actual >= expected) {
                    SelfUpdate.complete(context, true, "업데이트가 완료되었습니다.");
                }
            } catch (Exception ignored) {}
            return;
        }
        if (!SelfUpdate.ACTION.equals(intent.getAction())) return;
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // The default of -2 differs from every valid id, so a result for an unrecorded or older
        // session is ignored.
        if (sessionId < 0 || sessionId != SelfUpdate.preferences(context).getInt("session", -2)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // The confirmation intent is handed to the open activity. If none is showing, the session
        // is dropped and a stored message asks the user to open the app.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            MainActivity activity = MainActivity.currentActivity();
            if (activity != null && confirmation != null) activity.confirmUpdate(confirmation);
            else {
                SelfUpdate.abandon(context, sessionId);
                SelfUpdate.preferences(context).edit()
                        .putString("result", "앱을 열고 업데이트 설치를 확인해 주세요.")
                        .apply();
            }
            return;
        }
        // Every other status ends the session, reporting success only for STATUS_SUCCESS.
        SelfUpdate.complete(context, status == PackageInstaller.STATUS_SUCCESS,
                status == PackageInstaller.STATUS_SUCCESS
                ? "업데이트가 완료되었습니다."
                : "업데이트를 설치하지 못했습니다. 앱에서 다시 확인해 주세요.");
    }
}
