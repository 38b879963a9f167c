/*
 * Shows and edits the settings of one alarm schedule, chosen by the schedule number in the host
 * activity's intent, on a preference screen. Every per-schedule value is loaded from the
 * "VoiceWeather_Pref" store into fields, and those fields fill the screen. Change listeners keep
 * the field, the summary text and the stored value in step. The stored value goes under a key
 * ending in the schedule number, and each change is then announced by a settings-changed broadcast
 * limited to this app's package. Four forecast list preferences are built in code and then added
 * to or removed from the schedule category according to the schedule type, and a registered
 * receiver reloads and redraws everything when a cleared event names this schedule.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * The fields below hold a working copy of one schedule's stored settings;
 * LoadGlobalPreferenceValue overwrites all of them (mScheduleNo aside), and every listener writes
 * both the field and the store, so the two must be kept in step when adding a setting.
 */
@SuppressWarnings("deprecation")
public class PrefFragment_ScheduleSettings extends PreferenceFragmentCompat {
    /**
     * The host activity, set in onCreate; all store access, toasts, dialogs and broadcasts go
     * through it, so none of them may run before onCreate.
     */
    private Context mContext = null;
    /**
     * Suffix of every per-schedule key, so schedule 2 reads and writes "Pref_Schedule_hour_2",
     * "Pref_Schedule_mon_2" and so on; it is also matched against incoming clear events.
     */
    private int mScheduleNo = 0;
    /**
     * Alarm time shown as "HH:MM"; a missing stored key loads as 0, and the time picker is the
     * only place that changes it here.
     */
    private int mHour = 0;
    private int mMinute = 0;
    /**
     * The weekday flags start true, but loading replaces them, and a missing stored key yields
     * false, so a new schedule starts with no day checked.
     */
    private boolean mMon = true;
    private boolean mTue = true;
    private boolean mWed = true;
    private boolean mThu = true;
    private boolean mFri = true;
    private boolean mSat = true;
    private boolean mSun = true;
    /**
     * Rule kept on load and on edit: mHoliday and mExHoliday are never both true, and mExHoliday
     * stays true only while at least one of the seven weekday flags is true.
     */
    private boolean mHoliday = false;
    private boolean mExHoliday = false;
    /**
     * Schedule type, -1 when nothing is stored; it decides which forecast preferences are shown: 2
     * keeps the 3h pair, 3 keeps the daily pair, and 1 or any other value shows neither.
     */
    private int mScheduleType = -1;
    /**
     * Loaded with 99 as the default when no value is stored; if no entry in the value array equals
     * it, the list has no selection and its summary stays empty.
     */
    private int mWeatherForecast3hTime = 99;
    private int mWeatherForecast3hRepeat = 0;
    /**
     * Loading uses 1 as the default for this key, not the 0 given here.
     */
    private int mDailyForecastDate = 0;
    private int mDailyForecastRepeat = 0;
    /**
     * 12 selects the 12-hour labels for the 3h forecast time list; any other number selects the
     * 24-hour labels, while the stored values stay the same.
     */
    private int mTimeFormat = 12;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // XMLリソースから設定項目を読み込む
        addPreferencesFromResource(R.xml.pref_schedulesettings);

        // Assigned before the receiver is registered below, because the registration uses it.
        mContext = this.getActivity();

        //外部からの情報を取得
        try {
            // Any failure while reading the intent is caught and leaves mScheduleNo at 0, so the
            // screen then edits schedule 0.
            Intent intent = getActivity().getIntent();
            mScheduleNo = intent.getIntExtra("PARAM_SCHEDULE_NO", 0);
        }catch(Exception e) {
            e.printStackTrace();
        }

        //各種イベントレシーバを登録する
        IntentFilter intentFilter = new IntentFilter();
        // Only the cleared event is listened for; the changed events this fragment sends are not
        // handled here.
        intentFilter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SCHEDULESETTING_CLEARED");
        // The receiver stays registered for the fragment's whole life and is removed in onDestroy.
        VoiceWeatherLib.MyRegisterReceiver(mContext, this.SettingsEventReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // CreatePreferenceProc reloads the store before filling the screen, so each newly built
        // view shows what is currently stored.
        CreatePreferenceProc(mContext);

        // Sent only after the preferences have been filled, so anything listening for this action
        // hears it once the screen is ready.
        SendFinishWaitSpinnerIntent();

        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onDestroy(){
        // Unregisters the receiver from onCreate before the base class tears the fragment down.
        mContext.unregisterReceiver(SettingsEventReceiver);

        super.onDestroy();
    }

    /**
     * Listens for the schedule-cleared action and refreshes the screen only when the event carries
     * this fragment's schedule number.
     */
    private BroadcastReceiver SettingsEventReceiver= new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SCHEDULESETTING_CLEARED".equals(action)) {
                //スケジュール設定クリアのユーザ操作を受信
                int myNo = intent.getIntExtra("PARAM_SCHEDULE_NO",-1);
                // A missing number reads as -1, so such an event is ignored unless this screen's
                // number is itself -1.
                if(myNo == mScheduleNo) {
                    ClearTimerSettings();
                }
            }
        }
    };

    /**
     * Rereads every value from the store, so the screen ends up showing whatever the sender of the
     * clear event left there. It then redraws the type, time and day summaries, resets the checked
     * days and shows or hides the forecast lists for the reloaded type.
     */
    void ClearTimerSettings() {
        LoadGlobalPreferenceValue(mContext);

        //見た目を変更
        ShowTypeSummary(mScheduleType);
        ShowTimeSummary(mHour,mMinute);
        ShowDayOfTheWeekSummary(mMon,mTue,mWed,mThu,mFri,mSat,mSun, mHoliday,mExHoliday);
        // The multi-select preference keeps its own set of checked codes, so that set is rebuilt
        // from the reloaded flags; Monday and Holiday true give {"0","7"}.
        MultiSelectListPreference uiListPreference = (MultiSelectListPreference) findPreference("Pref_dayOfTheWeek2");
        ArrayList<String> Values = new ArrayList<String>();
        MakeDayOfTheWeekPrefValues(Values,mMon,mTue,mWed,mThu,mFri,mSat,mSun, mHoliday,mExHoliday);
        Set<String> myPrefValues = new HashSet<String>();
        myPrefValues.addAll(Values);
        if(uiListPreference!=null)uiListPreference.setValues(myPrefValues);

        // The clear event that brought us here was already sent by the settings activity;
        // sending it again would come back to this receiver without end.

        //設定タイプに応じて表示を切替
        ChangePreferenceDisplay(mContext, mScheduleType);

    }
    /**
     * Fills the whole screen: load the stored values, show the type with its change listener, show
     * the time with its click listener, and set the checked days with their listener. Then all
     * four forecast lists are built, and ChangePreferenceDisplay strips the ones the current type
     * does not use.
     */
    private void CreatePreferenceProc(Context context) {

        //全ての設定値をロードしておく
        LoadGlobalPreferenceValue(mContext);

        //リスト項目の登録
        ImageListDialogPreference uiListPreference = (ImageListDialogPreference) findPreference("Pref_TimerType");

        //見た目を合わせる
        ShowTypeSummary(mScheduleType);
        // The type listener is attached only when the type preference exists in the loaded XML.
        if (null != uiListPreference) {
            //変更を反映させるためのリスナ
            uiListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    //見た目を変更
                    int Value = Integer.parseInt((String) newValue);

                    // Values are written to the app's private "VoiceWeather_Pref" file, not to the
                    // preference screen's default store.
                    SharedPreferences myPref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // The type list's value strings must parse as integers; a non-numeric value
                    // throws before anything is stored.
                    mScheduleType = Value;
                    ShowTypeSummary(mScheduleType);

                    //保存
                    String Key = "Pref_Schedule_type_" + Integer.toString(mScheduleNo);
                    // commit() writes synchronously, so the new type is already stored when the
                    // changed event is broadcast and any receiver reading the store sees it.
                    myPref.edit().putInt(Key, mScheduleType).commit();

                    //他設定メニュー画面へ変更を通知
                    SendSettingChangeEvent("Pref_Schedule_type_",mScheduleNo);

                    //設定タイプに応じて表示を切替
                    ChangePreferenceDisplay(mContext, mScheduleType);

                    // Returning true lets the list preference accept and keep the chosen value.
                    return true;
                }
            });
        }

        //時刻の参照と設定
        Preference uiPreference = findPreference("Pref_Time");
        // Zero-padded 24-hour text, so hour 7 and minute 5 give "07:05"; Locale.US keeps the
        // digits ASCII whatever the device locale.
        String TimeString = String.format(Locale.US, "%02d:%02d", mHour, mMinute);

        //表示更新
        if(null != uiPreference) {
            uiPreference.setSummary(TimeString);
            // The click listener, and with it the dialog style, depends on the running SDK level.
            RegisterTimePrefClickListener(uiPreference);
        }



        //曜日繰り返しの参照
        MultiSelectListPreference uiListPreference3 = (MultiSelectListPreference) findPreference("Pref_dayOfTheWeek2");
        // The summary text comes from VoiceWeatherLib for the current nine flags.
        ShowDayOfTheWeekSummary(mMon,mTue,mWed,mThu,mFri,mSat,mSun,mHoliday,mExHoliday);

        //値の設定
        ArrayList<String> Values = new ArrayList<String>();
        MakeDayOfTheWeekPrefValues(Values,mMon,mTue,mWed,mThu,mFri,mSat,mSun, mHoliday,mExHoliday);
        Set<String> myPrefValues = new HashSet<String>();
        myPrefValues.addAll(Values);
        // Checks the dialog items that match the stored flags before the user opens it.
        if(uiListPreference3!=null)uiListPreference3.setValues(myPrefValues);


        //表示を変更されたらSharedPreferenceにも反映する
        uiListPreference3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // newValue is the full set of codes checked in the dialog, not just the item that
                // changed.
                HashSet<String> mySet = (HashSet<String>)newValue;
                Iterator<String> it = mySet.iterator();
                String myStr;
                // Collects only the recognised codes; it becomes the preference's values if
                // Holiday Exclusion has to be removed.
                Set<String> myPrefValues = new HashSet<String>();

                //全ての曜日設定をfalseに初期化する
                mMon = mTue = mWed = mThu = mFri = mSat = mSun = mHoliday = mExHoliday = false;

                //繰り返し曜日
                while(it.hasNext()){
                    //各曜日を設定に反映
                    myStr = it.next();

                    // Null entries are skipped rather than parsed.
                    if(null==myStr) continue;

                    // Codes 0 to 6 are Monday to Sunday, 7 is Holiday and 8 is Holiday Exclusion;
                    // any other number is ignored, and a non-numeric entry throws
                    // NumberFormatException.
                    switch (Integer.parseInt(myStr)) {
                        case 0:
                            mMon = true;
                            myPrefValues.add(Integer.toString(0));
                            break;
                        case 1:
                            mTue = true;
                            myPrefValues.add(Integer.toString(1));
                            break;
                        case 2:
                            mWed = true;
                            myPrefValues.add(Integer.toString(2));
                            break;
                        case 3:
                            mThu = true;
                            myPrefValues.add(Integer.toString(3));
                            break;
                        case 4:
                            mFri = true;
                            myPrefValues.add(Integer.toString(4));
                            break;
                        case 5:
                            mSat = true;
                            myPrefValues.add(Integer.toString(5));
                            break;
                        case 6:
                            mSun = true;
                            myPrefValues.add(Integer.toString(6));
                            break;
                        case 7:
                            mHoliday = true;
                            myPrefValues.add(Integer.toString(7));
                            break;
                        case 8:
                            mExHoliday = true;
                            myPrefValues.add(Integer.toString(8));
                            break;
                    }

                }

                //二重設定の場合は、祝日を優先する
                if (mHoliday == true && mExHoliday == true) {
                    // For example {"7","8"} leaves Holiday set, clears Holiday Exclusion and shows
                    // a warning toast.
                    mExHoliday = false;
                    Toast.makeText(mContext, R.string.msg_Alarm_Set_HolidaysWrong, Toast.LENGTH_LONG).show();
                    
                    // mySet is stripped of "8" as well because, once the listener returns true,
                    // the preference stores newValue (which is mySet) itself.
                    DeleteExHolidayFromDayOfTheWeekMultiSelectListPreference(
                            (MultiSelectListPreference)preference,
                            mySet,myPrefValues);
                }
                //祝日を除外する場合には他の曜日設定が必要
                else if(mExHoliday == true) {
                    // For example {"8"} alone has no weekday, so Holiday Exclusion is cleared, a
                    // toast is shown and all nine stored flags end up false; {"0","8"} passes
                    // unchanged.
                    if(mMon==false && mTue == false && mWed == false && mThu==false && mFri == false && mSat == false && mSun == false){
                        mExHoliday = false;
                        Toast.makeText(mContext, R.string.msg_Alarm_Set_OnlyExholidays, Toast.LENGTH_LONG).show();

                        DeleteExHolidayFromDayOfTheWeekMultiSelectListPreference(
                                (MultiSelectListPreference)preference,
                                mySet,myPrefValues);
                    }
                }

                //SharedPrefに保存
                SharedPreferences myPref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                // All nine flags are rewritten, so an unchecked day is stored as false rather than
                // left at its old value.
                String Index = Integer.toString(mScheduleNo);

                //全ての曜日設定を永続化する
                String key = "";
                // Each key is the day prefix plus the schedule number, such as
                // "Pref_Schedule_mon_0" for schedule 0.
                key = "Pref_Schedule_mon_" + Index;
                myPref.edit().putBoolean(key, mMon).commit();
                key = "Pref_Schedule_tue_" + Index;
                myPref.edit().putBoolean(key, mTue).commit();
                key = "Pref_Schedule_wed_" + Index;
                myPref.edit().putBoolean(key, mWed).commit();
                key = "Pref_Schedule_thu_" + Index;
                myPref.edit().putBoolean(key, mThu).commit();
                key = "Pref_Schedule_fri_" + Index;
                myPref.edit().putBoolean(key, mFri).commit();
                key = "Pref_Schedule_sat_" + Index;
                myPref.edit().putBoolean(key, mSat).commit();
                key = "Pref_Schedule_sun_" + Index;
                myPref.edit().putBoolean(key, mSun).commit();
                key = "Pref_Schedule_holiday_" + Index;
                myPref.edit().putBoolean(key, mHoliday).commit();
                key = "Pref_Schedule_exholiday_" + Index;
                myPref.edit().putBoolean(key, mExHoliday).commit();

                //選択した項目に応じたタイトル設定
                preference.setSummary(
                        VoiceWeatherLib.getRepeatDayOfTheWeekString(mContext,mMon,mTue,mWed,mThu,mFri,mSat,mSun, mHoliday,mExHoliday)
                );

                //他設定メニュー画面へ変更を通知
                SendSettingChangeEvent("Pref_Schedule_mon_", mScheduleNo);

                // Returning true stores the (possibly trimmed) set in the preference so the dialog
                // reopens with the same checks.
                return true;
            }

        });

        //天気予報(3h)取得の設定
        CreateWeatherForecast3hTimePref(mContext);
        // Both 3h forecast lists are created unconditionally here; ChangePreferenceDisplay at the
        // end removes them again unless the type is 2.
        CreateWeatherForecast3hRepeatPref(mContext);

        //天気予報(毎日)取得の設定
        CreateDailyForecastDatePref(mContext);
        // Same for the daily pair, which survives only when the type is 3.
        CreateDailyForecastRepeatPref(mContext);

        //設定タイプに応じて表示を切替
        ChangePreferenceDisplay(mContext, mScheduleType);
    }

    /*
     * 除外祝日の選択を曜日リストの設定値から取り除く
     */
    private void DeleteExHolidayFromDayOfTheWeekMultiSelectListPreference
            (MultiSelectListPreference preference, HashSet<String> mySet, Set<String> myPrefValues) {

        // "8" is the Holiday Exclusion code in the day lists.
        String keyToDelete = Integer.toString(8);

        // Nothing is changed when the preference is missing or the code was not selected.
        if(    preference != null
                && myPrefValues.contains(keyToDelete)){
            myPrefValues.remove(keyToDelete);
            mySet.remove(keyToDelete);
            // Updates the preference at once so the dialog no longer shows Holiday Exclusion as
            // checked.
            preference.setValues(myPrefValues);
        }

    }

    //スケジュール設定のタイプを元に表示を切替える
    private void ChangePreferenceDisplay(Context context, int type){

        //カテゴリ
        PreferenceCategory uiCategory = (PreferenceCategory) findPreference("Pref_Category_Set_Schedule");

        // Each case ends with exactly the forecast lists its type needs inside the schedule
        // category.
        switch(type){
            // Type 1 uses no forecast setting, so all four lists are removed.
            case 1:
                DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_WeatherForecast3h_Time");
                DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_WeatherForecast3h_Repeat");
                DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_DailyForecast_Date");
                DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_DailyForecast_Repeat");
                break;

            // Type 2 keeps only the 3h pair; after switching from type 3 or 1 they are gone, so
            // they are rebuilt here.
            case 2:
                DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_DailyForecast_Date");
                DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_DailyForecast_Repeat");
                //項目がなければ、追加する
                if (uiCategory != null) {
                    // The presence checks keep a second preference with the same key from being
                    // added.
                    if (uiCategory.findPreference("Pref_WeatherForecast3h_Time") == null) {
                        CreateWeatherForecast3hTimePref(mContext);
                    }
                    if (uiCategory.findPreference("Pref_WeatherForecast3h_Repeat") == null) {
                        CreateWeatherForecast3hRepeatPref(mContext);
                    }
                }
                break;

            // Type 3 mirrors type 2 with the daily pair.
            case 3:
                DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_WeatherForecast3h_Time");
                DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_WeatherForecast3h_Repeat");
                //項目がなければ、追加する
                if (uiCategory != null) {
                    if (uiCategory.findPreference("Pref_DailyForecast_Date") == null) {
                        CreateDailyForecastDatePref(mContext);
                    }
                    if (uiCategory.findPreference("Pref_DailyForecast_Repeat") == null) {
                        CreateDailyForecastRepeatPref(mContext);
                    }
                }
                break;

            // Any other type, including -1 for an unset schedule, shows no forecast lists.
            default:
                DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_WeatherForecast3h_Time");
                DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_WeatherForecast3h_Repeat");
                DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_DailyForecast_Date");
                DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_DailyForecast_Repeat");
                break;
        }

    }

    /**
     * Returns true only when the preference was found in the category and removed; a missing
     * category or preference gives false, so repeated calls do nothing.
     */
    private boolean DeletePrefFromCategory(Context context, String cateKey, String preKey){
        boolean ret = false;

        PreferenceCategory cate = (PreferenceCategory) findPreference(cateKey);
        if(cate!=null) {
            Preference pre = (Preference) cate.findPreference(preKey);
            if(pre!=null){
                // The result of removePreference is passed straight back.
                ret = cate.removePreference(pre);
            }
        }

        return ret;
    }

    /*
     * 天気予報(3h)
     */
    private void CreateWeatherForecast3hTimePref(Context context) {
        //時刻の参照
        CreateDynamicWeatherForecast3hTimeListPreference(context);

        // Looked up after creation; if the category is missing nothing was added and the method
        // returns without a listener.
        ListPreference uiListPreference = (ListPreference) findPreference("Pref_WeatherForecast3h_Time");
        if (null == uiListPreference) return;

        // The summary uses the loaded value even when no list value matches it.
        ShowWeatherForecast3hTimeSummary(mWeatherForecast3hTime);

        //値の設定
        String[] entries = null;
        if (mTimeFormat == 12) {
            entries = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Time12_Entries);
        } else {
            entries = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Time24_Entries);
        }
        // The stored number is compared with each value string parsed as an integer, and the first
        // match becomes the list's selection.
        String[] values = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Time_Values);
        for (int i = 0; i < values.length; i++) {
            if (Integer.parseInt(values[i]) == mWeatherForecast3hTime) {
                uiListPreference.setDefaultValue(values[i]);
                uiListPreference.setValue(values[i]);
                // Persistence is switched on only when a match exists, so an unmatched stored
                // number leaves the list without a value.
                uiListPreference.setPersistent(true);
                break;
            }
        }

        //変更を反映させるためのリスナ
        uiListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                //Summary等の更新
                String Value = (String) newValue;

                // The field is updated first because both the summary and the stored int are taken
                // from it.
                mWeatherForecast3hTime = Integer.parseInt(Value);

                ShowWeatherForecast3hTimeSummary(mWeatherForecast3hTime);

                //SharedPrefに保存
                SharedPreferences myPref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                String key = "Pref_Schedule_weatherfc3h_time_" + Integer.toString(mScheduleNo);
                // Stored as an int under "Pref_Schedule_weatherfc3h_time_" plus the schedule
                // number, matching what LoadGlobalPreferenceValue reads.
                myPref.edit().putInt(key, mWeatherForecast3hTime).commit();

                //他設定メニュー画面へ変更を通知
                SendSettingChangeEvent("Pref_Schedule_weatherfc3h_time_", mScheduleNo);

                // Accepts the new choice so the list shows it as selected.
                return true;
            }
        });


    }

    /**
     * Builds a new list preference on each call; callers have to make sure no preference with this
     * key is in the category already.
     */
    private void CreateDynamicWeatherForecast3hTimeListPreference(Context context) {

        // ListPreferenceを生成
        ListPreference listPreference = new ListPreference(context);

        // 設定名と表示名と
        listPreference.setKey("Pref_WeatherForecast3h_Time");
        listPreference.setTitle(getString(R.string.txt_List_WeatherForecast3h_Time));
        listPreference.setDialogTitle(getString(R.string.txt_List_WeatherForecast3h_Time));

        //設定値
        String[] entries = null;
        // Only the labels change with the time format; the value strings are shared, so the stored
        // number means the same in both formats.
        if (mTimeFormat == 12) {
            entries = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Time12_Entries);
        } else {
            entries = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Time24_Entries);
        }
        String[] values = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Time_Values);
        // Entries and values are read as parallel arrays: the label at position i belongs to the
        // value at position i.
        listPreference.setEntries(entries);
        listPreference.setEntryValues(values);

        //カテゴリに追加
        PreferenceCategory uiCategory = (PreferenceCategory) findPreference("Pref_Category_Set_Schedule");
        // Without the schedule category the new preference is dropped and never shown.
        if (uiCategory != null) {
            uiCategory.addPreference(listPreference);
        }

    }

    /**
     * Maps a stored number to its label; if values[2] parses to idx, the summary becomes
     * entries[2], and with no match it is set to an empty string.
     */
    private void ShowWeatherForecast3hTimeSummary(int idx) {
        Preference uiPreference = findPreference("Pref_WeatherForecast3h_Time");
        if (null == uiPreference) return;

        //表示を変更
        String summary = "";
        String[] entries = null;
        // The same format test as the list itself, so the summary and the dialog show the same
        // label style.
        if (mTimeFormat == 12) {
            entries = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Time12_Entries);
        } else {
            entries = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Time24_Entries);
        }
        String[] values = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Time_Values);
        for (int i = 0; i < values.length; i++) {
            // Relies on the entries array being at least as long as the values array.
            if (Integer.parseInt(values[i]) == idx) {
                summary = entries[i];
                break;
            }
        }
        // Always called, so a value that matches nothing blanks out any earlier summary.
        uiPreference.setSummary(summary);
    }

    /**
     * Builds the 3h repeat list, shows its summary, selects the stored number and installs a
     * listener that stores changes.
     */
    private void CreateWeatherForecast3hRepeatPref(Context context) {

        //繰り返しの設定
        CreateDynamicWeatherForecast3hRepeatListPreference(context);

        // Absent when the schedule category is missing, in which case nothing else is set up.
        ListPreference uiListPreference = (ListPreference) findPreference("Pref_WeatherForecast3h_Repeat");
        if (null == uiListPreference) return;

        //表示更新
        ShowWeatherForecast3hRepeatSummary(mWeatherForecast3hRepeat);

        //値の設定
        String[] entries = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Repeat_Entries);
        String[] values = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Repeat_Values);
        for (int i = 0; i < values.length; i++) {
            // The first value string that parses to the stored repeat number becomes the
            // selection.
            if (Integer.parseInt(values[i]) == mWeatherForecast3hRepeat) {
                uiListPreference.setDefaultValue(values[i]);
                uiListPreference.setValue(values[i]);
                uiListPreference.setPersistent(true);
                break;
            }
        }

        //変更を反映させるためのリスナ
        uiListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                //Summary等の更新
                String Value = (String) newValue;

                // The value strings of this list must parse as integers.
                mWeatherForecast3hRepeat = Integer.parseInt(Value);

                ShowWeatherForecast3hRepeatSummary(mWeatherForecast3hRepeat);

                //SharedPrefに保存
                SharedPreferences myPref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                String key = "Pref_Schedule_weatherfc3h_repeat_" + Integer.toString(mScheduleNo);
                // Saved before the changed event goes out, so receivers see the new value in the
                // store.
                myPref.edit().putInt(key, mWeatherForecast3hRepeat).commit();
                SendSettingChangeEvent("Pref_Schedule_weatherfc3h_repeat_", mScheduleNo);


                return true;
            }
        });

    }

    /**
     * Creates and adds a fresh 3h repeat list; the same duplicate-key precondition applies as for
     * the time list.
     */
    private void CreateDynamicWeatherForecast3hRepeatListPreference(Context context) {

        // ListPreferenceを生成
        ListPreference listPreference = new ListPreference(context);

        // 設定名と表示名と
        listPreference.setKey("Pref_WeatherForecast3h_Repeat");
        listPreference.setTitle(getString(R.string.txt_List_WeatherForecast3h_Repeat));
        listPreference.setDialogTitle(getString(R.string.txt_List_WeatherForecast3h_Repeat));

        //設定値
        String[] entries = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Repeat_Entries);
        // Repeat labels and values come from parallel resource arrays.
        String[] values = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Repeat_Values);
        listPreference.setEntries(entries);
        listPreference.setEntryValues(values);

        //カテゴリに追加
        PreferenceCategory uiCategory = (PreferenceCategory) findPreference("Pref_Category_Set_Schedule");
        // Added only when the schedule category exists.
        if (uiCategory != null) {
            uiCategory.addPreference(listPreference);
        }


    }

    /**
     * Label for a repeat number, found by position in the parallel arrays; no match gives an empty
     * summary.
     */
    private void ShowWeatherForecast3hRepeatSummary(int idx) {
        Preference uiPreference = findPreference("Pref_WeatherForecast3h_Repeat");
        if (null == uiPreference) return;

        //表示を変更
        String summary = "";
        String[] entries = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Repeat_Entries);
        String[] values = getResources().getStringArray(R.array.pref_List_WeatherForecast3h_Repeat_Values);
        for (int i = 0; i < values.length; i++) {
            // The first matching value wins.
            if (Integer.parseInt(values[i]) == idx) {
                summary = entries[i];
                break;
            }
        }
        uiPreference.setSummary(summary);
    }

    /*
     * 天気予報(毎日)
     */
    private void CreateDailyForecastDatePref(Context context) {
        //日付の参照
        CreateDynamicDailyForecastDateListPreference(context);

        // Missing only when the schedule category is absent.
        ListPreference uiListPreference = (ListPreference) findPreference("Pref_DailyForecast_Date");
        if (null == uiListPreference) return;

        ShowDailyForecastDateSummary(mDailyForecastDate);

        //値の設定
        String[] entries = getResources().getStringArray(R.array.pref_List_DailyForecast_Date_Entries);
        String[] values = getResources().getStringArray(R.array.pref_List_DailyForecast_Date_Values);
        for (int i = 0; i < values.length; i++) {
            // Selects the list item whose value parses to the loaded date, which defaults to 1
            // when nothing is stored.
            if (Integer.parseInt(values[i]) == mDailyForecastDate) {
                uiListPreference.setDefaultValue(values[i]);
                uiListPreference.setValue(values[i]);
                uiListPreference.setPersistent(true);
                break;
            }
        }

        //変更を反映させるためのリスナ
        uiListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                //Summary等の更新
                String Value = (String) newValue;

                // Non-numeric value strings would throw here before anything is saved.
                mDailyForecastDate = Integer.parseInt(Value);

                ShowDailyForecastDateSummary(mDailyForecastDate);

                //SharedPrefに保存
                SharedPreferences myPref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                String key = "Pref_Schedule_dailyforecast_date_" + Integer.toString(mScheduleNo);
                // Stored under "Pref_Schedule_dailyforecast_date_" plus the schedule number.
                myPref.edit().putInt(key, mDailyForecastDate).commit();

                //他設定メニュー画面へ変更を通知
                SendSettingChangeEvent("Pref_Schedule_dailyforecast_date_", mScheduleNo);

                return true;
            }
        });


    }

    /**
     * Creates and adds a fresh daily date list; the caller must ensure the key is not already
     * present.
     */
    private void CreateDynamicDailyForecastDateListPreference(Context context) {

        // ListPreferenceを生成
        ListPreference listPreference = new ListPreference(context);

        // 設定名と表示名と
        listPreference.setKey("Pref_DailyForecast_Date");
        listPreference.setTitle(getString(R.string.txt_List_DailyForecast_Date));
        listPreference.setDialogTitle(getString(R.string.txt_List_DailyForecast_Date));

        //設定値
        String[] entries = getResources().getStringArray(R.array.pref_List_DailyForecast_Date_Entries);
        String[] values = getResources().getStringArray(R.array.pref_List_DailyForecast_Date_Values);
        listPreference.setEntries(entries);
        listPreference.setEntryValues(values);

        //カテゴリに追加
        PreferenceCategory uiCategory = (PreferenceCategory) findPreference("Pref_Category_Set_Schedule");
        // Without the category the list is never attached and later lookups return null.
        if (uiCategory != null) {
            uiCategory.addPreference(listPreference);
        }

    }

    /**
     * Label for a date number by position in the parallel arrays; no match gives an empty summary.
     */
    private void ShowDailyForecastDateSummary(int idx) {
        Preference uiPreference = findPreference("Pref_DailyForecast_Date");
        if (null == uiPreference) return;

        //表示を変更
        String summary = "";
        String[] entries = getResources().getStringArray(R.array.pref_List_DailyForecast_Date_Entries);
        String[] values = getResources().getStringArray(R.array.pref_List_DailyForecast_Date_Values);
        for (int i = 0; i < values.length; i++) {
            // Requires the entries array to be at least as long as the values array.
            if (Integer.parseInt(values[i]) == idx) {
                summary = entries[i];
                break;
            }
        }
        uiPreference.setSummary(summary);
    }

    /**
     * Builds the daily repeat list, shows its summary, selects the stored number and installs a
     * listener that stores changes.
     */
    private void CreateDailyForecastRepeatPref(Context context) {

        //繰り返しの設定
        CreateDynamicDailyForecastRepeatListPreference(context);

        // Absent when the category is missing, so setup stops here.
        ListPreference uiListPreference = (ListPreference) findPreference("Pref_DailyForecast_Repeat");
        if (null == uiListPreference) return;

        //表示更新
        ShowDailyForecastRepeatSummary(mDailyForecastRepeat);

        //値の設定
        String[] entries = getResources().getStringArray(R.array.pref_List_DailyForecast_Repeat_Entries);
        String[] values = getResources().getStringArray(R.array.pref_List_DailyForecast_Repeat_Values);
        for (int i = 0; i < values.length; i++) {
            if (Integer.parseInt(values[i]) == mDailyForecastRepeat) {
                uiListPreference.setDefaultValue(values[i]);
                uiListPreference.setValue(values[i]);
                uiListPreference.setPersistent(true);
                break;
            }
        }

        //変更を反映させるためのリスナ
        uiListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                //Summary等の更新
                String Value = (String) newValue;

                // The field is updated before the summary and the stored value are taken from it.
                mDailyForecastRepeat = Integer.parseInt(Value);

                ShowDailyForecastRepeatSummary(mDailyForecastRepeat);

                //SharedPrefに保存
                SharedPreferences myPref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                String key = "Pref_Schedule_dailyforecast_repeat_" + Integer.toString(mScheduleNo);
                // Stored as an int under "Pref_Schedule_dailyforecast_repeat_" plus the schedule
                // number, then announced.
                myPref.edit().putInt(key, mDailyForecastRepeat).commit();
                SendSettingChangeEvent("Pref_Schedule_dailyforecast_repeat_", mScheduleNo);


                return true;
            }
        });

    }

    /**
     * Creates and adds a fresh daily repeat list; the caller must ensure the key is not already
     * present.
     */
    private void CreateDynamicDailyForecastRepeatListPreference(Context context) {

        // ListPreferenceを生成
        ListPreference listPreference = new ListPreference(context);

        // 設定名と表示名と
        listPreference.setKey("Pref_DailyForecast_Repeat");
        listPreference.setTitle(getString(R.string.txt_List_DailyForecast_Repeat));
        listPreference.setDialogTitle(getString(R.string.txt_List_DailyForecast_Repeat));

        //設定値
        String[] entries = getResources().getStringArray(R.array.pref_List_DailyForecast_Repeat_Entries);
        String[] values = getResources().getStringArray(R.array.pref_List_DailyForecast_Repeat_Values);
        listPreference.setEntries(entries);
        listPreference.setEntryValues(values);

        //カテゴリに追加
        PreferenceCategory uiCategory = (PreferenceCategory) findPreference("Pref_Category_Set_Schedule");
        // Added only when the schedule category exists.
        if (uiCategory != null) {
            uiCategory.addPreference(listPreference);
        }


    }

    /**
     * Label for a repeat number by position in the parallel arrays; no match gives an empty
     * summary.
     */
    private void ShowDailyForecastRepeatSummary(int idx) {
        Preference uiPreference = findPreference("Pref_DailyForecast_Repeat");
        if (null == uiPreference) return;

        //表示を変更
        String summary = "";
        String[] entries = getResources().getStringArray(R.array.pref_List_DailyForecast_Repeat_Entries);
        String[] values = getResources().getStringArray(R.array.pref_List_DailyForecast_Repeat_Values);
        for (int i = 0; i < values.length; i++) {
            if (Integer.parseInt(values[i]) == idx) {
                summary = entries[i];
                break;
            }
        }
        // Always set, even when empty.
        uiPreference.setSummary(summary);
    }

    /*
     * スケジュール設定値を読み込む
     */
    private void LoadGlobalPreferenceValue(Context context){
        // Reads through mContext, so onCreate must already have run.
        SharedPreferences myPref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
        // Every per-schedule key below ends in this text, so schedule 4 reads
        // "Pref_Schedule_type_4".
        String Index =Integer.toString(mScheduleNo);
        String Key;

        Key = "Pref_Schedule_hour_" + Index;
        // Defaults for missing keys: hour and minute 0, all day flags false.
        mHour = myPref.getInt(Key, 0);
        Key = "Pref_Schedule_minute_" + Index;
        mMinute = myPref.getInt(Key, 0);
        Key = "Pref_Schedule_mon_" +Index;
        mMon = myPref.getBoolean(Key, false);
        Key = "Pref_Schedule_tue_" +Index;
        mTue = myPref.getBoolean(Key, false);
        Key = "Pref_Schedule_wed_" +Index;
        mWed = myPref.getBoolean(Key, false);
        Key = "Pref_Schedule_thu_" +Index;
        mThu = myPref.getBoolean(Key, false);
        Key = "Pref_Schedule_fri_" +Index;
        mFri = myPref.getBoolean(Key, false);
        Key = "Pref_Schedule_sat_" +Index;
        mSat = myPref.getBoolean(Key, false);
        Key = "Pref_Schedule_sun_" +Index;
        mSun = myPref.getBoolean(Key, false);
        Key = "Pref_Schedule_holiday_" +Index;
        mHoliday = myPref.getBoolean(Key, false);
        Key = "Pref_Schedule_exholiday_" +Index;
        mExHoliday = myPref.getBoolean(Key, false);
        //二重設定の場合は、祝日を優先する
        if (mHoliday == true && mExHoliday == true) {
            // When both holiday flags are stored as true, Holiday wins, matching the edit-time
            // rule.
            mExHoliday = false;
            Key = "Pref_Schedule_exholiday_" +Index;
            // The correction is written back so the store and the screen agree.
            myPref.edit().putBoolean(Key, mExHoliday).commit();
        }
        //祝日を除外する場合には他の曜日設定が必要
        else if(mExHoliday == true) {
            // Holiday Exclusion with no weekday is likewise cleared and saved as false.
            if(mMon==false && mTue == false && mWed == false && mThu==false && mFri == false && mSat == false && mSun == false){
                mExHoliday = false;
                Key = "Pref_Schedule_exholiday_" +Index;
                myPref.edit().putBoolean(Key, mExHoliday).commit();
            }
        }
        Key = "Pref_Schedule_type_" + Index;
        // -1 when no type was ever chosen, which ChangePreferenceDisplay treats as showing no
        // forecast lists.
        mScheduleType = myPref.getInt(Key, -1);
        Key = "Pref_Schedule_weatherfc3h_time_" + Index;
        // 99 is the default when nothing is stored.
        mWeatherForecast3hTime = myPref.getInt(Key, 99);
        Key = "Pref_Schedule_weatherfc3h_repeat_" + Index;
        mWeatherForecast3hRepeat = myPref.getInt(Key, 0);
        Key = "Pref_TimeFormat";
        // A global key with no schedule suffix, so the time format is shared by every schedule.
        mTimeFormat = myPref.getInt(Key, 12);
        Key = "Pref_Schedule_dailyforecast_date_" + Index;
        // Unlike the field's initial 0, a missing date loads as 1.
        mDailyForecastDate = myPref.getInt(Key, 1);
        Key = "Pref_Schedule_dailyforecast_repeat_" + Index;
        mDailyForecastRepeat = myPref.getInt(Key, 0);
    }
    /**
     * Turns the nine flags into the code strings the multi-select list uses, appended in a fixed
     * order; Tuesday, Sunday and Holiday Exclusion give ["1","6","8"].
     */
    private void MakeDayOfTheWeekPrefValues(ArrayList<String> Values, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday
                                            ,boolean holiday, boolean exceptHoliday) {
        // Cleared first, so a list passed in with old contents only ends up with the current
        // codes.
        Values.clear();

        //選択した曜日を設定に反映
        if (monday == true) {
            Values.add(Integer.toString(0));
        }
        if (tuesday == true) {
            Values.add(Integer.toString(1));
        }
        if (wednesday == true) {
            Values.add(Integer.toString(2));
        }
        if (thursday == true) {
            Values.add(Integer.toString(3));
        }
        if (friday == true) {
            Values.add(Integer.toString(4));
        }
        if (saturday == true) {
            Values.add(Integer.toString(5));
        }
        if (sunday == true) {
            Values.add(Integer.toString(6));
        }
        if (holiday == true) {
            Values.add(Integer.toString(7));
        }
        if (exceptHoliday == true) {
            Values.add(Integer.toString(8));
        }
    }

    /**
     * Selects and labels the type list by the current field mScheduleType; every caller passes
     * that same field.
     */
    private void ShowTypeSummary(int type){
        //表示を変更
        ImageListDialogPreference uiListPreference = (ImageListDialogPreference) findPreference("Pref_TimerType");
        if(null != uiListPreference) {
            // Used as the summary whenever the stored type matches no value in the list.
            String summary = getString(R.string.txt_Schedule_NoSchedule);
            String[] entries = getResources().getStringArray(R.array.pref_List_ScheduleType_Entries);
            String[] values = getResources().getStringArray(R.array.pref_List_ScheduleType_Values);
            boolean selected_flag = false;
            for (int i = 0; i < values.length; i++) {
                // Value strings are parsed as integers and compared with the loaded type.
                if (Integer.parseInt(values[i]) == mScheduleType) {
                    summary = entries[i];
                    uiListPreference.setDefaultValue(values[i]);
                    uiListPreference.setValue(values[i]);
                    uiListPreference.setPersistent(true);
                    selected_flag = true;
                    break;
                }
            }

            //見つからなかったら、先頭の値で登録
            if(false == selected_flag) {
                // With no match (for example -1 when no value string is "-1") the first value is
                // selected, yet the summary keeps the no-schedule text; the values array must not
                // be empty.
                uiListPreference.setDefaultValue(values[0]);
                uiListPreference.setValue(values[0]);
                uiListPreference.setPersistent(true);
            }
            uiListPreference.setSummary(summary);
        }

    }

    /**
     * Writes the time as "HH:MM" into the time preference's summary, if that preference exists.
     */
    private void ShowTimeSummary(int hour, int minute){
        //表示を変更
        Preference uiPreference = findPreference("Pref_Time");
        // Hour 13 and minute 0 give "13:00".
        String TimeString = String.format(Locale.US, "%02d:%02d",hour,minute);

        if(null != uiPreference) {
            uiPreference.setSummary(TimeString);
        }
    }

    /**
     * Updates only the day preference's summary; the checked set is handled by the callers.
     */
    private void ShowDayOfTheWeekSummary(boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday
                                        ,boolean holiday, boolean exceptHoliday){
        String resultDays;

        // The text is built by VoiceWeatherLib from all nine flags.
        resultDays = VoiceWeatherLib.getRepeatDayOfTheWeekString(mContext,monday,tuesday,wednesday,thursday,friday,saturday,sunday, holiday,exceptHoliday);

        //選択した項目に応じたタイトル設定
        MultiSelectListPreference uiListPreference3 = (MultiSelectListPreference) findPreference("Pref_dayOfTheWeek2");
        if(null != uiListPreference3) {
            uiListPreference3.setSummary(resultDays);
        }
    }

    /**
     * Picks one of three click listeners by SDK level; each opens a 24-hour time picker seeded
     * with the current time.
     */
    private void RegisterTimePrefClickListener(Preference uiPreference){
        // Only API 24 (N) gets the dialog subclass with the custom TimePickerTheme style.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            uiPreference.setOnPreferenceClickListener(onPreferenceClickListener_EqualN);
        }else{
            // API 29 (Q) and later use the dark Material alert dialog theme.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uiPreference.setOnPreferenceClickListener(onPreferenceClickListener_OverQ);
            }
            else {
                // Every other level, such as API 25 to 28, uses the light Material alert dialog
                // theme.
                uiPreference.setOnPreferenceClickListener(onPreferenceClickListener_OverL);
            }
        }
    }

    /**
     * Opens the N-specific dialog subclass, starting from mHour and mMinute.
     */
    private Preference.OnPreferenceClickListener onPreferenceClickListener_EqualN = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The final argument true asks for the 24-hour view.
            mtimePickerDialog = new TimePickerDialogFixedNougatSpinner(mContext, R.style.TimePickerTheme, onTimeSetListener, mHour, mMinute, true);
            mtimePickerDialog.show();

            return true;
        }
    };

    /**
     * Used from Q upward.
     */
    private Preference.OnPreferenceClickListener onPreferenceClickListener_OverQ = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Starts at the stored time in 24-hour mode with the dark theme.
            mtimePickerDialog = new TimePickerDialog(mContext, android.R.style.Theme_Material_Dialog_Alert, onTimeSetListener, mHour, mMinute, true);
            mtimePickerDialog.show();

            return true;
        }
    };

    /**
     * Used below Q except on N.
     */
    private Preference.OnPreferenceClickListener onPreferenceClickListener_OverL = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Same as the Q version but with the light theme.
            mtimePickerDialog = new TimePickerDialog(mContext, android.R.style.Theme_Material_Light_Dialog_Alert, onTimeSetListener, mHour, mMinute, true);
            mtimePickerDialog.show();

            return true;
        }
    };

    /**
     * Opens a picker with the platform default theme and no explicit style.
     */
    private Preference.OnPreferenceClickListener onPreferenceClickListener_UnderL = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Same seed time and 24-hour mode as the other listeners.
            mtimePickerDialog = new TimePickerDialog(mContext, onTimeSetListener, mHour, mMinute, true);
            mtimePickerDialog.show();

            return true;
        }
    };

    /**
     * Holds the most recently opened picker; each click replaces it with a new dialog.
     */
    private TimePickerDialog mtimePickerDialog;
    /**
     * Shared by every picker: stores the chosen time, redraws the summary, saves it and announces
     * the change.
     */
    private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            // 選択された値をセットする
            mHour = hourOfDay;
            // Fields are set first so the summary and the stored values come from them.
            mMinute = minute;

            ShowTimeSummary(mHour,mMinute);

            //SharedPrefに保存
            SharedPreferences myPref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

            // Hour and minute are saved under two keys, each with its own synchronous commit,
            // before the event is sent.
            myPref.edit().putInt("Pref_Schedule_hour_" + Integer.toString(mScheduleNo), mHour ).commit();
            myPref.edit().putInt("Pref_Schedule_minute_" + Integer.toString(mScheduleNo), mMinute ).commit();

            //他設定メニュー画面へ変更を通知
            SendSettingChangeEvent("Pref_Schedule_hour_",mScheduleNo);

        }
    };

    /**
     * The event carries the key prefix that changed and the schedule number; a listener can
     * rebuild the full key from them, for example "Pref_Schedule_hour_" and 1 give
     * "Pref_Schedule_hour_1".
     */
    private void SendSettingChangeEvent(String changedKey, int scheduleNo) {

        Intent intent = new Intent();
        // setPackage restricts delivery to receivers in this app.
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SCHEDULESETTING_CHANGED");
        intent.putExtra("PARAM_SCHEDULESETTINGS_NAME", changedKey);
        intent.putExtra("PARAM_SCHEDULE_NO", scheduleNo);
        mContext.sendBroadcast(intent);

    }

    /**
     * Sends the same cleared action this fragment listens for, carrying the schedule number.
     */
    private void SendSettingClearEvent(int scheduleNo) {

        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SCHEDULESETTING_CLEARED");
        intent.putExtra("PARAM_SCHEDULE_NO", scheduleNo);
        mContext.sendBroadcast(intent);

    }

    /**
     * A bare broadcast with no extras, limited to this app's package.
     */
    private void SendFinishWaitSpinnerIntent() {

        Intent myIntent = new Intent();
        myIntent.setPackage(mContext.getPackageName());
        myIntent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(myIntent);

    }

    /**
     * Routes the dialog for the "Pref_TimerType" key to CustomDialogLib and leaves all other keys
     * to the default dialog.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        String Keys[] = {"Pref_TimerType"};

        // When the library reports true, it has taken the preference, so the default dialog must
        // not open as well.
        if(CustomDialogLib.DisplayImageListDialogFragment(this, preference, preference.getKey(), Keys))
            return;

        // Every other key, including the forecast lists and the day multi-select, gets the
        // standard androidx dialog.
        super.onDisplayPreferenceDialog(preference);
    }

    /**
     * Left empty because the screen is already loaded in onCreate through
     * addPreferencesFromResource; the override is still required by PreferenceFragmentCompat.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
