/*
 * Settings screen for which parts of the three-hour forecast are spoken and at what volume.
 * onCreate loads the preference XML and keeps the host activity as mContext, and onCreateView then
 * runs CreatePreferenceProc, so onCreate must run first. CreatePreferenceProc reads the stored
 * values from the "VoiceWeather_Pref" shared preferences file and puts them into five checkboxes
 * and a volume seek-bar item. Each item gets a listener that commits the new value to that file
 * and broadcasts a setting-changed intent naming the key. The volume item opens through
 * CustomDialogLib, and a finish-wait-spinner broadcast goes out once setup is done.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.Activity;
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

public class PrefFragment_Settings_WeatherForecast3H  extends PreferenceFragmentCompat {
    private Context mContext = null;


    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Keys listed here are offered to CustomDialogLib first; any other preference falls
        // through to the base class dialog.
        String[] sNameArray = new String[]{
                "pref_SpeakVolume_WeatherForecast3H_VolValue"
        };
        // When the helper returns true, the base class dialog is skipped so that two dialogs are
        // not shown for one tap.
        if (CustomDialogLib.DisplaySeekBarDialogFragment(this, preference, preference.getKey(), sNameArray))
            return;

        super.onDisplayPreferenceDialog(preference);
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences are added here rather than in the empty onCreatePreferences, and the
        // findPreference calls in CreatePreferenceProc need them to be present already.
        addPreferencesFromResource(R.xml.pref_weatherforecast3h);
        // mContext is read by CreatePreferenceProc and SendFinishWaitSpinnerIntent, so both depend
        // on onCreate having run.
        mContext = getActivity();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This runs on every view creation, so each return to the screen reloads the values from
        // the shared file and attaches fresh listeners.
        CreatePreferenceProc(mContext);
        SendFinishWaitSpinnerIntent();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void CreatePreferenceProc(final Context context) {
        boolean bSpeak_Date;
        boolean bSpeak_DayOfWeek;
        boolean bSpeak_RainSnow;
        boolean bSpeak_Temperature;
        boolean bSpeak_Wind;
        boolean bSpeak_VolSet;
        int nSpeak_VolValue;

        final CheckBoxPreference checkBoxPreference_Date;
        final CheckBoxPreference checkBoxPreference_DayOfWeek;
        final CheckBoxPreference checkBoxPreference_RainSnow;
        final CheckBoxPreference checkBoxPreference_Temperature;
        final CheckBoxPreference checkBoxPreference_Wind;
        final CheckBoxPreference checkBoxPreference_VolSet;
        final SeekBarDialogPreference seekBarDialogPreference_VolValue;
        // All items are read from and written to this one named file, not to the preference's own
        // storage, so the listeners below must also use the same name.
        final SharedPreferences sharedPref = context.getSharedPreferences("VoiceWeather_Pref", Activity.MODE_PRIVATE);
        // The device maximum for the music stream becomes both the seek bar's upper bound and the
        // stored volume's default.
        int nMaxVolume = VoiceWeatherLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
        // A result of 0 or less is raised to 1, so the bar always has a range; for example, a
        // reported 0 gives max 1 and default volume 1.
        if (nMaxVolume < 1)
            nMaxVolume = 1;

        // 設定値の復元
        bSpeak_Date = sharedPref.getBoolean("Pref_WeatherFC3H_Speak_Date", false);
        bSpeak_DayOfWeek = sharedPref.getBoolean("Pref_WeatherFC3H_Speak_DayOfWeek", true);
        bSpeak_RainSnow = sharedPref.getBoolean("Pref_WeatherFC3H_Speak_RainSnow", true);
        bSpeak_Temperature = sharedPref.getBoolean("Pref_WeatherFC3H_Speak_Temperature", true);
        bSpeak_Wind = sharedPref.getBoolean("Pref_WeatherFC3H_Speak_Wind", false);
        bSpeak_VolSet = sharedPref.getBoolean("Pref_WeatherFC3H_Speak_VolSet", false);
        // The defaults are date off, weekday on, rain/snow on, temperature on, wind off and
        // volume-setting off; the volume defaults to the clamped maximum, e.g. 15 on a device
        // whose music stream tops out at 15.
        nSpeak_VolValue = sharedPref.getInt("Pref_WeatherFC3H_Speak_VolValue", nMaxVolume);

        // 発声する項目_日付
        checkBoxPreference_Date = (CheckBoxPreference)findPreference("pref_SpeakItem_WeatherForecast3H_Date");
        // A key missing from the XML makes findPreference return null, and that item is then
        // skipped rather than crashing.
        if (checkBoxPreference_Date != null) {
            // The checkbox shows the value from the shared file; setChecked does not call the
            // change listener, so restoring it sends no event.
            checkBoxPreference_Date.setChecked(bSpeak_Date);
            checkBoxPreference_Date.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final SharedPreferences sharedPreferences;
                    boolean bVal;

                    // 値を保存
                    sharedPreferences = context.getSharedPreferences("VoiceWeather_Pref", Activity.MODE_PRIVATE);
                    bVal = (boolean) newValue;
                    // commit() stores the value synchronously, so it is written before the
                    // broadcast below tells other parts of the app which key changed.
                    sharedPreferences.edit().putBoolean("Pref_WeatherFC3H_Speak_Date", bVal).commit();

                    // イベントを送信
                    SendSettingChangeEvent(context, "Pref_WeatherFC3H_Speak_Date");
                    // Returning true lets the checkbox accept the new state; returning false would
                    // leave the tick unchanged.
                    return true;
                }
            });
        }

        // 発声する項目_曜日
        checkBoxPreference_DayOfWeek = (CheckBoxPreference)findPreference("pref_SpeakItem_WeatherForecast3H_DayOfWeek");
        if (checkBoxPreference_DayOfWeek != null) {
            // This follows the same pattern as the date item, with its own key, and defaults to
            // checked.
            checkBoxPreference_DayOfWeek.setChecked(bSpeak_DayOfWeek);
            checkBoxPreference_DayOfWeek.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final SharedPreferences sharedPreferences;
                    boolean bVal;

                    // 値を保存
                    sharedPreferences = context.getSharedPreferences("VoiceWeather_Pref", Activity.MODE_PRIVATE);
                    bVal = (boolean) newValue;
                    sharedPreferences.edit().putBoolean("Pref_WeatherFC3H_Speak_DayOfWeek", bVal).commit();

                    // イベントを送信
                    SendSettingChangeEvent(context, "Pref_WeatherFC3H_Speak_DayOfWeek");
                    return true;
                }
            });
        }

        // 発声する項目_雨・雪
        checkBoxPreference_RainSnow = (CheckBoxPreference)findPreference("pref_SpeakItem_WeatherForecast3H_RainSnow");
        if (checkBoxPreference_RainSnow != null) {
            // The rain/snow item uses the same save-then-broadcast pattern, and it defaults to
            // checked.
            checkBoxPreference_RainSnow.setChecked(bSpeak_RainSnow);
            checkBoxPreference_RainSnow.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final SharedPreferences sharedPreferences;
                    boolean bVal;

                    // 値を保存
                    sharedPreferences = context.getSharedPreferences("VoiceWeather_Pref", Activity.MODE_PRIVATE);
                    bVal = (boolean) newValue;
                    sharedPreferences.edit().putBoolean("Pref_WeatherFC3H_Speak_RainSnow", bVal).commit();

                    // イベントを送信
                    SendSettingChangeEvent(context, "Pref_WeatherFC3H_Speak_RainSnow");
                    return true;
                }
            });
        }

        // 発声する項目_気温
        checkBoxPreference_Temperature = (CheckBoxPreference)findPreference("pref_SpeakItem_WeatherForecast3H_Temperature");
        if (checkBoxPreference_Temperature != null) {
            // The temperature item is handled the same way and defaults to checked.
            checkBoxPreference_Temperature.setChecked(bSpeak_Temperature);
            checkBoxPreference_Temperature.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final SharedPreferences sharedPreferences;
                    boolean bVal;

                    // 値を保存
                    sharedPreferences = context.getSharedPreferences("VoiceWeather_Pref", Activity.MODE_PRIVATE);
                    bVal = (boolean) newValue;
                    sharedPreferences.edit().putBoolean("Pref_WeatherFC3H_Speak_Temperature", bVal).commit();

                    // イベントを送信
                    SendSettingChangeEvent(context, "Pref_WeatherFC3H_Speak_Temperature");
                    return true;
                }
            });
        }

        // 発声する項目_風
        checkBoxPreference_Wind = (CheckBoxPreference)findPreference("pref_SpeakItem_WeatherForecast3H_Wind");
        if (checkBoxPreference_Wind != null) {
            // The wind item is handled the same way and defaults to unchecked.
            checkBoxPreference_Wind.setChecked(bSpeak_Wind);
            checkBoxPreference_Wind.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final SharedPreferences sharedPreferences;
                    boolean bVal;

                    // 値を保存
                    sharedPreferences = context.getSharedPreferences("VoiceWeather_Pref", Activity.MODE_PRIVATE);
                    bVal = (boolean) newValue;
                    sharedPreferences.edit().putBoolean("Pref_WeatherFC3H_Speak_Wind", bVal).commit();

                    // イベントを送信
                    SendSettingChangeEvent(context, "Pref_WeatherFC3H_Speak_Wind");
                    return true;
                }
            });
        }

        // 発声する時に音量を設定するか
        checkBoxPreference_VolSet = (CheckBoxPreference)findPreference("pref_SpeakVolume_WeatherForecast3H_VolSet");
        if (checkBoxPreference_VolSet != null) {
            // This flag only records whether a volume should be applied when speaking; the volume
            // value itself is stored by the seek-bar item below.
            checkBoxPreference_VolSet.setChecked(bSpeak_VolSet);
            checkBoxPreference_VolSet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final SharedPreferences sharedPreferences;
                    boolean bVal;

                    // 値を保存
                    sharedPreferences = context.getSharedPreferences("VoiceWeather_Pref", Activity.MODE_PRIVATE);
                    bVal = (boolean) newValue;
                    sharedPreferences.edit().putBoolean("Pref_WeatherFC3H_Speak_VolSet", bVal).commit();

                    // イベントを送信
                    SendSettingChangeEvent(context, "Pref_WeatherFC3H_Speak_VolSet");
                    return true;
                }
            });
        }

        // 天気 音量設定
        seekBarDialogPreference_VolValue = (SeekBarDialogPreference)findPreference("pref_SpeakVolume_WeatherForecast3H_VolValue");
        // The max is set before the dialog opens, because SeekBarDialogFragment copies getMax,
        // getMin and getDefault when it builds its seek bar.
        if (seekBarDialogPreference_VolValue != null) {
            if (nMaxVolume <= 0)
                seekBarDialogPreference_VolValue.setEnabled(false);
            else
                seekBarDialogPreference_VolValue.setMax(nMaxVolume);

            // The summary shows the raw stored number, e.g. "7", and the change listener keeps it
            // up to date.
            seekBarDialogPreference_VolValue.setSummary(Integer.toString(nSpeak_VolValue));
            seekBarDialogPreference_VolValue.setPersistent(true);
            // setDefault supplies the dialog's starting value, and saveValueName later compares
            // new values against it.
            seekBarDialogPreference_VolValue.setDefault(nSpeak_VolValue);

            seekBarDialogPreference_VolValue.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final SharedPreferences sharedPreferences;
                    int nVal;
                    String strVal;

                    // 値を保存
                    nVal = (int) newValue;
                    // newValue is the Integer that SeekBarDialogFragment.onDialogClosed passes
                    // through callChangeListener.
                    strVal = Integer.toString(nVal);
                    ((SeekBarDialogPreference)preference).setSummary(strVal);

                    sharedPreferences = context.getSharedPreferences("VoiceWeather_Pref", Activity.MODE_PRIVATE);
                    // The volume is written as an int under a key separate from the seek-bar
                    // preference's own key.
                    sharedPreferences.edit().putInt("Pref_WeatherFC3H_Speak_VolValue", nVal).commit();

                    // イベントを送信
                    SendSettingChangeEvent(context, "Pref_WeatherFC3H_Speak_VolValue");
                    // Returning true lets onDialogClosed go on to call saveValueName, which
                    // updates the preference's default and persists it.
                    return true;
                }
            });
        }
    }

/** 設定項目の変更を伝達するインテントを発行*/
    private void SendSettingChangeEvent(final Context context, final String strSettingName) {
        final Intent it = new Intent();
        it.setPackage(context.getPackageName());
        it.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SETTING_CHANGED");
        // The extra carries the shared-preferences key that changed, e.g.
        // "Pref_WeatherFC3H_Speak_Wind", so receivers can reload just that value.
        it.putExtra("PARAM_SETTING_NAME", strSettingName);
        context.sendBroadcast(it);
    }

/** 処理の完了を伝えるインテント */
    private void SendFinishWaitSpinnerIntent() {
        final Intent it = new Intent();
        it.setPackage(mContext.getPackageName());
        it.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(it);
    }
}
