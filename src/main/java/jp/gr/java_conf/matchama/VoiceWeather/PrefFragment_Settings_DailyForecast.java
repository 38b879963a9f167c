/*
 * Builds the settings screen for the spoken daily forecast: which items are read aloud (date, day
 * of week, rain and snow, temperature, wind), whether to override the volume, and the volume
 * itself. onCreate loads the preference layout and keeps the activity as mContext. Each
 * onCreateView then copies the stored values from the "VoiceWeather_Pref" store into the widgets
 * and broadcasts that the wait spinner can end. Every change listener writes its value back under
 * a "Pref_DailyForecast_..." key, which differs from the widget's "pref_..." key, and broadcasts a
 * package-scoped setting-changed intent naming that stored key.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Holds no stored values of its own; the shared preferences file is the only place the settings
 * persist between screens.
 */
public class PrefFragment_Settings_DailyForecast extends PreferenceFragmentCompat {

    /** Context */
    private Context mContext = null;

    /**
     * Left empty because the preferences are added in onCreate through addPreferencesFromResource.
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
                "pref_SpeakVolume_DailyForecast_VolValue"
        };
        // The key list names only the volume seek bar preference; when the helper returns true it
        // has shown its own dialog, so the default dialog is skipped to avoid showing two.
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
        // The base onCreate must run first, and mContext is set here because onCreateView uses it
        // for reading preferences and sending broadcasts.
        super.onCreate(savedInstanceState);

        // プリファレンスXMLの読み込み
        addPreferencesFromResource(R.xml.pref_dailyforecast);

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
     * @param fcontext コンテキスト
     */
    private void CreatePreferenceProc(Context fcontext) {
        // プリファレンスデータの読み込み
        SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

        // 音声案内の設定値の範囲の取得
        int nstreamMaxVolume = VoiceWeatherLib.getStreamMaxVolume(fcontext, AudioManager.STREAM_MUSIC);
        // Clamps the volume range to at least 1 so the seek bar maximum and the default volume are
        // usable; for example, a reported maximum of 0 becomes 1.
        if (nstreamMaxVolume < 1) {
            nstreamMaxVolume = 1;
        }

        // プリファレンスデータの読み込み
        boolean bDate_Speak = settings.getBoolean("Pref_DailyForecast_Speak_Date", true /* 喋る */);
        boolean bDayOfWeek_Speak = settings.getBoolean("Pref_DailyForecast_Speak_DayOfWeek", true /* 喋る */);
        boolean bRainSnow_Speak = settings.getBoolean("Pref_DailyForecast_Speak_RainSnow", true /* 喋る */);
        boolean bTemperature_Speak = settings.getBoolean("Pref_DailyForecast_Speak_Temperature", true /* 喋る */);
        boolean bWind_Speak = settings.getBoolean("Pref_DailyForecast_Speak_Wind", false /* 喋らない */);
        boolean bVolSet_Speak = settings.getBoolean("Pref_DailyForecast_Speak_VolSet", false);
        // With no stored volume, the stream maximum is used; for example, a maximum of 15 shows
        // the seek bar at 15.
        int nVolume = settings.getInt("Pref_DailyForecast_Speak_VolValue", nstreamMaxVolume);

        // 案内項目(日付)
        CheckBoxPreference CheckPreference = (CheckBoxPreference)findPreference("pref_SpeakItem_DailyForecast_Date");
        // findPreference returns null when the layout has no such key, and the whole block,
        // including its listener, is then skipped.
        if (CheckPreference != null) {
            // Sets the checkbox from the shared store on each view creation, so the screen shows
            // what the other parts of the app read.
            CheckPreference.setChecked(bDate_Speak);

            // CHANGEイベントハンドラを登録
            CheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // プリファレンスデータの読み込み
                    SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // プリファレンスへの保存
                    settings.edit().putBoolean("Pref_DailyForecast_Speak_Date", (boolean)newValue).commit();

                    // 設定変更イベントの送信
                    SendSettingChangeEvent(fcontext, "Pref_DailyForecast_Speak_Date");
                    // Returning true accepts the change, so the checkbox also updates its own
                    // checked state.
                    return true;
                }
            });
        }

        // 案内項目(曜日)
        CheckPreference = (CheckBoxPreference)findPreference("pref_SpeakItem_DailyForecast_DayOfWeek");
        if (CheckPreference != null) {
            CheckPreference.setChecked(bDayOfWeek_Speak);

            // CHANGEイベントハンドラを登録
            CheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // プリファレンスデータの読み込み
                    SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // プリファレンスへの保存
                    settings.edit().putBoolean("Pref_DailyForecast_Speak_DayOfWeek", (boolean)newValue).commit();

                    // 設定変更イベントの送信
                    SendSettingChangeEvent(fcontext, "Pref_DailyForecast_Speak_DayOfWeek");
                    return true;
                }
            });
        }

        // 案内項目(雨と雪)
        CheckPreference = (CheckBoxPreference)findPreference("pref_SpeakItem_DailyForecast_RainSnow");
        if (CheckPreference != null) {
            CheckPreference.setChecked(bRainSnow_Speak);

            // CHANGEイベントハンドラを登録
            CheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // プリファレンスデータの読み込み
                    SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // プリファレンスへの保存
                    settings.edit().putBoolean("Pref_DailyForecast_Speak_RainSnow", (boolean)newValue).commit();

                    // 設定変更イベントの送信
                    SendSettingChangeEvent(fcontext, "Pref_DailyForecast_Speak_RainSnow");
                    return true;
                }
            });
        }

        // 案内項目(気温)
        CheckPreference = (CheckBoxPreference)findPreference("pref_SpeakItem_DailyForecast_Temperature");
        if (CheckPreference != null) {
            CheckPreference.setChecked(bTemperature_Speak);

            // CHANGEイベントハンドラを登録
            CheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // プリファレンスデータの読み込み
                    SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // プリファレンスへの保存
                    settings.edit().putBoolean("Pref_DailyForecast_Speak_Temperature", (boolean)newValue).commit();

                    // 設定変更イベントの送信
                    SendSettingChangeEvent(fcontext, "Pref_DailyForecast_Speak_Temperature");
                    return true;
                }
            });
        }

        // 案内項目(風)
        CheckPreference = (CheckBoxPreference)findPreference("pref_SpeakItem_DailyForecast_Wind");
        if (CheckPreference != null) {
            CheckPreference.setChecked(bWind_Speak);

            // CHANGEイベントハンドラを登録
            CheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // プリファレンスデータの読み込み
                    SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // プリファレンスへの保存
                    settings.edit().putBoolean("Pref_DailyForecast_Speak_Wind", (boolean)newValue).commit();

                    // 設定変更イベントの送信
                    SendSettingChangeEvent(fcontext, "Pref_DailyForecast_Speak_Wind");
                    return true;
                }
            });
        }

        // 音量設定のON/OFF
        CheckPreference = (CheckBoxPreference)findPreference("pref_SpeakVolume_DailyForecast_VolSet");
        if (CheckPreference != null) {
            // This checkbox only switches the volume override on or off; the volume level itself
            // is handled by the seek bar below.
            CheckPreference.setChecked(bVolSet_Speak);

            // CHANGEイベントハンドラを登録
            CheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // プリファレンスデータの読み込み
                    SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // プリファレンスへの保存
                    settings.edit().putBoolean("Pref_DailyForecast_Speak_VolSet", (boolean)newValue).commit();

                    // 設定変更イベントの送信
                    SendSettingChangeEvent(fcontext, "Pref_DailyForecast_Speak_VolSet");
                    return true;
                }
            });
        }

        // 音量設定
        SeekBarDialogPreference SeekBarPreference = (SeekBarDialogPreference)findPreference("pref_SpeakVolume_DailyForecast_VolValue");
        if (SeekBarPreference != null) {
            if (nstreamMaxVolume <= 0) {
                SeekBarPreference.setEnabled(false);
            } else {
                // The seek bar maximum follows the music stream maximum, so a value saved here
                // maps directly onto that stream's volume steps.
                SeekBarPreference.setMax(nstreamMaxVolume);
            }
            // The summary shows the bare number, such as "7", with no unit suffix.
            SeekBarPreference.setSummary(Integer.toString(nVolume));
            SeekBarPreference.setPersistent(true);
            // Seeds the dialog's starting position with the stored volume rather than with the
            // widget's own persisted value.
            SeekBarPreference.setDefault(nVolume);

            // 変更イベントハンドラを登録
            SeekBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // サマリーの更新
                    int val = (int) newValue;
                    String displayval = Integer.toString(val);
                    SeekBarDialogPreference SeekBarPreference = (SeekBarDialogPreference) preference;
                    SeekBarPreference.setSummary(displayval);

                    // プリファレンスデータの読み込み
                    SharedPreferences settings = fcontext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // プリファレンスへの保存
                    settings.edit().putInt("Pref_DailyForecast_Speak_VolValue", val).commit();

                    // 設定変更イベントの送信
                    SendSettingChangeEvent(fcontext, "Pref_DailyForecast_Speak_VolValue");
                    // Returning true lets the preference keep the new value alongside the copy
                    // saved above.
                    return true;
                }
            });
        }
    }

    /**
     * 設定変更イベントの送信
     * @param context コンテキスト
     * @param settingname 設定名
     */
    private void SendSettingChangeEvent(Context context, String settingname) {
        // Setting the package limits delivery to receivers inside this app, and PARAM_SETTING_NAME
        // carries the stored key, such as "Pref_DailyForecast_Speak_Wind", so receivers can tell
        // which setting changed.
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SETTING_CHANGED");
        intent.putExtra("PARAM_SETTING_NAME", settingname);
        context.sendBroadcast(intent);
    }

    /**
     * WaitSpinner終了通知の送信
     */
    private void SendFinishWaitSpinnerIntent() {
        // Sent from onCreateView once the widgets are filled in; it relies on mContext, so
        // onCreate must have run first.
        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }

}
