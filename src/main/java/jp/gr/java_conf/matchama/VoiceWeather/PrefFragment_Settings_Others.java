/*
 * Builds the "other settings" screen: onCreate inflates the preferences from R.xml.pref_others,
 * and each onCreateView seeds every control from the private "VoiceWeather_Pref" store and
 * attaches change listeners. Each listener checks the chosen value against the same resource
 * arrays that fill the list, writes the result back to "VoiceWeather_Pref" with commit, and
 * broadcasts the changed key within the app package so other components can reload it. Clicking
 * the holiday list entry opens a scrollable dialog with this year's and next year's holidays from
 * Holidays.HolidayList, plus up to ten user-defined extra holidays read from the same store. After
 * the wiring is done, onCreateView broadcasts a finish-wait-spinner event.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PrefFragment_Settings_Others extends PreferenceFragmentCompat {

    /**
     * The hosting activity, captured in onCreate. onCreateView, ShowNationalHolidays and
     * SendFinishWaitSpinnerIntent all rely on it, which works because the fragment lifecycle runs
     * onCreate before onCreateView and before any click listener can fire.
     */
    private Context mContext = null;

    /**
     * Left empty because the preference hierarchy is inflated in onCreate instead, so the screen's
     * preferences come from R.xml.pref_others loaded there.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so the fragment's preference manager exists to inflate into.
        // The preferences must be in place before onCreateView, where CreatePreferenceProc looks
        // them up by key.
        addPreferencesFromResource(R.xml.pref_others);

        mContext = getActivity();

    }  // onCreate() end.

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before super.onCreateView builds the list, so the shown preferences already carry
        // their summaries, current values and listeners. Because it runs on every view creation,
        // returning to the screen re-reads the saved settings rather than keeping old summaries.
        CreatePreferenceProc(mContext);

        // Sent once the preferences are wired, signalling that this screen's setup work is done.
        SendFinishWaitSpinnerIntent();

        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onDestroy(){

        super.onDestroy();

    }  // onDestroy() end.

    /**
     * Reads all saved settings up front, then handles each control in its own block. A block is
     * skipped when findPreference returns null, so a key missing from the XML drops only that
     * control. The listeners use the captured context and re-read SharedPreferences and the
     * resource arrays on each change, so they do not depend on the values loaded here.
     */
    private void CreatePreferenceProc(final Context context){

        int TemperatureUnit;
        int WindSpeedUnit;
        int PrecipitationAmountUnit;

        //-----SharedPreferencesからデータを取り出す

        SharedPreferences VoiceWeatherPref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);    // "VoiceWeather_Pref"をPrivateモードで指定

        // These defaults apply only when a key was never written: 12 for the time format, 0 for
        // each unit, true for the sound cue and false for the flash option.
        int TimeFormat = VoiceWeatherPref.getInt("Pref_TimeFormat", 12);
        boolean StopSpeakByScreenFlash = VoiceWeatherPref.getBoolean("Pref_StopSpeak_ByScreenFlash", false);
        TemperatureUnit = VoiceWeatherPref.getInt("Pref_Temperature_Unit", 0);
        WindSpeedUnit = VoiceWeatherPref.getInt("Pref_WindSpeed_Unit", 0);
        PrecipitationAmountUnit = VoiceWeatherPref.getInt("Pref_PrecipitationAmount_Unit", 0);
        boolean PlaySoundBeforeSpeak = VoiceWeatherPref.getBoolean("Pref_PlaySound_BeforeSpeak", true);
        // Audio focus is stored as an AudioManager focus-gain constant. The list values below are
        // parsed as int and compared against it, so they must be the numeric codes of those
        // constants.
        int AudioFocus = VoiceWeatherPref.getInt("Pref_AudioFocus", AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        // The holiday region defaults to what VoiceWeatherLib.getDefaultLocaleCode returns, the
        // same fallback the change listener and ShowNationalHolidays use.
        String HolidayLocale = VoiceWeatherPref.getString("Pref_Holidaylocale", VoiceWeatherLib.getDefaultLocaleCode());



        //-----preferenceを動的に作成(時刻表記のフォーマット(12時間表記or24時間表記)を変える)

        ListPreference TimeFormatListPref = (ListPreference) findPreference("pref_OtherSettings_TimeFormat");
        if (TimeFormatListPref != null) {

            int index;
            String time_format;
            String value_string = "12";
            String summaryStr = "";

            // Entries and values are parallel arrays: the entry at index i is the label shown for
            // the value at index i, so a match in the value array gives the summary text from the
            // entry array.
            String TimeFormatList_Entries[] = context.getResources().getStringArray(R.array.pref_List_TimeFormat_Entries);
            String TimeFormatList_Values[] = context.getResources().getStringArray(R.array.pref_List_TimeFormat_Values);

            // "実際に選択されているエントリの文字列"をsummaryとして反映させる
            for (index = 0; index < TimeFormatList_Values.length; index++) {
                time_format = TimeFormatList_Values[index];
                // Values are strings in the resource but an int in VoiceWeatherPref, so each one
                // is parsed before the comparison. A non-numeric value in the array would throw
                // NumberFormatException here. For example, with a stored 24 the loop stops at the
                // index whose value parses to 24 and selects that row.
                if (Integer.parseInt(time_format) == TimeFormat) {
                    summaryStr = TimeFormatList_Entries[index];
                    value_string = TimeFormatList_Values[index];
                    // setValue marks the matching row as selected in the list dialog. If no row
                    // matches, none of these calls run and the ListPreference keeps whatever value
                    // it already had.
                    TimeFormatListPref.setDefaultValue(value_string);
                    TimeFormatListPref.setValue(value_string);
                    TimeFormatListPref.setPersistent(true);
                    break;
                }
            }
            // The summary stays empty when the stored number matches no value, so an out-of-range
            // saved format shows a blank summary rather than a wrong label.
            TimeFormatListPref.setSummary(summaryStr);

            // 選択が変化した場合は、それを新しいsummaryとして反映させる
            TimeFormatListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    int index;
                    String value;
                    String strNewValue;
                    int NewTimeFormat;
                    String summaryStr = "";

                    // ListPreference delivers the chosen value as its String, so the cast holds
                    // for any selection made through the list.
                    strNewValue = (String) newValue;

                    //-----SharedPreferencesにデータを保存

                    NewTimeFormat = Integer.parseInt(strNewValue);
                    SharedPreferences VoiceWeatherPref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    String TimeFormatList_Entries[] = context.getResources().getStringArray(R.array.pref_List_TimeFormat_Entries);
                    String TimeFormatList_Values[] = context.getResources().getStringArray(R.array.pref_List_TimeFormat_Values);

                    for (index = 0; index < TimeFormatList_Values.length; index++) {
                        value = TimeFormatList_Values[index];
                        // newValue normally comes from this same value array, so a match is found
                        // and index stays below length. Only a value outside the array reaches the
                        // fallback below, and in that case the summary also stays blank.
                        if (Integer.parseInt(value) == NewTimeFormat) {
                            summaryStr = TimeFormatList_Entries[index];
                            // setPersistent(true) lets the ListPreference also save its own string
                            // value through the preference library. The app's settings still live
                            // in VoiceWeatherPref, which is written explicitly below.
                            preference.setPersistent(true);
                            break;
                        }
                    }
                    // 一致する選択肢がなければ既定値に戻す
                    if (index >= TimeFormatList_Values.length) NewTimeFormat = 12;
                    ((ListPreference) preference).setSummary(summaryStr);   // Listpreferenceの再描画

                    // commit writes synchronously, so the new value is stored before the broadcast
                    // below tells other components to reload "Pref_TimeFormat".
                    VoiceWeatherPref.edit().putInt("Pref_TimeFormat", NewTimeFormat).commit();

                    //-----設定変更をブロードキャスト

                    SendSettingChangeEvent(context, "Pref_TimeFormat");

                    // Returning true lets the ListPreference accept the new value and update its
                    // selection. Returning false would reject the change in the list even though
                    // VoiceWeatherPref was already written.
                    return true;
                }

            });

        }


        //-----preferenceを動的に作成(画面のフラッシュで読み上げを停止するか否か)

        CheckBoxPreference StopSpeakByScreenFlashCheckBox = (CheckBoxPreference) findPreference("pref_OtherSettings_StopSpeakByScreenFlash");
        if (StopSpeakByScreenFlashCheckBox != null) {

            // Applies the saved flag before the listener is attached, and setChecked does not
            // invoke the change listener, so seeding the checkbox sends no broadcast.
            StopSpeakByScreenFlashCheckBox.setChecked(StopSpeakByScreenFlash);
            StopSpeakByScreenFlashCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object NewValue) {

                    //-----SharedPreferencesにデータを保存

                    SharedPreferences VoiceWeatherPref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    // CheckBoxPreference passes its new state as a Boolean. The state is stored
                    // as-is with no range check, since a boolean has no out-of-range case.
                    boolean BooleanNewValue = (Boolean) NewValue;
                    VoiceWeatherPref.edit().putBoolean("Pref_StopSpeak_ByScreenFlash", BooleanNewValue).commit();

                    //-----設定変更をブロードキャスト

                    SendSettingChangeEvent(context, "Pref_StopSpeak_ByScreenFlash");

                    return true;
                }
            });

        }


        //-----preferenceを動的に作成(温度単位（摂氏/華氏）を変える)

        ListPreference TemperatureUnitListPref = (ListPreference) findPreference("Pref_OtherSettings_TemperatureUnit");
        if (TemperatureUnitListPref != null) {

            int index;
            String units;
            String value_string = "0";
            String summaryStr = "";

            // Uses the same parallel entries/values scheme as the time format, keyed here by an
            // integer unit code. The read default of 0 selects the row whose value parses to 0.
            String temperatureunitList_Entries[] = getResources().getStringArray(R.array.pref_List_Temperatureunit_Entries);
            String temperatureunitList_Values[] = getResources().getStringArray(R.array.pref_List_Temperatureunit_Values);

            // "実際に選択されているエントリの文字列"をsummaryとして反映させる
            for (index = 0; index < temperatureunitList_Values.length; index++) {
                units = temperatureunitList_Values[index];
                if (Integer.parseInt(units) == TemperatureUnit) {
                    summaryStr = temperatureunitList_Entries[index];
                    value_string = temperatureunitList_Values[index];
                    TemperatureUnitListPref.setDefaultValue(value_string);
                    TemperatureUnitListPref.setValue(value_string);
                    TemperatureUnitListPref.setPersistent(true);
                    break;
                }
            }
            TemperatureUnitListPref.setSummary(summaryStr);

            // 選択が変化した場合は、それを新しいsummaryとして反映させる
            TemperatureUnitListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    int index;
                    String value;
                    String strNewValue;
                    int NewTempUnit;
                    String summaryStr = "";

                    strNewValue = (String) newValue;

                    //-----SharedPreferencesにデータを保存

                    NewTempUnit = Integer.parseInt(strNewValue);
                    SharedPreferences VoiceWeatherPref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    String temperatureunitList_Entries[] = getResources().getStringArray(R.array.pref_List_Temperatureunit_Entries);
                    String temperatureunitList_Values[] = getResources().getStringArray(R.array.pref_List_Temperatureunit_Values);

                    for (index = 0; index < temperatureunitList_Values.length; index++) {
                        value = temperatureunitList_Values[index];
                        if (Integer.parseInt(value) == NewTempUnit) {
                            summaryStr = temperatureunitList_Entries[index];
                            preference.setPersistent(true);
                            break;
                        }
                    }
                    // 一致する選択肢がなければ既定値に戻す
                    if (index >= temperatureunitList_Values.length) NewTempUnit = 0;
                    ((ListPreference) preference).setSummary(summaryStr);   // Listpreferenceの再描画

                    // The key written here matches the one read at the top of CreatePreferenceProc
                    // and the name broadcast next. All three use "Pref_Temperature_Unit".
                    VoiceWeatherPref.edit().putInt("Pref_Temperature_Unit", NewTempUnit).commit();

                    //-----設定変更をブロードキャスト

                    SendSettingChangeEvent(context, "Pref_Temperature_Unit");

                    return true;
                }
            });

        }


        //-----preferenceを動的に作成(風速単位（m/s,knot,ft/s)を変える)

        ListPreference WindSpeedUnitListPref = (ListPreference) findPreference("Pref_OtherSettings_WindSpeedUnit");
        if (WindSpeedUnitListPref != null) {

            int index;
            String value;   // リストプリファレンスのユーザ選択肢
            String value_string = "0";  // 現在の設定値
            String summaryStr = "";     // リストプリファレンスに表示される選択項目

            String speedunitList_Entries[] = getResources().getStringArray(R.array.pref_List_WindSpeedunit_Entries);
            String speedunitList_Values[] = getResources().getStringArray(R.array.pref_List_WindSpeedunit_Values);

            // "実際に選択されているエントリの文字列"をsummaryとして反映させる
            for (index = 0; index < speedunitList_Values.length; index++) {
                value = speedunitList_Values[index];
                if (Integer.parseInt(value) == WindSpeedUnit) {
                    summaryStr = speedunitList_Entries[index];
                    value_string = speedunitList_Values[index];
                    WindSpeedUnitListPref.setDefaultValue(value_string);
                    WindSpeedUnitListPref.setValue(value_string);
                    WindSpeedUnitListPref.setPersistent(true);
                    break;
                }
            }
            WindSpeedUnitListPref.setSummary(summaryStr);

            // 選択が変化した場合は、それを新しいsummaryとして反映させる
            WindSpeedUnitListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    int index;
                    String value;
                    String strNewValue;
                    int NewSpeedUnit;
                    String summaryStr = "";

                    strNewValue = (String) newValue;

                    //-----SharedPreferencesにデータを保存

                    NewSpeedUnit = Integer.parseInt(strNewValue);
                    SharedPreferences VoiceWeatherPref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    String speedunitList_Entries[] = getResources().getStringArray(R.array.pref_List_WindSpeedunit_Entries);
                    String speedunitList_Values[] = getResources().getStringArray(R.array.pref_List_WindSpeedunit_Values);

                    for (index = 0; index < speedunitList_Values.length; index++) {
                        value = speedunitList_Values[index];
                        // Matching is done on the parsed int rather than the string, so a value
                        // such as "00" in the array would still match a stored 0.
                        if (Integer.parseInt(value) == NewSpeedUnit) {
                            summaryStr = speedunitList_Entries[index];
                            preference.setPersistent(true);
                            break;
                        }
                    }
                    // 一致する選択肢がなければ既定値に戻す
                    if (index >= speedunitList_Values.length) NewSpeedUnit = 0;
                    ((ListPreference) preference).setSummary(summaryStr);   // Listpreferenceの再描画

                    // After the fallback, the stored code is either one taken from the wind-speed
                    // value array or 0.
                    VoiceWeatherPref.edit().putInt("Pref_WindSpeed_Unit", NewSpeedUnit).commit();

                    //-----設定変更をブロードキャスト

                    SendSettingChangeEvent(context, "Pref_WindSpeed_Unit");

                    return true;
                }
            });

        }



        //-----preferenceを動的に作成(降水量単位（mm,in)を変える)

        ListPreference PrecipitationUnitListPref = (ListPreference) findPreference("Pref_OtherSettings_PrecipitationAmountUnit");
        if (PrecipitationUnitListPref != null) {

            int index;
            String value;
            String value_string = "0";
            String summaryStr = "";

            String precipitationamountunit_Entries[] = getResources().getStringArray(R.array.pref_List_PrecipitationAmountUnit_Entries);
            String precipitationamountunit_Values[] = getResources().getStringArray(R.array.pref_List_PrecipitationAmountUnit_Values);

            // "実際に選択されているエントリの文字列"をsummaryとして反映させる
            for (index = 0; index < precipitationamountunit_Values.length; index++) {
                value = precipitationamountunit_Values[index];
                if (Integer.parseInt(value) == PrecipitationAmountUnit) {
                    summaryStr = precipitationamountunit_Entries[index];
                    value_string = precipitationamountunit_Values[index];
                    // setDefaultValue only records a default on the preference object; the
                    // following setValue is what changes the shown selection.
                    PrecipitationUnitListPref.setDefaultValue(value_string);
                    PrecipitationUnitListPref.setValue(value_string);
                    PrecipitationUnitListPref.setPersistent(true);
                    break;
                }
            }
            PrecipitationUnitListPref.setSummary(summaryStr);

            // 選択が変化した場合は、それを新しいsummaryとして反映させる
            PrecipitationUnitListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    int index;
                    String value;
                    String strNewValue;
                    int NewPrecipitationUnit;
                    String summaryStr = "";

                    strNewValue = (String) newValue;

                    //-----SharedPreferencesにデータを保存

                    NewPrecipitationUnit = Integer.parseInt(strNewValue);
                    SharedPreferences VoiceWeatherPref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    String precipitationamountunit_Entries[] = getResources().getStringArray(R.array.pref_List_PrecipitationAmountUnit_Entries);
                    String precipitationamountunit_Values[] = getResources().getStringArray(R.array.pref_List_PrecipitationAmountUnit_Values);

                    for (index = 0; index < precipitationamountunit_Values.length; index++) {
                        value = precipitationamountunit_Values[index];
                        if (Integer.parseInt(value) == NewPrecipitationUnit) {
                            summaryStr = precipitationamountunit_Entries[index];
                            preference.setPersistent(true);
                            break;
                        }
                    }
                    // 一致する選択肢がなければ既定値に戻す
                    if (index >= precipitationamountunit_Values.length) NewPrecipitationUnit = 0;
                    ((ListPreference) preference).setSummary(summaryStr);   // Listpreferenceの再描画

                    // Stores NewPrecipitationUnit after the fallback, then broadcasts under the
                    // same key.
                    VoiceWeatherPref.edit().putInt("Pref_PrecipitationAmount_Unit", NewPrecipitationUnit).commit();

                    //-----設定変更をブロードキャスト

                    SendSettingChangeEvent(context, "Pref_PrecipitationAmount_Unit");

                    return true;
                }
            });

        }


        //-----preferenceを動的に作成(読み上げる前にサウンドを鳴らす)

        CheckBoxPreference PlaySoundBeforeSpeakCheckBox = (CheckBoxPreference) findPreference("pref_OtherSettings_PlaySoundBeforeSpeak");
        if (PlaySoundBeforeSpeakCheckBox != null) {

            // The store's default for this flag is true, so on a fresh install the checkbox shows
            // checked before the user touches it.
            PlaySoundBeforeSpeakCheckBox.setChecked(PlaySoundBeforeSpeak);
            PlaySoundBeforeSpeakCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object NewValue) {

                    //-----SharedPreferencesにデータを保存

                    SharedPreferences VoiceWeatherPref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    boolean BooleanNewValue = (Boolean) NewValue;
                    // Written under the same key that is read at setup, and the broadcast below
                    // names that key.
                    VoiceWeatherPref.edit().putBoolean("Pref_PlaySound_BeforeSpeak", BooleanNewValue).commit();

                    //-----設定変更をブロードキャスト

                    SendSettingChangeEvent(context, "Pref_PlaySound_BeforeSpeak");

                    return true;
                }
            });

        }


        //-----preferenceを動的に作成(オーディオフォーカスの扱い)

        ListPreference AudioFocusListPref = (ListPreference) findPreference("pref_OtherSettings_AudioFocus");
        if (AudioFocusListPref != null) {

            int index;
            String value;
            String summaryStr = "";
            String audiofocus_value_string = "3";

            String audiofocussetting_list_entries[] = context.getResources().getStringArray(R.array.pref_List_AudioFocus_Entries);
            String audiofocussetting_list_values[] = context.getResources().getStringArray(R.array.pref_List_AudioFocus_Values);

            // "実際に選択されているエントリの文字列"をsummaryとして反映させる
            for (index = 0; index < audiofocussetting_list_values.length; index++) {
                value = audiofocussetting_list_values[index];
                // AudioFocus holds an AudioManager constant, so a row is selected only when its
                // value string parses to exactly that code.
                if (Integer.parseInt(value) == AudioFocus) {
                    summaryStr = audiofocussetting_list_entries[index];
                    audiofocus_value_string = audiofocussetting_list_values[index];
                    AudioFocusListPref.setDefaultValue(audiofocus_value_string);
                    AudioFocusListPref.setValue(audiofocus_value_string);
                    AudioFocusListPref.setPersistent(true);
                    break;
                }
            }
            AudioFocusListPref.setSummary(summaryStr);

            // 選択が変化した場合は、それを新しいsummaryとして反映させる
            AudioFocusListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    int index;
                    String value;
                    String strNewValue;
                    int NewAudioFocus;
                    String summaryStr = "";

                    strNewValue = (String) newValue;

                    //-----SharedPreferencesにデータを保存

                    NewAudioFocus = Integer.parseInt(strNewValue);
                    SharedPreferences VoiceWeatherPref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    String audiofocussetting_list_entries[] = context.getResources().getStringArray(R.array.pref_List_AudioFocus_Entries);
                    String audiofocussetting_list_values[] = context.getResources().getStringArray(R.array.pref_List_AudioFocus_Values);

                    for (index = 0; index < audiofocussetting_list_values.length; index++) {
                        value = audiofocussetting_list_values[index];
                        if (Integer.parseInt(value) == NewAudioFocus) {
                            summaryStr = audiofocussetting_list_entries[index];
                            preference.setPersistent(true);
                            break;
                        }
                    }
                    // 一致する選択肢がなければ既定値に戻す
                    if (index >= audiofocussetting_list_values.length) NewAudioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                    // Preference already has setSummary, so no ListPreference cast is needed here.
                    // A value that matches nothing leaves the summary blank.
                    preference.setSummary(summaryStr);

                    // The fallback stores AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, the same default
                    // used when reading, so an unknown code and a missing key end up with the same
                    // setting.
                    VoiceWeatherPref.edit().putInt("Pref_AudioFocus", NewAudioFocus).commit();

                    //-----設定変更をブロードキャスト

                    SendSettingChangeEvent(context, "Pref_AudioFocus");

                    return true;
                }
            });

        }


        //-----preferenceを動的に作成(祝日／休日の取得地域)

        final ListPreference HolidayLocaleListPref = (ListPreference) findPreference("pref_Option_HolidayLocale");
        if (HolidayLocaleListPref != null) {

            int index;
            String value;
            String summarystr = "";

            String entries[] = context.getResources().getStringArray(R.array.pref_list_holidaylocale_entries);
            String values[] = context.getResources().getStringArray(R.array.pref_list_holidaylocale_values);

            // "実際に選択されているエントリの文字列"をsummaryとして反映させる
            for (index = 0; index < values.length; index++) {
                value = values[index];

                // 大文字、小文字の違いによって同じ文字列がtrue判定されなくなるのを防ぐ
                if (HolidayLocale.equalsIgnoreCase(value)) {
                    summarystr = entries[index];
                    // Passes the array's own spelling to setValue, so a stored code that differs
                    // only in letter case still selects the right row. This block sets neither a
                    // default value nor persistence, unlike the numeric lists.
                    HolidayLocaleListPref.setValue(value);
                    break;
                }
            }
            HolidayLocaleListPref.setSummary(summarystr);

            // 選択が変化した場合は、それを新しいsummaryとして反映させる
            HolidayLocaleListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    int index;
                    String value;
                    // The locale code stays a String and is never parsed.
                    String newholidaylocale = (String) newValue;
                    String summarystr = "";

                    //-----SharedPreferencesにデータを保存

                    SharedPreferences VoiceWeatherPref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    // Read on each change, so the fallback follows VoiceWeatherLib's current
                    // default rather than one captured at setup.
                    String defaultvalue = VoiceWeatherLib.getDefaultLocaleCode();

                    String entries[] = context.getResources().getStringArray(R.array.pref_list_holidaylocale_entries);
                    String values[] = context.getResources().getStringArray(R.array.pref_list_holidaylocale_values);

                    for (index = 0; index < values.length; index++){
                        value = values[index];
                        // 大文字、小文字の違いによって同じ文字列がtrue判定されなくなるのを防ぐ
                        if (newholidaylocale.equalsIgnoreCase(value)) {
                            summarystr = entries[index];
                            break;
                        }
                    }
                    // 一致する選択肢がなければ既定の地域に戻す
                    if (index >= values.length) newholidaylocale = defaultvalue;

                    // A non-matching choice leaves the summary blank while the default code is
                    // stored. The next onCreateView shows the default's label if that code appears
                    // in the values array.
                    preference.setSummary(summarystr);

                    // Saves the code in the spelling the list supplied. Readers compare it
                    // case-insensitively, both at setup and against "JP" in ShowNationalHolidays.
                    VoiceWeatherPref.edit().putString("Pref_Holidaylocale", newholidaylocale).commit();

                    //-----設定変更をブロードキャスト

                    SendSettingChangeEvent(context, "Pref_Holidaylocale");

                    return true;
                }
            });

        }


        //-----preferenceを動的に作成(祝日一覧：選択後に今年と来年の祝日を表示)

        PreferenceScreen showholidays = (PreferenceScreen)findPreference("pref_Option_ShowHolidays");
        if(showholidays != null){

            showholidays.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Each click rebuilds the list from the current preferences, so a holiday
                    // region chosen just above takes effect the next time the dialog opens.
                    ShowNationalHolidays(context);

                    // Returning true marks the click as handled.
                    return true;
                }

            });
        }



    }  // CreatePreferenceProc() end.


    private void ShowNationalHolidays(Context context){

        Date date;
        Calendar calendar = null;

        int year;

        String product_locale = VoiceWeatherLib.getDefaultLocaleCode();
        String holiday_locale;


        // The store is read through mContext while the rest uses the context parameter. When
        // called from the click listener, both refer to the activity captured in onCreate.
        SharedPreferences VoiceWeatherPref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

        holiday_locale = VoiceWeatherPref.getString("Pref_Holidaylocale", product_locale);


        String title, okbutton_txt;

        List<Calendar> thisyearcalendarList = new ArrayList<>();
        List<String> thisyearHolidayNameList = new ArrayList<>();

        List<Calendar> nextyearcalendarList = new ArrayList<>();
        List<String> nextyearHolidayNameList = new ArrayList<>();

        date = new Date();
        calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The year comes from the current time in the default time zone; next year's list uses
        // year + 1.
        year = calendar.get(Calendar.YEAR);

        title = context.getString(R.string.txt_option_dialogtitle_showholidays);
        okbutton_txt = context.getString(R.string.txt_OK);


        thisyearcalendarList.clear();
        thisyearHolidayNameList.clear();
        nextyearcalendarList.clear();
        nextyearHolidayNameList.clear();

        // 祝日の地域: 0 = 日本、1 = それ以外
        try {
            // equalsIgnoreCase accepts "jp" as well as "JP". Every other stored code takes the
            // else branch.
            if (holiday_locale.equalsIgnoreCase("JP")) {
                // 今年
                thisyearcalendarList = Holidays.HolidayList(context, 0, year, thisyearHolidayNameList);
                // 来年
                nextyearcalendarList = Holidays.HolidayList(context, 0, year + 1, nextyearHolidayNameList);
            }else {
                // 今年
                thisyearcalendarList = Holidays.HolidayList(context, 1, year, thisyearHolidayNameList);
                // 来年
                nextyearcalendarList = Holidays.HolidayList(context, 1, year + 1, nextyearHolidayNameList);
            }
        }catch(Exception e){

            // Any exception from either attempt above ends here, and both years are fetched again
            // with region code 1.
            thisyearcalendarList = Holidays.HolidayList(context, 1, year, thisyearHolidayNameList);
            nextyearcalendarList = Holidays.HolidayList(context, 1, year + 1, nextyearHolidayNameList);
        }

        StringBuilder HolidayListStrBld = new StringBuilder();

        StringBuilder thisyearHolidayListStrBld = new StringBuilder();
        StringBuilder nextyearHolidayListStrBld = new StringBuilder();

        // Dates and names come from two lists filled by the same call and are read by the same
        // index. A name list shorter than the date list would throw IndexOutOfBoundsException at
        // get(index).
        for(int index = 0; index < thisyearcalendarList.size(); index++) {

            Calendar cal;
            String holidayname;

            cal = thisyearcalendarList.get(index);

            // Calendar.MONTH is zero-based, hence the +1, so MONTH 0 prints as 01. Locale.US keeps
            // the digits ASCII whatever the device language. Each line reads YYYY/MM/DD, a space,
            // then the holiday name.
            thisyearHolidayListStrBld.append(String.format(Locale.US, "%04d/%02d/%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
            thisyearHolidayListStrBld.append(" ");
            holidayname = thisyearHolidayNameList.get(index);
            thisyearHolidayListStrBld.append(holidayname);
            thisyearHolidayListStrBld.append("\n");

        }  // for(int index = 0; index < thisyearcalendarList.size(); index++)

        for(int index = 0; index < nextyearcalendarList.size(); index++){

            Calendar cal;
            String holidayname;

            cal = nextyearcalendarList.get(index);

            nextyearHolidayListStrBld.append(String.format(Locale.US, "%04d/%02d/%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
            nextyearHolidayListStrBld.append(" ");
            holidayname = nextyearHolidayNameList.get(index);
            nextyearHolidayListStrBld.append(holidayname);
            nextyearHolidayListStrBld.append("\n");

        }  // for(int index = 0; index < nextyearcalendarList.size(); index++)

        // 今年の祝日
        HolidayListStrBld.append(thisyearHolidayListStrBld.toString());

        // 来年の祝日
        HolidayListStrBld.append("--------------------------------------------------\n");
        // The separator lines split this year, next year and the additional holidays into three
        // sections of one text.
        HolidayListStrBld.append(nextyearHolidayListStrBld.toString());

        // 追加休日リストも表示
        HolidayListStrBld.append("--------------------------------------------------\n");
        HolidayListStrBld.append(getAdditionalHolidays(context));


        // A plain TextView placed inside a ScrollView, because the combined list can be taller
        // than the dialog.
        TextView holidayListTxtView = new TextView(context);
        // Size 15 in dip units scales with screen density but not with the user's font-size
        // setting, as sp would.
        holidayListTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        holidayListTxtView.setText(HolidayListStrBld.toString());

        ScrollView scrlView = new ScrollView(context);
        scrlView.addView(holidayListTxtView);
        // These padding values are raw pixels, not dp.
        scrlView.setPadding(10, 5, 10, 5);
        scrlView.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);


        // ---------------------
        // AlertDialogの表示

        AlertDialog.Builder holidaysetting_dialog = new AlertDialog.Builder(context);

        holidaysetting_dialog.setTitle(title);
        holidaysetting_dialog.setView(scrlView);
        // The listener is empty because AlertDialog dismisses itself when its positive button is
        // pressed, so OK only closes the dialog.
        holidaysetting_dialog.setPositiveButton(okbutton_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Back and touches outside the dialog close it as well.
        holidaysetting_dialog.setCancelable(true);
        holidaysetting_dialog.create().show();


    }  // ShowNationalHolidays() end.


    /**
     * Builds a header line, then one line per valid stored slot, then a fallback message if there
     * are none. As a side effect, it clears the set flag of any slot whose date fails validation.
     */
    private static String getAdditionalHolidays(Context context){

        String add_holidaysStr = "";

        // 名称
        add_holidaysStr += context.getString(R.string.msg_Title_AdditionalHolidays) + "\n";

        SharedPreferences VoiceWeatherPref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

        int setcount = 0;

        // Covers slots 0 through 9. Each slot uses four keys sharing the index suffix; slot 3, for
        // example, reads "Pref_additionalholidays_set_3", then the year_3, month_3 and day_3 keys.
        for(int i = 0; i < 10; i++){

            boolean set = VoiceWeatherPref.getBoolean("Pref_additionalholidays_set_" + Integer.toString(i), false);
            // Unset slots are skipped and not counted.
            if(!set) continue;

            int year, month, day;
            // The -1 defaults mean a slot marked as set but missing a part reaches checkDate with
            // -1 in place of that part.
            year = VoiceWeatherPref.getInt("Pref_additionalholidays_year_" + Integer.toString(i), -1);
            month = VoiceWeatherPref.getInt("Pref_additionalholidays_month_" + Integer.toString(i), -1);
            day = VoiceWeatherPref.getInt("Pref_additionalholidays_day_" + Integer.toString(i), -1);

            // 無効な日付は設定を解除する
            if(!VoiceWeatherLib.checkDate(year, month, day)){
                String pref_id = "Pref_additionalholidays_set_" + Integer.toString(i);
                // The clear is committed at once, so showing the list also clears slots that fail
                // VoiceWeatherLib.checkDate, and later calls skip them at the set check.
                VoiceWeatherPref.edit().putBoolean(pref_id, false).commit();
                continue;
            }

            add_holidaysStr += (VoiceWeatherLib.getDateFormatForAdditionalHolidays(context, year, month, day) + "\n");

            // Counts only slots that passed validation.
            setcount++;

        }

        // For example, if slots 2 and 5 are set and valid, the text is the header plus two date
        // lines. If all ten are unset or rejected, setcount stays 0 and the not-yet-set message
        // follows the header.
        if(setcount < 1) add_holidaysStr += context.getString(R.string.msg_NotYetSet_AdditionalHolidays) + "\n";

        return add_holidaysStr;

    }  // getAdditionalHolidays() end.


    //-----設定変更をブロードキャスト

    private void SendSettingChangeEvent(Context context, String StrSettingName){

        // setPackage limits delivery to receivers in this app. The extra carries the exact
        // SharedPreferences key just written, so a receiver can re-read that one setting.
        Intent intent = new Intent();

        intent.setPackage(context.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SETTING_CHANGED");
        intent.putExtra("PARAM_SETTING_NAME", StrSettingName);

        context.sendBroadcast(intent);

    }

    //------- WaitSpinner消去のイベント送信
    private void SendFinishWaitSpinnerIntent() {

        // Uses mContext rather than a parameter. It is called only from onCreateView, after
        // onCreate has set that field.
        Intent finishwaitspinner_intent = new Intent();
        finishwaitspinner_intent.setPackage(mContext.getPackageName());
        finishwaitspinner_intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");

        mContext.sendBroadcast(finishwaitspinner_intent);

    }

}
