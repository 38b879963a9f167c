/*
 * Runs the startup gate that must be passed before the main VoiceWeather activity opens. In order,
 * it may explain location use, then requests notification, location and phone permissions, then
 * requires the exact-alarm permission, and finally may show a battery-optimization notice before
 * launching the main screen. Each step continues only from a callback: a dialog button,
 * onRequestPermissionsResult, or onResume after the system exact-alarm settings screen. The grant
 * flags and mRequestCodeList carry state from a permission request to its result. Two
 * SharedPreferences flags let the user skip the explanation dialogs on later launches. Refusing
 * the location explanation or any runtime permission ends the activity instead of going on.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;

// ==========================================================================//
// アプリの初期状態で、初期画面を表示させるためのアクティビティスプラッシュ画面クラス
public class Activity_Splash extends AppCompatActivity {
    private Context mContext = null;//コンテキスト
    /**
     * The notification, phone and location flags are written by CheckSelfPermissions and updated
     * in onRequestPermissionsResult. All three must be true before the exact-alarm step runs.
     */
    private boolean mbGrantPermission_PostNotifications = false;
    private boolean mbGrantPermission_ScheduleExactAlarm = false;
    private boolean mbGrantPermission_Phone = false;
    private boolean mbGrantPermission_Location = false;
    /**
     * Set only after the exact-alarm settings screen is opened. onResume clears it when the user
     * comes back and checks the permission again, so startup goes on once, and only when granted.
     */
    private boolean mbScheduleExactAlarmRequested = false;
    /**
     * Request tags kept in the same order as the permissions passed to requestPermissions, so
     * index i of the result arrays matches the tag at index i.
     */
    private ArrayList<Integer> mRequestCodeList = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //コンテキスト値の取得
        mContext = this;
        //タイトルバー非表示処理
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //スプラッシュスクリーン（最初出る表示）の表示レイアウト呼び出し
        setContentView(R.layout.layout_splash);

        //位置情報取得可否位置取得説明ダイアログの表示とPermission許可要求・結果取得
        DisplayLocationPermissionExplain(mContext);

    }

    @Override
    protected void onResume() {
        // Runs on every resume but acts only after the exact-alarm settings screen was opened. If
        // the permission is still not granted, CheckAndRequestSScheduleExactAlarm shows its dialog
        // again and the cycle repeats.
        if (mbScheduleExactAlarmRequested) {
            mbScheduleExactAlarmRequested = false;
            if (CheckAndRequestSScheduleExactAlarm(mContext)) {
                StartMainActivity();
            }
        }
        super.onResume();
    }

    //必要なPermissionの付与状況に応じたアプリ設定/許可実施
    private void CheckSelfPermissions(Context context) {
        ArrayList<String> permissionList = new ArrayList<String>();
        permissionList.clear();
        // The tag list is a field, so it is cleared to stop tags from an earlier call from
        // shifting the index matching in onRequestPermissionsResult.
        mRequestCodeList.clear();

        //POST Notification権限許可状況の取得
        mbGrantPermission_PostNotifications = PermissionsLib.IsGrantPermisson_PostNotifications(context);
        if (!mbGrantPermission_PostNotifications) {
            permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
            // Example: with only notifications and phone missing, the permission list becomes
            // POST_NOTIFICATIONS, READ_PHONE_STATE and the tag list becomes 1004, 1003.
            mRequestCodeList.add(1004);
        }
        //位置情報取得権利許可状況の取得
        mbGrantPermission_Location = PermissionsLib.IsGrantPermisson_AccessFineLocation(context);
        if (!mbGrantPermission_Location) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            mRequestCodeList.add(1001);
        }
        //電話権限許可状況の取得
        mbGrantPermission_Phone = PermissionsLib.IsGrantPermisson_ReadPhoneState(context);
        if (!mbGrantPermission_Phone) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
            mRequestCodeList.add(1003);
        }
        //許可されていないPermissionがある場合
        if (!permissionList.isEmpty()) {
            // All missing permissions go in one request under code 1000, the only code
            // onRequestPermissionsResult acts on.
            requestPermission(permissionList, 1000);
        }
        //全ての必要なPermissionが許可されている場合
        else{
            //正確なアラーム設定の許可をとる
            if (CheckAndRequestSScheduleExactAlarm(mContext)) {
                //本体処理のアクティビティ起動
                StartMainActivity();
            }
        }
    }

    /** permission許可要求ブロック(リスト形式)　*/
    private void requestPermission(ArrayList<String> permissionList, int requestCode) {

        // The call returns at once; the user's answer comes back through
        // onRequestPermissionsResult with the same requestCode.
        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), requestCode);

    }

    /**
     * ユーザーがアクセス権を許可したかを受諾します。
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> NotGranedList = new ArrayList<String>();
        NotGranedList.clear();

        //パーミッションリクエスト結果通知
        if (0 < grantResults.length && requestCode == 1000) {
            // An empty grantResults array, or any other request code, changes no flag and only
            // reaches the super call at the end.
            for (int i = 0, num = grantResults.length; i < num; i++) {
                int result = grantResults[i];
                // If there are more results than recorded tags, the extra results are skipped.
                if (i >= mRequestCodeList.size()) break;
                // Continuing the example, grantResults GRANTED, DENIED sets notifications true and
                // phone false and adds the phone explanation. The location flag keeps the true
                // value read in CheckSelfPermissions.
                int reqCode = mRequestCodeList.get(i);
                switch (reqCode) {
                    case 1004:
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            mbGrantPermission_PostNotifications = true;
                        } else {
                            mbGrantPermission_PostNotifications = false;
                            NotGranedList.add(getString(R.string.msg_PermissionExplain_PostNotifications));
                        }
                        break;
                    case 1003:
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            mbGrantPermission_Phone = true;
                        } else {
                            mbGrantPermission_Phone = false;
                            NotGranedList.add(getString(R.string.msg_PermissionExplain_Phone));
                        }
                        break;
                    case 1001:
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            mbGrantPermission_Location = true;
                        } else {
                            mbGrantPermission_Location = false;
                            NotGranedList.add(getString(R.string.msg_PermissionExplain_Location));
                        }
                        break;
                    default:
                        break;
                }
            }
            //付与されている場合は、通常の処理へ入る -- メッセージ表示はさせない
            if (mbGrantPermission_PostNotifications && mbGrantPermission_Location && mbGrantPermission_Phone) {
                //正確なアラーム設定の許可をとる
                if (CheckAndRequestSScheduleExactAlarm(mContext)) {
                    //本体処理のアクティビティ起動
                    StartMainActivity();
                }
            }
            //許可をとれていない場合は、一応表示して終了させる
            else {
                // The general missing-permission message is added last, after one explanation per
                // denied permission; each entry is followed by a newline in the text built below.
                NotGranedList.add(getString(R.string.msg_DoesnotHave_Permissions));
                //許可されていない権限一覧の表示をさせる
                StringBuilder msg = new StringBuilder();
                for (int i = 0; i < NotGranedList.size(); i++) {
                    msg.append(NotGranedList.get(i));
                    msg.append("\n");
                }
                //許可されていない権限一覧の表示
                AlertDialog.Builder ngbuilder = new AlertDialog.Builder(this);
                //NG要素を全表示
                ngbuilder.setTitle(getString(R.string.txt_PermissionAlertDialog_Title));
                ngbuilder.setMessage(msg.toString());
                ngbuilder.setIcon(android.R.drawable.ic_dialog_alert);
                // Not cancelable, so OK is the only way out, and it finishes the splash activity
                // without starting the main screen.
                ngbuilder.setCancelable(false);
                ngbuilder.setPositiveButton(getString(R.string.txt_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                ngbuilder.create().show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only starts the runtime permission check; the battery-optimization step is reached later
     * through StartMainActivity.
     */
    private void DisplayDozeExplainAndStartMainActivity() {
        //アプリによる権限設定呼び出し
        CheckSelfPermissions(mContext);
    }

    /**
     * Returns the current exact-alarm grant. When it is false, a non-cancelable explanation dialog
     * is shown and the caller must not continue, because progress resumes from onResume after the
     * user returns from the settings screen.
     */
    private boolean CheckAndRequestSScheduleExactAlarm(Context context) {
        boolean bGranted = PermissionsLib.IsGrantPermisson_ScheduleExactAlaem(mContext);
        if (!bGranted) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(Activity_Splash.this);
            dialog.setTitle(getString(R.string.txt_PermissionAlertDialog_Title));
            dialog.setMessage(R.string.msg_PermissionExplain_ScheduleExactAlarm);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setCancelable(false);

            dialog.setPositiveButton(getString(R.string.txt_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //設定画面を開く
                    Intent intent = new Intent();
                    // OK opens the system exact-alarm settings for this app, using a package: URI
                    // built from its own package name.
                    intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Set after startActivity so that the next onResume re-checks the grant.
                    mbScheduleExactAlarmRequested = true;
                }
            });
            dialog.create().show();
        }
        return bGranted;
    }

    //　本体処理のアクティビティ起動　
    private void StartMainActivity() {
        //本体処理のアクティビティ起動
        if (!RequestIgnoreBatteryOptimization(mContext)) {
            // Reached only when no battery dialog was shown; the main screen is launched after 500
            // ms on the main thread. When the dialog is shown, its OK button launches the main
            // screen instead.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new splashHandler(), 500);
        }
    }

    private boolean RequestIgnoreBatteryOptimization(Context context) {
        // True only when the battery dialog was shown, which tells StartMainActivity not to launch
        // the main screen itself.
        boolean bRequested = false;

        // A stored true means the user chose not to see this prompt again.
        SharedPreferences settings = getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
        // Defaults to false, so the check below runs on a first launch.
        boolean bPref_NotShowIgnoreDozeMode = settings.getBoolean("Pref_androidM_NotShowIgnoreDozeMode", false);
        //Doze除外アプリ登録ダイアログを表示しない設定の場合
        if (bPref_NotShowIgnoreDozeMode == true) bRequested = false;
        else {
//PowerManagerからisIgnoringBatteryOptimizations 呼び出しでDoze除外アプリ登録許可ダイアログを出す
//（リフレクションを使い、呼べない場合は実行しない）
            try {
                // The method is looked up by reflection. Where it does not exist, the exception is
                // caught, bRequested stays false and startup goes on without the dialog.
                Class<?> powerManager = Class.forName("android.os.PowerManager");
                Method m = powerManager.getDeclaredMethod("isIgnoringBatteryOptimizations", new Class[]{String.class});
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                Object ret = m.invoke(pm, packageName);
                if (ret != null) {
                    // invoke returns a boxed Boolean, read back through its string form. A false
                    // result, meaning the package is not exempt from battery optimization, shows
                    // the dialog.
                    boolean bIgnoring = Boolean.parseBoolean(ret.toString());
                    if (bIgnoring == false) {
                        ShowIgnoreDozeModeAppDialog(context, packageName);
                        bRequested = true;
                    }
                }
            } catch (Exception e) {
                // Any failure of the lookup or the call only prints a stack trace and lets startup
                // continue.
                e.printStackTrace();
            }
        }
        return bRequested;
    }

    /**
     * The dialog offers only OK. Its checkbox decides whether the dialog appears on later
     * launches, and OK stores that choice and then launches the main screen after 50 ms.
     */
    private void ShowIgnoreDozeModeAppDialog(Context context, final String packageName) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Kept final so the OK listener can read the checkbox from this inflated view.
            final View layout = inflater.inflate(R.layout.layout_ignoredozemodeappdialog, (ViewGroup) findViewById(R.id.ignoredozemodeappdialog));
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.txt_Title_NotShowIgnoreDozeMode);
            dialog.setView(layout);
            dialog.setCancelable(false);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setPositiveButton(R.string.txt_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
                    boolean bChecked = checkBox.isChecked();

                    SharedPreferences settings = getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    // commit writes at once, so the choice is stored before the main screen is
                    // scheduled and this activity finishes.
                    settings.edit()
                            .putBoolean("Pref_androidM_NotShowIgnoreDozeMode", bChecked)
                            .commit();

                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(new splashHandler(), 50);
                }
            });
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
            // Recoloured after show, when getButton can return the dialog's button.
            int successColor = ContextCompat.getColor(context, R.color.colorNotSelectedTextColor);
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(successColor);
        }
    }

    /**
     * Start of the startup chain. A stored true skips straight to the permission check; otherwise
     * a non-cancelable explanation with Yes and No is shown.
     */
    private void DisplayLocationPermissionExplain(Context context) {

        SharedPreferences settings = getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
        boolean bPref_NotShowExplain = settings.getBoolean("Pref_NotShow_LocationExplain", false);
        if (bPref_NotShowExplain == true) {
            DisplayDozeExplainAndStartMainActivity();
        } else {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                final View layout = inflater.inflate(R.layout.layout_locationpermissionexplain, (ViewGroup) findViewById(R.id.locationpermissionexplaindialog));
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setView(layout);
                dialog.setCancelable(false);
                dialog.setPositiveButton(R.string.txt_Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //説明ダイアログの "Yes" のイベントリスナ：次回から表示しない設定を保存して先へ進む
                        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
                        boolean bChecked = checkBox.isChecked();

                        SharedPreferences settings = getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                        // Yes stores the checkbox state, so a checked box skips this dialog on
                        // later launches, and then continues to the permission check.
                        settings.edit()
                                .putBoolean("Pref_NotShow_LocationExplain", bChecked)
                                .commit();
                        DisplayDozeExplainAndStartMainActivity();
                    }
                });
                // No finishes the splash activity, ending startup without requesting any
                // permission.
                dialog.setNegativeButton(R.string.txt_No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //説明ダイアログの "No" のイベントリスナ：本体アプリ終了
                        finish();
                    }
                });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
                int successColor = ContextCompat.getColor(context, R.color.colorNotSelectedTextColor);
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(successColor);
                Button NegativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                NegativeButton.setTextColor(successColor);
            }
        }
    }

    //メイン処理画面表示用のハンドラ
    class splashHandler implements Runnable {
        /**
         * Posted from StartMainActivity or from the battery dialog. It launches the main
         * VoiceWeather activity and finishes the splash, so Back does not return to it.
         */
        public void run() {
            //スプラッシュスクリーンから、本体処理のアクティビティ起動
            Intent intent = new Intent(getApplication(), VoiceWeather.class);
            startActivity(intent);
            finish();
        }
    }
}
