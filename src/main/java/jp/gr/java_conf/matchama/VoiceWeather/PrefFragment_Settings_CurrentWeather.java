/*
 * Binds the current-weather speech settings screen to the VoiceWeather_Pref store. Six checkboxes
 * choose what is spoken and whether a fixed volume is used, and a seek-bar dialog sets that
 * volume. onCreate loads the XML and keeps the activity context. onCreateView then copies the
 * stored values into the widgets and attaches listeners, then sends the finish-spinner broadcast.
 * Each listener commits the new value under its Pref_CurrWeather_ key and broadcasts
 * EVENT_SETTING_CHANGED naming that key.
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

public class PrefFragment_Settings_CurrentWeather extends PreferenceFragmentCompat {
    //////////////////////////
    // メンバ変数、定数
    //////////////////////////

    private Context         mContext = null;


    //////////////////////////
    // メソッド・コンストラクタ
    //////////////////////////

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey){}

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Only the volume preference key is routed to the seek-bar dialog helper.
        String[] sbComponentkeys = {"pref_SpeakVolume_CurrentWeather_VolValue"};
        boolean ret = CustomDialogLib.DisplaySeekBarDialogFragment(this, preference, preference.getKey(), sbComponentkeys);
        // When the helper reports that it handled the preference, the default dialog is skipped;
        // otherwise the base class shows its own.
        if (ret){
            // Preferenceのコンポーネントの1つがSeekBarPreferenceだったとき
        }else{
            // 普通に画面を構築
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_currentweather);
        // mContext must be set here, because onCreateView builds the preferences with it and the
        // fragment lifecycle runs onCreate first.
        mContext = getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // プリファレンスの構築
        CreatePreferenceProc(mContext);

        // ModalSpinnerを消す
        SendFinishWaitSpinnerIntent();

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onDestroy() {
        // This screen registers no receiver, so it has nothing to release.
        super.onDestroy();
    }


    // プリファレンスの構築
    private void CreatePreferenceProc(Context context){
        // 設定データストア指定
        SharedPreferences prefs = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

        // MAXボリューム値を取得する
        int iMaxVolume = VoiceWeatherLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
        // A reported maximum below 1 is raised to 1 (e.g. 0 becomes 1), so the seek bar range and
        // the volume default stay positive.
        if (iMaxVolume < 1){
            iMaxVolume = 1;
        }

        // 既存設定値を取得する
        boolean bSpeak_Date = prefs.getBoolean("Pref_CurrWeather_Speak_Date", false);
        // Defaults when nothing is stored: date, day of week, wind and fixed volume are off, while
        // rain/snow and temperature are on.
        boolean bSpeak_DayOfWeek = prefs.getBoolean("Pref_CurrWeather_Speak_DayOfWeek", false);
        boolean bSpeak_RainSnow = prefs.getBoolean("Pref_CurrWeather_Speak_RainSnow", true);
        boolean bSpeak_Temperature = prefs.getBoolean("Pref_CurrWeather_Speak_Temperature", true);
        boolean bSpeak_Wind = prefs.getBoolean("Pref_CurrWeather_Speak_Wind", false);
        boolean bSpeak_VolSet = prefs.getBoolean("Pref_CurrWeather_Speak_VolSet", false);
        // The stored volume defaults to the clamped maximum; a maximum of 15 gives 15 on first
        // run.
        int iSpeak_VolValue = prefs.getInt("Pref_CurrWeather_Speak_VolValue", iMaxVolume);

        // プリファレンスエレメントの取得
        CheckBoxPreference prefSpeakDate = (CheckBoxPreference)findPreference("pref_SpeakItem_CurrentWeather_Date");
        // The widget keys (pref_SpeakItem_...) differ from the store keys (Pref_CurrWeather_...),
        // so the stored value is pushed into each checkbox explicitly.
        if (prefSpeakDate != null) {
            prefSpeakDate.setChecked(bSpeak_Date);
            prefSpeakDate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // パラメータをセットする
                    SharedPreferences prefs = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    // newValue is the checkbox's new Boolean state. commit writes synchronously
                    // before the broadcast, so receivers that read the store see the new value.
                    boolean bSpeak_Date = (boolean) newValue;
                    prefs.edit().putBoolean("Pref_CurrWeather_Speak_Date", bSpeak_Date).commit();

                    // 設定変更イベント送信
                    SendSettingChangeEvent(context, "Pref_CurrWeather_Speak_Date");

                    // Returning true lets the checkbox take the new state.
                    return true;
                }
            });
        }

        CheckBoxPreference prefSpeakDayOfWeek = (CheckBoxPreference)findPreference("pref_SpeakItem_CurrentWeather_DayOfWeek");
        if (prefSpeakDayOfWeek != null) {
            // Same pattern as the date item: load the stored value now, then store and broadcast
            // it on each change.
            prefSpeakDayOfWeek.setChecked(bSpeak_DayOfWeek);
            prefSpeakDayOfWeek.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // パラメータをセットする
                    SharedPreferences prefs = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    boolean bSpeak_DayOfWeek = (boolean) newValue;
                    prefs.edit().putBoolean("Pref_CurrWeather_Speak_DayOfWeek", bSpeak_DayOfWeek).commit();

                    // 設定変更イベント送信
                    SendSettingChangeEvent(context, "Pref_CurrWeather_Speak_DayOfWeek");

                    return true;
                }
            });
        }

        CheckBoxPreference prefSpeakRainSnow = (CheckBoxPreference)findPreference("pref_SpeakItem_CurrentWeather_RainSnow");
        if (prefSpeakRainSnow != null) {
            prefSpeakRainSnow.setChecked(bSpeak_RainSnow);
            prefSpeakRainSnow.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // パラメータをセットする
                    SharedPreferences prefs = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    boolean bSpeak_RainSnow = (boolean) newValue;
                    // Rain/snow defaults to on, so a first toggle stores false.
                    prefs.edit().putBoolean("Pref_CurrWeather_Speak_RainSnow", bSpeak_RainSnow).commit();

                    // 設定変更イベント送信
                    SendSettingChangeEvent(context, "Pref_CurrWeather_Speak_RainSnow");

                    return true;
                }
            });
        }

        CheckBoxPreference prefSpeakTemperature = (CheckBoxPreference)findPreference("pref_SpeakItem_CurrentWeather_Temperature");
        if (prefSpeakTemperature != null) {
            prefSpeakTemperature.setChecked(bSpeak_Temperature);
            prefSpeakTemperature.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // パラメータをセットする
                    SharedPreferences prefs = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    boolean bSpeak_Temperature = (boolean) newValue;
                    prefs.edit().putBoolean("Pref_CurrWeather_Speak_Temperature", bSpeak_Temperature).commit();

                    // 設定変更イベント送信
                    SendSettingChangeEvent(context, "Pref_CurrWeather_Speak_Temperature");

                    return true;
                }
            });
        }

        CheckBoxPreference prefSpeakWind = (CheckBoxPreference)findPreference("pref_SpeakItem_CurrentWeather_Wind");
        if (prefSpeakWind != null) {
            prefSpeakWind.setChecked(bSpeak_Wind);
            prefSpeakWind.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // パラメータをセットする
                    SharedPreferences prefs = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    boolean bSpeak_Wind = (boolean) newValue;
                    prefs.edit().putBoolean("Pref_CurrWeather_Speak_Wind", bSpeak_Wind).commit();

                    // 設定変更イベント送信
                    SendSettingChangeEvent(context, "Pref_CurrWeather_Speak_Wind");

                    return true;
                }
            });
        }

        CheckBoxPreference prefSpeakVolSet = (CheckBoxPreference)findPreference("pref_SpeakVolume_CurrentWeather_VolSet");
        if (prefSpeakVolSet != null) {
            prefSpeakVolSet.setChecked(bSpeak_VolSet);
            prefSpeakVolSet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // パラメータをセットする
                    SharedPreferences prefs = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    boolean bSpeak_VolSet = (boolean) newValue;
                    // Only the on/off flag is stored here; the volume number is kept separately
                    // under Pref_CurrWeather_Speak_VolValue.
                    prefs.edit().putBoolean("Pref_CurrWeather_Speak_VolSet", bSpeak_VolSet).commit();

                    // 設定変更イベント送信
                    SendSettingChangeEvent(context, "Pref_CurrWeather_Speak_VolSet");

                    return true;
                }
            });
        }

        SeekBarDialogPreference prefSpeakVolValue = (SeekBarDialogPreference)findPreference("pref_SpeakVolume_CurrentWeather_VolValue");
        if (prefSpeakVolValue != null) {
            if (iMaxVolume <= 0){
                // MAXボリュームがおかしい
                prefSpeakVolValue.setEnabled(false);
            }else{
                // The seek bar range tops out at the clamped music-stream maximum.
                prefSpeakVolValue.setMax(iMaxVolume);
            }
            // The summary shows the stored number, e.g. 7 when seven is saved.
            prefSpeakVolValue.setSummary(Integer.toString(iSpeak_VolValue));
            prefSpeakVolValue.setPersistent(true);
            prefSpeakVolValue.setDefault(iSpeak_VolValue);
            prefSpeakVolValue.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue arrives as an Integer. The summary is refreshed before storing, so
                    // the row shows the chosen level at once.
                    int iSpeak_VolValue = (int)newValue;
                    String strVolValue = Integer.toString(iSpeak_VolValue);

                    // サマリを更新
                    SeekBarDialogPreference sbDPref = (SeekBarDialogPreference) preference;
                    sbDPref.setSummary(strVolValue);

                    // パラメータをセットする
                    SharedPreferences prefs = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    // commit completes the write before the change broadcast goes out.
                    prefs.edit().putInt("Pref_CurrWeather_Speak_VolValue", iSpeak_VolValue).commit();

                    // 設定変更イベント送信
                    SendSettingChangeEvent(context, "Pref_CurrWeather_Speak_VolValue");

                    return true;
                }
            });
        }
    }


    // 設定変更イベントを送信する
    private void SendSettingChangeEvent(Context context, String strSettingName){
        // 設定変更イベント送信
        Intent intent = new Intent();
        // Scoped to this package. PARAM_SETTING_NAME carries the store key that changed, e.g.
        // Pref_CurrWeather_Speak_Wind.
        intent.setPackage(context.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SETTING_CHANGED");
        intent.putExtra("PARAM_SETTING_NAME", strSettingName);
        context.sendBroadcast(intent);
    }


    // Waitダイアログを閉じるためのイベント送信
    private void SendFinishWaitSpinnerIntent(){
        Intent intent = new Intent();
        // Uses mContext, so onCreate must have run. A receiver for this action, such as the one in
        // the world location screen, dismisses its wait spinner.
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }

}
