/*
 * Reports whether the notification, precise location, phone state and exact alarm permissions are
 * held. A permission that the running Android version does not grant at runtime counts as held.
 * The runtime checks share IsGrant, and CheckAllNecessaryPermissions combines three of them.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Permission checks shared by the splash screen, the receivers and the widgets.
 */
public class PermissionsLib {

    // 通知の許可 (API 33 未満では実行時の許可が無いので許可済み扱い)
    public static boolean IsGrantPermisson_PostNotifications(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return IsGrant(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    // 位置情報(詳細)の許可
    public static boolean IsGrantPermisson_AccessFineLocation(Context context) {
        return IsGrant(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // 電話の状態読み取りの許可
    public static boolean IsGrantPermisson_ReadPhoneState(Context context) {
        return IsGrant(context, Manifest.permission.READ_PHONE_STATE);
    }

    // 正確なアラームの許可 (API 31 未満では許可済み扱い)
    public static boolean IsGrantPermisson_ScheduleExactAlaem(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        // From API 31 exact alarms are a special access the user switches in system settings, so
        // it is read from AlarmManager instead of checkSelfPermission.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A missing AlarmManager service counts as not granted.
        return (alarmManager != null) && alarmManager.canScheduleExactAlarms();
    }

    // スプラッシュ画面が要求する実行時の許可が全て揃っているか (正確なアラームは呼び出し側で別に確認する)
    public static boolean CheckAllNecessaryPermissions(Context context) {
        // Evaluation stops at the first permission that is missing.
        return IsGrantPermisson_PostNotifications(context)
                && IsGrantPermisson_AccessFineLocation(context)
                && IsGrantPermisson_ReadPhoneState(context);
    }

    private static boolean IsGrant(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED, counts as not
        // granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
