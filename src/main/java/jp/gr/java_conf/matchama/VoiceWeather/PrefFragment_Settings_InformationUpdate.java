/*
 * Builds the settings screen for weather information updates: the update interval, Wi-Fi-only
 * updating, the update notification and how many seconds it shows, automatic current location, and
 * a link to the system location settings. Like the daily forecast screen, onCreate loads the
 * layout and stores mContext, and onCreateView copies values from "VoiceWeather_Pref" into the
 * widgets. It registers listeners that commit each change under a "Pref_Weather_Udate_..." key and
 * broadcast a setting-changed intent, and then it signals that the wait spinner can end. The
 * interval is stored as an int, while the list works with strings, so the code maps between them
 * through two parallel resource arrays. The auto-location checkbox is enabled only when a fused
 * location client can be obtained.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

public class PrefFragment_Settings_InformationUpdate extends PreferenceFragmentCompat{

    /** Context */
    private Context mContext = null;

    /** ActivityResultLauncher(位置情報設定画面の起動用) */
    ActivityResultLauncher<Intent> LauncherLocationSourceSettingActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // ResultCode を取得(結果は使用しない)
                    result.getResultCode();
                }
            });

    /**
     * Left empty; the preferences are loaded in onCreate.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * プリファレンスのダイアログ表示
     * @param preference プリファレンス
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        //// ダイアログフラグメントを生成
        // カスタムダイアログの表示
        String sNameArray[] = {
                "pref_InformationUpdate_NotifyUpdate_Time"
        };
        // Only the notification-duration key is passed to the helper; when it returns true it has
        // shown the custom seek bar dialog, and the default dialog is skipped.
        if (CustomDialogLib.DisplaySeekBarDialogFragment(this, preference, preference.getKey(), sNameArray))
            return;

        //// デフォルトのダイアログ表示
        super.onDisplayPreferenceDialog(preference);
    }

    /**
     * onCreate
     * @param savedInstanceState パラメータ
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mContext is set here because onCreateView depends on it when it builds the screen and
        // sends broadcasts.
        super.onCreate(savedInstanceState);

        // プリファレンスXMLの読み込み
        addPreferencesFromResource(R.xml.pref_informationupdate);

        // Contextの保持
        mContext = getActivity();
    }

    /**
     * Viewの生成時コールバック.
     * @param inflater ViewInflater
     * @param container ルートViewのコンテナ
     * @param savedInstanceState パラメータ
     * @return 生成したView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // プリファレンス内容の作成
        CreatePreferenceProc(mContext);

        // WaitSpinnr終了通知の送信
        SendFinishWaitSpinnerIntent();

        //// 既定の処理を実行
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Viewの終了時コールバック.
     */
    @Override
    public void onDestroy() {
        // 既定の処理を実行
        super.onDestroy();
    }

    /**
     * プリファレンスの作成
     */
    private void CreatePreferenceProc(Context fcontext) {
        // プリファレンスデータの読み込み
        SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

        // プリファレンスデータの読み込み
        int nUpdateInterval = settings.getInt("Pref_Weather_Udate_Interval", 60);
        // Defaults when a key is missing: an interval of 60, Wi-Fi only off, notification off, a
        // notification time of 10 seconds, and auto location off.
        boolean bUpdate_OnlyWifi = settings.getBoolean("Pref_Weather_Udate_OnlyWifi", false);
        boolean bNotifyUpdate = settings.getBoolean("Pref_Weather_Udate_NotifyUpdate", false /* 通知しない */);
        int nUpdateNotifyTime = settings.getInt("Pref_Weather_Udate_NotifyTime", 10 /* 10秒 */);
        boolean bAutoLocation = settings.getBoolean("Pref_Weather_Udate_AutoLocation", false /* 自動取得しない */);

        // 更新周期の設定
        ListPreference UpdateIntervalListPref = (ListPreference)findPreference("pref_InformationUpdate_UpdateInterval");
        if (UpdateIntervalListPref != null) {
            // 更新周期、対応する表示文字列、の配列の取得
            String[] arrayName = fcontext.getResources().getStringArray(R.array.pref_List_UpdateInterval_Entries);
            // The two arrays are parallel: entry i is the display text for value i, and the values
            // hold the interval as numeric strings.
            String[] arrayValue = fcontext.getResources().getStringArray(R.array.pref_List_UpdateInterval_Values);

            // 表示文字列の設定
            String sDefaultSummary = "";
            // Finds the stored interval among the values. For example, a stored 60 that matches
            // the value "60" at index k selects that item and uses entry k as the summary. If
            // nothing matches, the summary stays empty and the list's selection is not changed.
            for(int i=0;i<arrayValue.length;i++) {
                int val = Integer.parseInt(arrayValue[i]);
                if (val == nUpdateInterval) {
                    sDefaultSummary = arrayName[i];
                    UpdateIntervalListPref.setDefaultValue(arrayValue[i]);
                    UpdateIntervalListPref.setValue(arrayValue[i]);
                    UpdateIntervalListPref.setPersistent(true);
                    break;
                }
            }
            UpdateIntervalListPref.setSummary(sDefaultSummary);

            // 変更イベントハンドラを登録
            UpdateIntervalListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // 更新周期
                    int nUpdateInterval = Integer.parseInt((String)newValue);

                    // プリファレンスデータの読み込み
                    SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // 更新周期、対応する表示文字列、の配列の取得
                    String[] arrayName = fcontext.getResources().getStringArray(R.array.pref_List_UpdateInterval_Entries);
                    String[] arrayValue = fcontext.getResources().getStringArray(R.array.pref_List_UpdateInterval_Values);

                    // 表示文字列の設定
                    String sDefaultSummary = "";
                    boolean bFound = false;
                    for(int i=0;i<arrayValue.length;i++) {
                        int val = Integer.parseInt(arrayValue[i]);
                        if (val == nUpdateInterval) {
                            sDefaultSummary = arrayName[i];
                            preference.setPersistent(true);
                            bFound = true;
                            break;
                        }
                    }
                    // 一致する値が無い場合は既定値を保存
                    if (!bFound) {
                        // When the chosen value is not in the array, 60 is saved instead, although
                        // the summary set below remains the empty string.
                        nUpdateInterval = 60;
                    }
                    preference.setSummary(sDefaultSummary);

                    // プリファレンスへの保存
                    settings.edit().putInt("Pref_Weather_Udate_Interval", nUpdateInterval).commit();

                    // 設定変更イベントの送信
                    SendSettingChangeEvent(fcontext, "Pref_Weather_Udate_Interval");
                    // Returning true lets the list keep the selection it delivered.
                    return true;
                }
            });
        }

        // Wi-Fi以外は切断する
        CheckBoxPreference CheckPreference = (CheckBoxPreference)findPreference("pref_InformationUpdate_OnlyWifi");
        if (CheckPreference != null) {
            // Reflects the Wi-Fi-only flag from the shared store; the listener below writes
            // changes back under the same key.
            CheckPreference.setChecked(bUpdate_OnlyWifi);

            // CHANGEイベントハンドラを登録
            CheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // プリファレンスデータの読み込み
                    SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // プリファレンスへの保存
                    settings.edit().putBoolean("Pref_Weather_Udate_OnlyWifi", (boolean)newValue).commit();

                    // 設定変更イベントの送信
                    SendSettingChangeEvent(fcontext, "Pref_Weather_Udate_OnlyWifi");
                    return true;
                }
            });
        }

        // 情報更新を通知する
        CheckPreference = (CheckBoxPreference)findPreference("pref_InformationUpdate_NotifyUpdate");
        if (CheckPreference != null) {
            // Only the on/off state of the notification is kept here; how long it shows is handled
            // by the seek bar below.
            CheckPreference.setChecked(bNotifyUpdate);

            // CHANGEイベントハンドラを登録
            CheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // プリファレンスデータの読み込み
                    SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // プリファレンスへの保存
                    settings.edit().putBoolean("Pref_Weather_Udate_NotifyUpdate", (boolean)newValue).commit();

                    // 設定変更イベントの送信
                    SendSettingChangeEvent(fcontext, "Pref_Weather_Udate_NotifyUpdate");
                    return true;
                }
            });
        }

        // 更新通知の時間(秒)
        SeekBarDialogPreference SeekBarPreference = (SeekBarDialogPreference)findPreference("pref_InformationUpdate_NotifyUpdate_Time");
        if (SeekBarPreference != null) {
            SeekBarPreference.setSuffix(getString(R.string.txt_Second));
            // The duration is limited to 1 through 30 seconds, and the stored value is clamped to
            // the same range, so a stored 0 becomes 1 and a stored 45 becomes 30.
            SeekBarPreference.setMin(1);
            SeekBarPreference.setMax(30);
            if (nUpdateNotifyTime < 1)
                nUpdateNotifyTime = 1;
            else if (nUpdateNotifyTime > 30)
                nUpdateNotifyTime = 30;
            // The summary appends the localised seconds text, so 10 is shown as "10" followed by
            // that suffix.
            SeekBarPreference.setSummary(Integer.toString(nUpdateNotifyTime) + getString(R.string.txt_Second));
            SeekBarPreference.setPersistent(true);
            SeekBarPreference.setDefault(nUpdateNotifyTime);

            // 変更イベントハンドラを登録
            SeekBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // サマリーの更新
                    int nUpdateNotifyTime = (int) newValue;
                    // The seek bar delivers an Integer; the same suffixed text built here is used
                    // as the summary, and the bare number is stored.
                    String sDisplayval = Integer.toString(nUpdateNotifyTime) + getString(R.string.txt_Second);
                    SeekBarDialogPreference SeekBarPreference = (SeekBarDialogPreference) preference;
                    SeekBarPreference.setSummary(sDisplayval);

                    // プリファレンスデータの読み込み
                    SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // プリファレンスへの保存
                    settings.edit().putInt("Pref_Weather_Udate_NotifyTime", nUpdateNotifyTime).commit();

                    // 設定変更イベントの送信
                    SendSettingChangeEvent(fcontext, "Pref_Weather_Udate_NotifyTime");
                    // Returning true accepts the new duration after it has been committed and
                    // broadcast.
                    return true;
                }
            });
        }

        // 現在地を自動取得する
        CheckPreference = (CheckBoxPreference)findPreference("pref_InformationUpdate_AutoLocation");
        if (CheckPreference != null) {
            // Reflects whether the current location is fetched automatically; whether the checkbox
            // can be used at all is decided just below.
            CheckPreference.setChecked(bAutoLocation);

            // CHANGEイベントハンドラを登録
            CheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // プリファレンスデータの読み込み
                    SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // プリファレンスへの保存
                    settings.edit().putBoolean("Pref_Weather_Udate_AutoLocation", (boolean)newValue).commit();

                    // 設定変更イベントの送信
                    SendSettingChangeEvent(fcontext, "Pref_Weather_Udate_AutoLocation");
                    return true;
                }
            });
        }

        // FusedLocationProviderClientの利用可否をチェック
        boolean bAvailableFusedLocation = true;
        // Asks Google Play services for a fused location client; a null result is taken to mean
        // that automatic location is unavailable.
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(fcontext);
        if (fusedLocationClient == null) {
            bAvailableFusedLocation = false;
        }

        // 現在地自動取得の有効/無効の設定
        if (!bAvailableFusedLocation) {
            CheckPreference.setEnabled(false);
            // Replaces the summary with a message explaining why the option is disabled.
            CheckPreference.setSummary(R.string.msg_Pref_InformationUpdate_AutoLocation_Unavailable);
        } else {
            CheckPreference.setEnabled(true);
        }

        //// 位置情報設定 ////
        // 位置情報設定のクリックコールバック
        PreferenceScreen CustomPreference = (PreferenceScreen)findPreference("pref_InformationUpdate_LocationSetting");
        // This entry stores no value; clicking it only opens the system location settings.
        CustomPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // 位置情報とセキュリティ設定の表示
                RunLocationAndSecuritySettings();
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * 情報更新設定変更イベントの送信
     * @param context コンテキスト
     * @param settingname 設定名
     */
    private void SendSettingChangeEvent(Context context, String settingname) {
        // Restricted to this app's package; PARAM_SETTING_NAME carries the stored key, such as
        // "Pref_Weather_Udate_Interval", so receivers can tell which setting changed.
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SETTING_CHANGED");
        intent.putExtra("PARAM_SETTING_NAME", settingname);
        context.sendBroadcast(intent);
    }

    /**
     * 位置情報とセキュリティ設定の表示
     */
    private void RunLocationAndSecuritySettings() {
        // 位置情報とセキュリティ設定の表示
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Wraps the settings intent in a chooser with an empty title before launching it
            // through the registered launcher.
            intent = Intent.createChooser(intent, "");
            LauncherLocationSourceSettingActivity.launch(intent);
        } catch (ActivityNotFoundException ex) {
            // When nothing can handle the location settings intent, the user gets a long toast
            // instead.
            String strMsg = getResources().getString(R.string.msg_Pref_InformationUpdate_NoProviders);
            Toast.makeText(mContext, strMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * WaitSpinner終了通知の送信
     */
    private void SendFinishWaitSpinnerIntent() {
        // Sent once the widgets have been filled in during onCreateView; it relies on mContext,
        // which is set in onCreate.
        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }

}
