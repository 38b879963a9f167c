/*
 * Provides static helpers: receiver registration and the wait spinner, view changes posted onto a
 * Handler from worker threads, the app's own broadcasts and the saved per-page update times, date,
 * time and schedule texts, unit conversion with colour bands, icon and condition code lookups, and
 * city lookup by position or id. No mutable static state is kept; shared data lives in the
 * SharedPreferences file VoiceWeather_Pref and in city.db, which OpenCityDatabase prepares before
 * each query. Each colour lookup returns a text colour and writes a matching halo into the
 * caller's ShadowParameterClass, which SetTextShadowByHandler later applies to the view.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * Helpers shared by the screens, the widgets and the service.
 * Raw units of the weather data: temperature °C, wind m/s, rain and snow 1/100 mm, times epoch
 * seconds (mGetDate epoch ms). Unit codes: temperature 0 = °C, 1 = °F; wind 0 = m/s, 1 = knot,
 * 2 = ft/s; precipitation 0 = mm, 1 = inch.
 * Fragment_Main_DailyForecast imports every member statically, so no nested type here may share
 * a name with a class that file imports (String, Math, R, ...).
 */
public class VoiceWeatherLib {
    /**
     * Each broadcast action is this prefix plus an event name; VoiceWeather's receiver matches the
     * same full strings.
     */
    private static final String ACTION_PREFIX = "jp.gr.java_conf.matchama.VoiceWeather.";

    // 表示色 (明るい行背景の上で読める色)
    private static final int COLOR_TEXT_DEFAULT = 0xFF212121;
    /**
     * Row backgrounds returned by GetDayBackgroundColor and GetNightBackgroundColor.
     */
    private static final int COLOR_BACKGROUND_DAY = 0xFFFFFDE7;
    private static final int COLOR_BACKGROUND_NIGHT = 0xFFCFD8DC;
    private static final int COLOR_RED = 0xFFC62828;
    private static final int COLOR_ORANGE = 0xFFE65100;
    private static final int COLOR_BLUE = 0xFF1565C0;
    private static final int COLOR_LIGHTBLUE = 0xFF1E88E5;
    private static final int COLOR_TEAL = 0xFF00838F;
    private static final int COLOR_INDIGO = 0xFF3949AB;
    private static final int COLOR_PURPLE = 0xFF6A1B9A;
    // 色付き文字の縁取り (白い細い光彩)
    private static final float SHADOW_RADIUS = 1.5f;
    private static final int SHADOW_COLOR = 0xFFFFFFFF;

    // 最近隣の都市として認める距離 (m)
    private static final float NEARBYCITY_MAX_DISTANCE = 100000f;

    // 1 m/s あたりの knot, ft/s
    private static final double KNOT_PER_MS = 1.943844;
    /**
     * Multiplied by the m/s value in ConvWindSpeedValue; m/s itself is the factor 1.
     */
    private static final double FTS_PER_MS = 3.28084;
    /**
     * Shared by precipitation text and values: 254 (2.54 mm) becomes 0.10 inch.
     */
    private static final double MM_PER_INCH = 25.4;

    /**
     * Indexed by the unit codes in getUnitText; a code outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] TEMPERATURE_UNIT_TEXT = {"\u00B0C", "\u00B0F"};
    private static final String[] WINDSPEED_UNIT_TEXT = {"m/s", "kt", "ft/s"};
    private static final String[] PRECIPITATION_UNIT_TEXT = {"mm", "in"};

    // Mirror of PrefFragment_LocationList_Sub's private mLocEntriesList / mLocValuesList:
    // {Entries (names), Values (city ids)} per region code 0..49
    private static final int[][] LOCATION_LIST = {
            {R.array.pref_List_Location_HokkaidoDouhoku_Entries, R.array.pref_List_Location_HokkaidoDouhoku_Values},
            {R.array.pref_List_Location_HokkaidoDouou_Entries, R.array.pref_List_Location_HokkaidoDouou_Values},
            {R.array.pref_List_Location_HokkaidoDoutou_Entries, R.array.pref_List_Location_HokkaidoDoutou_Values},
            {R.array.pref_List_Location_HokkaidoDounan_Entries, R.array.pref_List_Location_HokkaidoDounan_Values},
            {R.array.pref_List_Location_Aomori_Entries, R.array.pref_List_Location_Aomori_Values},
            {R.array.pref_List_Location_Iwate_Entries, R.array.pref_List_Location_Iwate_Values},
            {R.array.pref_List_Location_Miyagi_Entries, R.array.pref_List_Location_Miyagi_Values},
            {R.array.pref_List_Location_Akita_Entries, R.array.pref_List_Location_Akita_Values},
            {R.array.pref_List_Location_Yamagata_Entries, R.array.pref_List_Location_Yamagata_Values},
            {R.array.pref_List_Location_Fukushima_Entries, R.array.pref_List_Location_Fukushima_Values},
            {R.array.pref_List_Location_Ibaraki_Entries, R.array.pref_List_Location_Ibaraki_Values},
            {R.array.pref_List_Location_Gunma_Entries, R.array.pref_List_Location_Gunma_Values},
            {R.array.pref_List_Location_Tochigi_Entries, R.array.pref_List_Location_Tochigi_Values},
            {R.array.pref_List_Location_Chiba_Entries, R.array.pref_List_Location_Chiba_Values},
            {R.array.pref_List_Location_Saitama_Entries, R.array.pref_List_Location_Saitama_Values},
            {R.array.pref_List_Location_Tokyo_Entries, R.array.pref_List_Location_Tokyo_Values},
            {R.array.pref_List_Location_Kanagawa_Entries, R.array.pref_List_Location_Kanagawa_Values},
            {R.array.pref_List_Location_Yamanashi_Entries, R.array.pref_List_Location_Yamanashi_Values},
            {R.array.pref_List_Location_Nagano_Entries, R.array.pref_List_Location_Nagano_Values},
            {R.array.pref_List_Location_Niigata_Entries, R.array.pref_List_Location_Niigata_Values},
            {R.array.pref_List_Location_Toyama_Entries, R.array.pref_List_Location_Toyama_Values},
            {R.array.pref_List_Location_Ishikawa_Entries, R.array.pref_List_Location_Ishikawa_Values},
            {R.array.pref_List_Location_Fukui_Entries, R.array.pref_List_Location_Fukui_Values},
            {R.array.pref_List_Location_Shizuoka_Entries, R.array.pref_List_Location_Shizuoka_Values},
            {R.array.pref_List_Location_Gifu_Entries, R.array.pref_List_Location_Gifu_Values},
            {R.array.pref_List_Location_Aichi_Entries, R.array.pref_List_Location_Aichi_Values},
            {R.array.pref_List_Location_Mie_Entries, R.array.pref_List_Location_Mie_Values},
            {R.array.pref_List_Location_Shiga_Entries, R.array.pref_List_Location_Shiga_Values},
            {R.array.pref_List_Location_Kyoto_Entries, R.array.pref_List_Location_Kyoto_Values},
            {R.array.pref_List_Location_Nara_Entries, R.array.pref_List_Location_Nara_Values},
            {R.array.pref_List_Location_Wakayama_Entries, R.array.pref_List_Location_Wakayama_Values},
            {R.array.pref_List_Location_Osaka_Entries, R.array.pref_List_Location_Osaka_Values},
            {R.array.pref_List_Location_Hyogo_Entries, R.array.pref_List_Location_Hyogo_Values},
            {R.array.pref_List_Location_Okayama_Entries, R.array.pref_List_Location_Okayama_Values},
            {R.array.pref_List_Location_Hiroshima_Entries, R.array.pref_List_Location_Hiroshima_Values},
            {R.array.pref_List_Location_Tottori_Entries, R.array.pref_List_Location_Tottori_Values},
            {R.array.pref_List_Location_Shimane_Entries, R.array.pref_List_Location_Shimane_Values},
            {R.array.pref_List_Location_Yamaguchi_Entries, R.array.pref_List_Location_Yamaguchi_Values},
            {R.array.pref_List_Location_Kagawa_Entries, R.array.pref_List_Location_Kagawa_Values},
            {R.array.pref_List_Location_Tokushima_Entries, R.array.pref_List_Location_Tokushima_Values},
            {R.array.pref_List_Location_Kochi_Entries, R.array.pref_List_Location_Kochi_Values},
            {R.array.pref_List_Location_Ehime_Entries, R.array.pref_List_Location_Ehime_Values},
            {R.array.pref_List_Location_Fukuoka_Entries, R.array.pref_List_Location_Fukuoka_Values},
            {R.array.pref_List_Location_Oita_Entries, R.array.pref_List_Location_Oita_Values},
            {R.array.pref_List_Location_Saga_Entries, R.array.pref_List_Location_Saga_Values},
            {R.array.pref_List_Location_Nagasaki_Entries, R.array.pref_List_Location_Nagasaki_Values},
            {R.array.pref_List_Location_Kumamoto_Entries, R.array.pref_List_Location_Kumamoto_Values},
            {R.array.pref_List_Location_Miyazaki_Entries, R.array.pref_List_Location_Miyazaki_Values},
            {R.array.pref_List_Location_Kagoshima_Entries, R.array.pref_List_Location_Kagoshima_Values},
            {R.array.pref_List_Location_Okinawa_Entries, R.array.pref_List_Location_Okinawa_Values},
    };

    //------------------------------------------------------------
    // データクラス
    //------------------------------------------------------------
    /** One weather answer: the city and when it was fetched (epoch ms, 0 = none). */
    public static class WeatherMainClass implements Serializable {
        /**
         * Fixed explicitly so serialization does not depend on a computed class id.
         */
        private static final long serialVersionUID = 1L;
        public int mCityId = 0;
        public String mCityName = "";
        public long mGetDate = 0;
    }

    /** One weather record, in the raw units listed at the top of this class. */
    public static class WeatherDataClass implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * mDate, mSunrise and mSunset are epoch seconds, multiplied by 1000 in
         * convDateTimeToStringFormatStructure.
         */
        public long mDate = 0;
        public long mSunrise = 0;
        public long mSunset = 0;
        /**
         * Icon code such as "10n"; its last letter is what checkDayOrNightFromIconName reads.
         */
        public String mIconId = "";
        /**
         * Condition code turned into text by getWeatherDescFromCode.
         */
        public int mWeatherId = 0;
        public String mWeatherDesc = "";
        /**
         * 150 here means 1.5 mm; ChoiceRainShowValue picks between the 1 h and 3 h fields.
         */
        public int mRain1h = 0;
        public int mRain3h = 0;
        public int mSnow1h = 0;
        public int mSnow3h = 0;
        public int mClouds = 0;
        public int mPressure = 0;
        public double mTemperature = 0;
        public double mTemperatureMax = 0;
        public double mTemperatureMin = 0;
        public int mHumidity = 0;
        /**
         * Degrees the wind blows from, turned into a compass point by getWindDirectionText.
         */
        public int mWindDegree = 0;
        public double mWindSpeed = 0;
    }

    /** Text shadow filled by the colour lookups; a fresh one means no shadow. */
    public static class ShadowParameterClass {
        public float mfRadius = 0f;
        public float mfDx = 0f;
        public float mfDy = 0f;
        public int mColor = 0;
    }

    /**
     * Output holder for convDateTimeToStringFormatStructure; mTimeText is left empty for date-only
     * output.
     */
    public static class DateTimeTextStruct {
        public String mDateText = "";
        public String mDayOfWeekText = "";
        public String mTimeText = "";
    }

    /** Row of the world city list. */
    public static class CityNameListClass {
        /**
         * Each field starts as an empty string, so a getter returns null only after a setter was
         * given null.
         */
        private String mCityId = "";
        private String mCityName = "";
        private String mLat = "";
        private String mLon = "";

        public void setCityId(String cityId) { mCityId = cityId; }
        public void setCityName(String cityName) { mCityName = cityName; }
        public void setLat(String lat) { mLat = lat; }
        public void setLon(String lon) { mLon = lon; }
        public String getCityId() { return mCityId; }
        public String getCityName() { return mCityName; }
        public String getLat() { return mLat; }
        public String getLon() { return mLon; }
    }

    /** Result of FindNearByCity. */
    public static class CityDataClass {
        /**
         * Filled only on a return of 1; on -1 the fields keep whatever the caller put in.
         */
        public int mCityId = 0;
        public String mCityName = "";
        public String mCountryCode = "";
    }

    //------------------------------------------------------------
    // レシーバ登録、待ちスピナー、画面状態
    //------------------------------------------------------------
    /**
     * Registers on the given context (callers unregister on the same one). The app's own
     * broadcasts only, so from API 33 the receiver is not exported.
     */
    public static void MyRegisterReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The flag-taking overload is used only where RECEIVER_NOT_EXPORTED exists, from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Builds the screen's spinner; it is shown later by ShowSpinnerDialog. */
    public static ProgressFragment MakeWaitSpinnerDialog(Context context) {
        // An empty title, with the wait message text from the resources.
        return new ProgressFragment().newInstance("", context.getString(R.string.txt_Lib_WaitSpinner_Message));
    }

    /** Main thread. Does nothing when the spinner is already shown or the activity is gone. */
    public static void ShowSpinnerDialog(AppCompatActivity activity, ProgressFragment progress) {
        if ((activity == null) || (progress == null)) {
            return;
        }
        // isAdded covers the time between show and the fragment being attached, so two quick menu
        // taps cannot add it twice; a finishing activity gets no new dialog.
        if (progress.isShowing() || progress.isAdded() || activity.isFinishing()) {
            return;
        }
        try {
            progress.show(activity.getSupportFragmentManager(), "WaitSpinner");
        } catch (IllegalStateException e) {
            // 状態保存後は表示できない。isShowing()を戻す
            try {
                progress.dismiss();
            } catch (IllegalStateException e2) {
                // 未登録のフラグメント
            }
        }
    }

    /** Any thread. Does nothing when the spinner is not showing. */
    public static void DismissSpinnerDialog(final ProgressFragment progress) {
        if (progress == null) {
            return;
        }
        // The check runs when the Runnable runs, not when it is posted, so a spinner closed in
        // between is left alone.
        Runnable dismiss = () -> {
            if (!progress.isShowing()) {
                return;
            }
            try {
                // ProgressFragment.dismiss() resets isShowing() before the transaction
                progress.dismiss();
            } catch (IllegalStateException e) {
                // Dismissing after the activity saved its state throws; it is logged instead of
                // crashing the caller.
                e.printStackTrace();
            }
        };
        // On the main thread it runs at once; from any other thread it is posted to the main
        // looper, where fragment transactions belong.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismiss.run();
        } else {
            new Handler(Looper.getMainLooper()).post(dismiss);
        }
    }

    /** Called in onPause while the spinner shows, so its dismissal can finish first. */
    public static void WaitForAWhileForWaitDialog() {
        try {
            // Blocks the calling thread for 200 ms; restoring the interrupt flag keeps an
            // interruption visible to the caller.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean IsScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True while the device is interactive, which is while the screen is on for the user.
        return pm.isInteractive();
    }

    public static int getStreamMaxVolume(Context context, int streamType) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamMaxVolume(streamType);
    }

    //------------------------------------------------------------
    // メインルーパーでのView操作 (ワーカースレッドから呼ばれる)
    //------------------------------------------------------------
    private static void PostToView(Handler handler, View view, Runnable runnable) {
        // A null handler or view turns every posting helper into a no-op, so callers may pass
        // views that were not found.
        if ((handler == null) || (view == null)) {
            return;
        }
        // The Runnable runs on the handler's looper, which must be the thread that owns the view.
        handler.post(runnable);
    }

    public static void SetTextStringByHandler(Handler handler, final TextView view, final String text) {
        PostToView(handler, view, () -> view.setText(text));
    }

    public static void SetTextColorByHandler(Handler handler, final TextView view, final int color) {
        PostToView(handler, view, () -> view.setTextColor(color));
    }

    /** Same as SetTextColorByHandler; the schedule list calls it by this name. */
    public static void TextViewSetTextColorhandler(Handler handler, TextView view, int color) {
        SetTextColorByHandler(handler, view, color);
    }

    public static void SetTextShadowByHandler(Handler handler, final TextView view, ShadowParameterClass shadow) {
        if (shadow == null) {
            return;
        }
        // 値はポスト前に写す
        final float radius = shadow.mfRadius;
        final float dx = shadow.mfDx;
        final float dy = shadow.mfDy;
        final int color = shadow.mColor;
        // The lambda captures the copies, so a later change to the caller's shadow object does not
        // alter a post already queued.
        PostToView(handler, view, () -> view.setShadowLayer(radius, dx, dy, color));
    }

    public static void SetImageResourceByHandler(Handler handler, final ImageView view, final int resId) {
        PostToView(handler, view, () -> view.setImageResource(resId));
    }

    public static void SetClickableByHandler(Handler handler, final ImageView view, final boolean clickable) {
        PostToView(handler, view, () -> view.setClickable(clickable));
    }

    public static void SetViewVisibilityByHandler(Handler handler, final View view, final int visibility) {
        PostToView(handler, view, () -> view.setVisibility(visibility));
    }

    /** Gives the title column the measured width of the data column. */
    public static void SetLinearLayoutWidthByHandler(Handler handler, final LinearLayout view, final int width) {
        PostToView(handler, view, () -> {
            // A view not yet added to a parent has null layout params; the width is then left
            // alone.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                lp.width = width;
                view.setLayoutParams(lp);
            }
        });
    }

    public static void ToggleButtonCheckedHandler(Handler handler, final ToggleButton view, final boolean checked) {
        PostToView(handler, view, () -> view.setChecked(checked));
    }

    public static void ToggleButtonEnabledHandler(Handler handler, final ToggleButton view, final boolean enabled) {
        PostToView(handler, view, () -> view.setEnabled(enabled));
    }

    /** UI thread (touch listener). */
    public static void SetImageViewBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    //------------------------------------------------------------
    // インテント送受信
    //------------------------------------------------------------
    /** Never null: an intent without the record gives an empty one (mGetDate 0 = no data). */
    public static WeatherMainClass GetWeatherMainData(Intent intent) {
        // instanceof also rejects null, so a null intent, a missing key or a value of another type
        // all give a new empty record.
        Serializable data = (intent != null) ? intent.getSerializableExtra("PARAM_WEATHERMAIN_DATA") : null;
        if (data instanceof WeatherMainClass) {
            return (WeatherMainClass) data;
        }
        return new WeatherMainClass();
    }

    /** Null when the key is missing or holds something else. */
    public static WeatherDataClass GetWeatherData(Intent intent, String key) {
        Serializable data = (intent != null) ? intent.getSerializableExtra(key) : null;
        if (data instanceof WeatherDataClass) {
            return (WeatherDataClass) data;
        }
        return null;
    }

    private static void SendAppBroadcast(Context context, Intent intent) {
        // setPackage makes the broadcast explicit to this app, so receivers declared in the
        // manifest still get it on API 26 and later.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** The answer comes back as EVENT_CURRENTWEATHER_UPDATED. */
    public static void SendRequestCurrentWeather(Context context) {
        SendAppBroadcast(context, new Intent(ACTION_PREFIX + "EVENT_CURRENTWEATHER_REQUEST"));
    }

    /** Asks the main screen to show the saved update time of the page on screen as its "last updated" label; text is not sent. */
    public static void SendUpdateDateTimeRequest(Context context, String text) {
        Intent intent = new Intent(ACTION_PREFIX + "EVENT_UPDATEDATETIME_REQUEST");
        SendAppBroadcast(context, intent);
    }

    private static void SaveLongPreference(Context context, String key, long value) {
        // apply writes to disk in the background; readers in the same process see the new value at
        // once.
        context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static void SaveDisplayCurrentWeatherDateTime(Context context, long getDate) {
        // The three keys must match those VoiceWeather.DisplayUpdateDateTime reads in page order,
        // and the values are epoch ms, as getUpdateDateString expects.
        SaveLongPreference(context, "Pref_Temp_Display_CurrentWeather_DateTime", getDate);
    }

    public static void SaveDisplayWeatherFC3HDateTime(Context context, long getDate) {
        SaveLongPreference(context, "Pref_Temp_Display_WeatherFC3H_DateTime", getDate);
    }

    public static void SaveDisplayDailyForecastDateTime(Context context, long getDate) {
        SaveLongPreference(context, "Pref_Temp_Display_DailyForecast_DateTime", getDate);
    }

    //------------------------------------------------------------
    // 日付・時刻
    //------------------------------------------------------------
    /** txt_AM/txt_PM + "9:05" (hour 0..11, as GetScheduleTitle) for 12, "09:05" for any other format. */
    private static String getTimeText(Context context, int hour, int minute, int timeFormat) {
        // Any format other than 12 gives 24-hour text. With 12, 13:05 gives txt_PM plus "1:05",
        // and 12:30 gives txt_PM plus "0:30", because hour % 12 maps noon and midnight to 0.
        if (timeFormat == 12) {
            String ampm = context.getString((hour >= 12) ? R.string.txt_PM : R.string.txt_AM);
            return String.format(Locale.US, "%s%d:%02d", ampm, hour % 12, minute);
        }
        // Locale.US keeps ASCII digits whatever the device language.
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    private static String getDayOfWeekText(Context context, Calendar cal) {
        String[] names = context.getResources().getStringArray(R.array.txt_Lib_DayOfWeek);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting SUNDAY gives 0..6, and
        // the resource array must start at Sunday.
        return names[cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }

    /**
     * Date "M/d", day of week and time of an epoch-seconds value in the device's time zone.
     * bDateOnly (daily forecast) leaves the time text empty.
     */
    public static void convDateTimeToStringFormatStructure(Context context, long dateTime, int timeFormat, boolean bDateOnly, DateTimeTextStruct dateTimeText) {
        Calendar cal = Calendar.getInstance();
        // dateTime is in seconds, while Calendar wants milliseconds.
        cal.setTimeInMillis(dateTime * 1000L);
        // MONTH is 0-based, hence the +1; the text has no leading zeros, as in "3/7".
        dateTimeText.mDateText = String.format(Locale.US, "%d/%d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        dateTimeText.mDayOfWeekText = getDayOfWeekText(context, cal);
        dateTimeText.mTimeText = bDateOnly ? ""
                : getTimeText(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), timeFormat);
    }

    /**
     * Re-formats a time text of either format into timeFormat. Text that is no time (empty, the
     * no-data text) comes back unchanged.
     */
    public static String convTimeWithTimeFormat(Context context, String time, int timeFormat) {
        if (time == null) {
            return "";
        }
        String text = time.trim();
        String am = context.getString(R.string.txt_AM).trim();
        String pm = context.getString(R.string.txt_PM).trim();
        int offset = -1;        // -1:24時間表記
        // An empty AM or PM text is skipped, since every string starts with the empty string.
        if (!pm.isEmpty() && text.startsWith(pm)) {
            offset = 12;
            text = text.substring(pm.length()).trim();
        } else if (!am.isEmpty() && text.startsWith(am)) {
            offset = 0;
            text = text.substring(am.length()).trim();
        }
        // Once the marker is removed, the rest must be exactly hour:minute; text such as "9:05:00"
        // or "--" comes back as given.
        String[] hm = text.split(":");
        if (hm.length != 2) {
            return time;
        }
        int hour;
        int minute;
        try {
            hour = Integer.parseInt(hm[0].trim());
            minute = Integer.parseInt(hm[1].trim());
        } catch (NumberFormatException e) {
            return time;
        }
        // With a marker the hour must be 0..12; hour % 12 + offset turns PM 12:30 into 12:30, AM
        // 12:30 into 0:30 and PM 1:05 into 13:05.
        if (offset >= 0) {
            if (hour > 12) {
                return time;
            }
            hour = hour % 12 + offset;
        }
        // Checks 24-hour input, and also a negative hour parsed from text such as "-1:00".
        if ((hour < 0) || (hour > 23) || (minute < 0) || (minute > 59)) {
            return time;
        }
        return getTimeText(context, hour, minute, timeFormat);
    }

    /** "yyyy/MM/dd" and the time, in Pref_TimeFormat, of an epoch-ms value. */
    public static String getUpdateDateString(Context context, long dateTime) {
        // Pref_TimeFormat falls back to 12 when it was never saved, so the time then shows in
        // 12-hour form.
        int timeFormat = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE).getInt("Pref_TimeFormat", 12);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTime);
        // Unlike convDateTimeToStringFormatStructure this takes milliseconds, matching
        // WeatherMainClass.mGetDate and the saved display times.
        return String.format(Locale.US, "%04d/%02d/%02d ", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
                + getTimeText(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), timeFormat);
    }

    /** The device's country code ("JP", "US"); the default of Pref_Holidaylocale. */
    public static String getDefaultLocaleCode() {
        // getCountry is empty for a language-only locale such as plain "ja", and "US" is used
        // then.
        String country = Locale.getDefault().getCountry();
        return country.isEmpty() ? "US" : country;
    }

    /** Japanese language setting. */
    public static boolean isDefaultLocaleJapan() {
        // Only languages are compared, so Japanese with any region counts.
        return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }

    /** Sunday and holidays red, Saturday blue, else the default text colour. bReserved: unused. */
    public static int getDayOfWeekDisplayColor(Context context, Calendar cal, String holidayLocale, boolean bReserved) {
        // 祝日の地域: "JP" = 0 (日本)、それ以外 = 1
        int region = "JP".equalsIgnoreCase(holidayLocale) ? 0 : 1;
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Sunday is tested before the holiday lookup, and the holiday test comes before Saturday,
        // so a Saturday holiday is red.
        if ((dayOfWeek == Calendar.SUNDAY) || Holidays.isHoliday(context, region, cal)) {
            return COLOR_RED;
        }
        if (dayOfWeek == Calendar.SATURDAY) {
            return COLOR_BLUE;
        }
        return GetDefaultTextColorCode(context);
    }

    /** True only for a real date; month is 1-based. */
    public static boolean checkDate(int year, int month, int day) {
        // Month and lower bounds are checked here because a lenient Calendar would roll values
        // over, for example month 13 into the next year.
        if ((year < 1) || (month < 1) || (month > 12) || (day < 1)) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time, so only year and month set the calendar; the 1st is used
        // so the day cannot roll the month.
        cal.clear();
        cal.set(year, month - 1, 1);
        // getActualMaximum gives the real length of the month, so for February day 29 passes only
        // in a leap year.
        return day <= cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** "yyyy/MM/dd (Day)"; month is 1-based. */
    public static String getDateFormatForAdditionalHolidays(Context context, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // month - 1 because Calendar months are 0-based; the same fields give the day-of-week
        // text.
        cal.set(year, month - 1, day);
        return String.format(Locale.US, "%04d/%02d/%02d (%s)", year, month, day, getDayOfWeekText(context, cal));
    }

    //------------------------------------------------------------
    // スケジュール
    //------------------------------------------------------------
    /**
     * "Mon, Wed, Holidays", "Mon, Tue (except holidays)", "Every day", or "Once" when nothing is
     * set. Holidays win over except-holidays, which needs a weekday.
     */
    public static String getRepeatDayOfTheWeekString(Context context, boolean bMon, boolean bTue, boolean bWed, boolean bThu,
                                                     boolean bFri, boolean bSat, boolean bSun, boolean bHoliday, boolean bExHoliday) {
        String[] names = context.getResources().getStringArray(R.array.txt_Lib_DayOfWeek);
        // Indexed like Calendar with 0 = Sunday, so days[i] lines up with names[i] from
        // txt_Lib_DayOfWeek.
        boolean[] days = {bSun, bMon, bTue, bWed, bThu, bFri, bSat};
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // 月曜始まりで並べる
        for (int i = 1; i <= 7; i++) {
            // i runs 1..7 and i % 7 maps 7 to 0, so Monday comes first and Sunday last; Mon, Sat
            // and Sun give their names in that order.
            if (days[i % 7]) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(names[i % 7]);
                count++;
            }
        }
        // All seven days collapse into the every-day text, which still gets the holiday text added
        // when bHoliday is set.
        String text = (count == 7) ? context.getString(R.string.txt_Lib_Repeat_EveryDay) : sb.toString();
        if (bHoliday) {
            String holidays = context.getString(R.string.txt_Lib_Repeat_Holidays);
            text = text.isEmpty() ? holidays : text + ", " + holidays;
        } else if (bExHoliday && (count > 0)) {
            text = text + " (" + context.getString(R.string.txt_Lib_Repeat_ExceptHolidays) + ")";
        }
        // Empty only when no weekday and no holiday flag is set; bExHoliday alone also ends here.
        if (text.isEmpty()) {
            text = context.getString(R.string.txt_Lib_Repeat_Once);
        }
        return text;
    }

    /** Removes every setting of schedule scheduleNo (readers then see their defaults, off included). */
    public static void ClearTimerSettingsPreference(Context context, int scheduleNo) {
        // Each name must match the keys written as Pref_Schedule_<name>_<no>; a key left out of
        // this list would survive the clear.
        final String[] names = {"type", "hour", "minute", "mon", "tue", "wed", "thu", "fri", "sat", "sun",
                "holiday", "exholiday", "weatherfc3h_time", "weatherfc3h_repeat",
                "dailyforecast_date", "dailyforecast_repeat", "onoff"};
        SharedPreferences.Editor editor = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE).edit();
        for (String name : names) {
            editor.remove("Pref_Schedule_" + name + "_" + scheduleNo);
        }
        // commit writes synchronously, unlike apply elsewhere in this class, so the keys are gone
        // from the file when the method returns.
        editor.commit();
    }

    //------------------------------------------------------------
    // 天気の表示: 単位換算、文字列、色
    //------------------------------------------------------------
    private static String getUnitText(String[] texts, int unit) {
        return texts[unit];
    }

    /** Colour with a thin white halo written into shadow. */
    private static int SetShadowColor(ShadowParameterClass shadow, int color) {
        // A null shadow is allowed; the colour is still returned and no halo is recorded.
        if (shadow != null) {
            // Each lookup that takes a shadow gets this same halo, the default colour included.
            shadow.mfRadius = SHADOW_RADIUS;
            shadow.mfDx = 0f;
            shadow.mfDy = 0f;
            shadow.mColor = SHADOW_COLOR;
        }
        return color;
    }

    /** The 1 h amount when there is one, else the 3 h amount. */
    public static int ChoiceRainShowValue(int value1h, int value3h) {
        // A 1 h amount of 0 counts as missing, so (0, 250) shows 250 and (120, 250) shows 120.
        return (value1h > 0) ? value1h : value3h;
    }

    /** Amount (1/100 mm) as "1.5" mm or "0.06" inch. */
    public static String getRainSnowText(Context context, int amount, int unit) {
        if (unit == 1) {
            // 150 (1.5 mm) gives "1.5" in mm and 150 / 100 / 25.4 = 0.059, shown as "0.06" inch.
            return String.format(Locale.US, "%.2f", amount / 100.0 / MM_PER_INCH);
        }
        return String.format(Locale.US, "%.1f", amount / 100.0);
    }

    /** Amount (1/100 mm) in 1/100 of the chosen unit: 1/100 mm or 1/100 inch. */
    public static int ConvRainSnowValue(Context context, int amount, int unit) {
        if (unit == 1) {
            // Rounded to whole hundredths of an inch: 254 gives 10, that is 0.10 inch, and 12 or
            // less gives 0.
            return (int) Math.round(amount / MM_PER_INCH);
        }
        return amount;
    }

    /** Bands on the converted amount (1/100 of the unit): none, under 1, under 10, more. bReserved: unused. */
    public static int getRain3hDisplayColor(Context context, double amount, ShadowParameterClass shadow, boolean bReserved) {
        int color = GetDefaultTextColorCode(context);
        // Thresholds are in hundredths of the unit, so in mm 100 is 1 mm and 1000 is 10 mm; 250
        // shows blue.
        if (amount >= 1000) {
            color = COLOR_RED;
        } else if (amount >= 100) {
            color = COLOR_BLUE;
        } else if (amount > 0) {
            color = COLOR_LIGHTBLUE;
        }
        return SetShadowColor(shadow, color);
    }

    public static int getSnow3hDisplayColor(Context context, double amount, ShadowParameterClass shadow) {
        int color = GetDefaultTextColorCode(context);
        // Same bands as rain, with other colours.
        if (amount >= 1000) {
            color = COLOR_PURPLE;
        } else if (amount >= 100) {
            color = COLOR_INDIGO;
        } else if (amount > 0) {
            color = COLOR_TEAL;
        }
        return SetShadowColor(shadow, color);
    }

    public static String GetPrecipitationAmountUnitText(Context context, int unit) {
        return getUnitText(PRECIPITATION_UNIT_TEXT, unit);
    }

    public static String getCloudsText(Context context, int clouds) {
        // %% prints a literal percent sign.
        return String.format(Locale.US, "%d%%", clouds);
    }

    public static String getPressureText(Context context, int pressure) {
        return String.format(Locale.US, "%d hPa", pressure);
    }

    /** °C as "21.5" in °C or °F. */
    public static String getTemeratureText(Context context, double temperature, int unit) {
        // 21.5 °C gives 21.5 * 9 / 5 + 32 = 70.7 °F.
        double value = (unit == 1) ? temperature * 9.0 / 5.0 + 32.0 : temperature;
        return String.format(Locale.US, "%.1f", value);
    }

    /** Bands on °C: below 0, below 10, below 25, below 30, hotter. bReserved: unused. */
    public static int getTemperatureDisplayColor(Context context, double temperature, ShadowParameterClass shadow, boolean bReserved) {
        int color = GetDefaultTextColorCode(context);
        // Bands are tested on °C whatever the display unit: 27 is orange, 30 red, -0.5 blue and 15
        // keeps the default colour.
        if (temperature < 0) {
            color = COLOR_BLUE;
        } else if (temperature < 10) {
            color = COLOR_TEAL;
        } else if (temperature >= 30) {
            color = COLOR_RED;
        } else if (temperature >= 25) {
            color = COLOR_ORANGE;
        }
        return SetShadowColor(shadow, color);
    }

    public static String GetTemperatureUnitText(Context context, int unit) {
        return getUnitText(TEMPERATURE_UNIT_TEXT, unit);
    }

    public static String getHumidityText(Context context, int humidity) {
        return String.format(Locale.US, "%d%%", humidity);
    }

    /** Dry (below 30%) orange, humid (above 80%) blue. */
    public static int getHumidityDisplayColor(Context context, int humidity, ShadowParameterClass shadow) {
        int color = GetDefaultTextColorCode(context);
        // 30% and 80% themselves keep the default colour.
        if (humidity < 30) {
            color = COLOR_ORANGE;
        } else if (humidity > 80) {
            color = COLOR_BLUE;
        }
        return SetShadowColor(shadow, color);
    }

    /** 16-point compass text of the direction the wind blows from. */
    public static String getWindDirectionText(Context context, int degree) {
        String[] names = context.getResources().getStringArray(R.array.txt_Lib_WindDirection);
        // (d % 360 + 360) % 360 folds negatives into 0..359, and adding half a sector (11.25)
        // centres each point: 350 gives 361.25 / 22.5 = 16.06, then 16 % 16 = 0, the first entry;
        // 100 gives 4.94, so 4. The array needs 16 entries.
        int index = (int) ((((degree % 360) + 360) % 360 + 11.25) / 22.5) % 16;
        return names[index];
    }

    /** m/s in m/s, knot or ft/s. */
    public static float ConvWindSpeedValue(Context context, double speed, int unit) {
        if (unit == 1) {
            // 5 m/s gives 9.7 kt or 16.4 ft/s; any other unit code leaves m/s.
            return (float) (speed * KNOT_PER_MS);
        } else if (unit == 2) {
            return (float) (speed * FTS_PER_MS);
        }
        return (float) speed;
    }

    public static String getWindSpeedText(Context context, double speed, int unit) {
        // Locale.US makes the decimal separator a point whatever the device language.
        return String.format(Locale.US, "%.1f", ConvWindSpeedValue(context, speed, unit));
    }

    /** Bands on m/s (the value is converted back from its unit): below 5, 10, 15, stronger. */
    public static int getWindSpeedDisplayColor(Context context, int speed, ShadowParameterClass shadow, int unit) {
        // Dividing by the factor for 1 m/s undoes the unit: 20 kt / 1.943844 ≈ 10.3 m/s, which is
        // red. The speed arrives as an int, so it has no fraction.
        double ms = speed / (double) ConvWindSpeedValue(context, 1.0, unit);
        int color = GetDefaultTextColorCode(context);
        if (ms >= 15) {
            color = COLOR_PURPLE;
        } else if (ms >= 10) {
            color = COLOR_RED;
        } else if (ms >= 5) {
            color = COLOR_ORANGE;
        }
        return SetShadowColor(shadow, color);
    }

    public static String GetWindSpeedUnitText(Context context, int unit) {
        return getUnitText(WINDSPEED_UNIT_TEXT, unit);
    }

    public static int GetDefaultTextColorCode(Context context) {
        return COLOR_TEXT_DEFAULT;
    }

    public static int GetDayBackgroundColor(Context context) {
        return COLOR_BACKGROUND_DAY;
    }

    public static int GetNightBackgroundColor(Context context) {
        return COLOR_BACKGROUND_NIGHT;
    }

    /** Placeholder drawable of an icon code ("01d".."50n"); ic_weather_unknown otherwise. */
    public static int getWeatherIconResouceId(String iconId) {
        // trim and the empty-string default cover padded and null codes; day and night variants
        // map to separate drawables.
        switch ((iconId == null) ? "" : iconId.trim()) {
            case "01d": return R.drawable.ic_weather_01d;
            case "01n": return R.drawable.ic_weather_01n;
            case "02d": return R.drawable.ic_weather_02d;
            case "02n": return R.drawable.ic_weather_02n;
            case "03d": return R.drawable.ic_weather_03d;
            case "03n": return R.drawable.ic_weather_03n;
            case "04d": return R.drawable.ic_weather_04d;
            case "04n": return R.drawable.ic_weather_04n;
            case "09d": return R.drawable.ic_weather_09d;
            case "09n": return R.drawable.ic_weather_09n;
            case "10d": return R.drawable.ic_weather_10d;
            case "10n": return R.drawable.ic_weather_10n;
            case "11d": return R.drawable.ic_weather_11d;
            case "11n": return R.drawable.ic_weather_11n;
            case "13d": return R.drawable.ic_weather_13d;
            case "13n": return R.drawable.ic_weather_13n;
            case "50d": return R.drawable.ic_weather_50d;
            case "50n": return R.drawable.ic_weather_50n;
            default: return R.drawable.ic_weather_unknown;
        }
    }

    /** 1 for a night icon ("..n"), 0 for a day icon ("..d"), else the previous flag. */
    public static int checkDayOrNightFromIconName(int previousNight, String iconId) {
        if (iconId != null) {
            // Only the last letter is read, so "10n" is night; an empty or other code keeps
            // previousNight, which lets callers carry the last known state forward.
            if (iconId.endsWith("n")) {
                return 1;
            } else if (iconId.endsWith("d")) {
                return 0;
            }
        }
        return previousNight;
    }

    /** Text of an OpenWeatherMap condition code; "" for an unknown code (the data's own text is kept). */
    public static String getWeatherDescFromCode(Context context, int weatherId) {
        // Codes between the listed ranges, such as 505, give "", so the caller keeps the
        // description that came with the data.
        int resId;
        if ((weatherId >= 200) && (weatherId <= 202)) resId = R.string.txt_Lib_Weather_ThunderstormRain;
        else if ((weatherId >= 210) && (weatherId <= 221)) resId = R.string.txt_Lib_Weather_Thunderstorm;
        else if ((weatherId >= 230) && (weatherId <= 232)) resId = R.string.txt_Lib_Weather_ThunderstormDrizzle;
        else if ((weatherId >= 300) && (weatherId <= 321)) resId = R.string.txt_Lib_Weather_Drizzle;
        else if (weatherId == 500) resId = R.string.txt_Lib_Weather_LightRain;
        else if (weatherId == 501) resId = R.string.txt_Lib_Weather_Rain;
        else if ((weatherId >= 502) && (weatherId <= 504)) resId = R.string.txt_Lib_Weather_HeavyRain;
        else if (weatherId == 511) resId = R.string.txt_Lib_Weather_FreezingRain;
        else if ((weatherId >= 520) && (weatherId <= 531)) resId = R.string.txt_Lib_Weather_ShowerRain;
        else if (weatherId == 600) resId = R.string.txt_Lib_Weather_LightSnow;
        else if (weatherId == 601) resId = R.string.txt_Lib_Weather_Snow;
        else if (weatherId == 602) resId = R.string.txt_Lib_Weather_HeavySnow;
        else if ((weatherId >= 611) && (weatherId <= 613)) resId = R.string.txt_Lib_Weather_Sleet;
        else if ((weatherId == 615) || (weatherId == 616)) resId = R.string.txt_Lib_Weather_RainAndSnow;
        else if ((weatherId >= 620) && (weatherId <= 622)) resId = R.string.txt_Lib_Weather_ShowerSnow;
        else if (weatherId == 701) resId = R.string.txt_Lib_Weather_Mist;
        else if (weatherId == 711) resId = R.string.txt_Lib_Weather_Smoke;
        else if (weatherId == 721) resId = R.string.txt_Lib_Weather_Haze;
        else if ((weatherId == 731) || (weatherId == 761)) resId = R.string.txt_Lib_Weather_Dust;
        else if (weatherId == 741) resId = R.string.txt_Lib_Weather_Fog;
        else if (weatherId == 751) resId = R.string.txt_Lib_Weather_Sand;
        else if (weatherId == 762) resId = R.string.txt_Lib_Weather_VolcanicAsh;
        else if (weatherId == 771) resId = R.string.txt_Lib_Weather_Squalls;
        else if (weatherId == 781) resId = R.string.txt_Lib_Weather_Tornado;
        else if (weatherId == 800) resId = R.string.txt_Lib_Weather_ClearSky;
        else if (weatherId == 801) resId = R.string.txt_Lib_Weather_FewClouds;
        else if (weatherId == 802) resId = R.string.txt_Lib_Weather_ScatteredClouds;
        else if (weatherId == 803) resId = R.string.txt_Lib_Weather_BrokenClouds;
        else if (weatherId == 804) resId = R.string.txt_Lib_Weather_OvercastClouds;
        else return "";
        return context.getString(resId);
    }

    //------------------------------------------------------------
    // 地点
    //------------------------------------------------------------
    /** city.db installed from the assets and opened for reading; the caller closes it. */
    private static SQLiteDatabase OpenCityDatabase(Context context) throws Exception {
        // A new helper on each call; createDatabase runs before getReadableDatabase, and the Error
        // it can throw is why callers catch Throwable.
        DatabaseHelper helper = new DatabaseHelper(context);
        helper.createDatabase();
        return helper.getReadableDatabase();
    }

    /**
     * Nearest city of city.db's CityTable to location, within NEARBYCITY_MAX_DISTANCE.
     * Returns 1 with cityData filled (bSaveLastLocation: also saved as Pref_Temp_Last_Loc_CityId),
     * -1 when there is none or the database fails. The local search never gives the caller's other
     * codes (0: use the last location, -2: request limit).
     */
    public static int FindNearByCity(Context context, Location location, CityDataClass cityData, boolean bSaveLastLocation) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // 経度差は緯度のcosで縮めた平面距離で並べる
        double cos = Math.cos(Math.toRadians(lat));
        String sLat = Double.toString(lat);
        String sLon = Double.toString(lon);
        // The ORDER BY expression is a flat distance with the longitude term weighted by cos² of
        // the latitude: at 60° a degree of longitude weighs 0.25 of a degree of latitude. Rows are
        // ranked only roughly, so the true distance is checked afterwards, and LIMIT 1 keeps the
        // best row.
        String sql = "SELECT " + DatabaseHelper.COL_CITYNAME + "," + DatabaseHelper.COL_CITYID + ","
                + DatabaseHelper.COL_LAT + "," + DatabaseHelper.COL_LON + "," + DatabaseHelper.COL_COUNTRYCODE
                + " FROM " + DatabaseHelper.TABLENAME_CITY
                + " ORDER BY (" + DatabaseHelper.COL_LAT + " - ?) * (" + DatabaseHelper.COL_LAT + " - ?) + ("
                + DatabaseHelper.COL_LON + " - ?) * (" + DatabaseHelper.COL_LON + " - ?) * ? LIMIT 1";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = OpenCityDatabase(context);
            // Five placeholders in order: lat, lat, lon, lon, cos²; SQLite turns the bound strings
            // into numbers in the arithmetic.
            cursor = db.rawQuery(sql, new String[]{sLat, sLat, sLon, sLon, Double.toString(cos * cos)});
            // An empty CityTable gives -1.
            if (!cursor.moveToFirst()) {
                return -1;
            }
            float[] distance = new float[1];
            // Columns 2 and 3 are LAT and LON; distanceBetween writes metres into distance[0].
            Location.distanceBetween(lat, lon, cursor.getDouble(2), cursor.getDouble(3), distance);
            // The nearest city must lie within the 100 km limit; a nearest city 100.5 km away
            // gives -1.
            if (distance[0] > NEARBYCITY_MAX_DISTANCE) {
                return -1;
            }
            // NULL name or country code become "", so these fields never hold null.
            cityData.mCityName = cursor.isNull(0) ? "" : cursor.getString(0);
            cityData.mCityId = cursor.getInt(1);
            cityData.mCountryCode = cursor.isNull(4) ? "" : cursor.getString(4);
        } catch (Throwable e) {
            // createDatabase reports a failed copy as an Error
            e.printStackTrace();
            return -1;
        } finally {
            // The finally block closes cursor and database on every exit, the early -1 returns
            // included.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // Saved only on success, after the database is closed.
        if (bSaveLastLocation) {
            context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE).edit()
                    .putInt("Pref_Temp_Last_Loc_CityId", cityData.mCityId).apply();
        }
        return 1;
    }

    /**
     * Name of a city id from the Japanese location lists; with bUseCityTable, city.db's name when
     * the lists lack it. "" when not found.
     */
    public static String getLocationNameFromCityId(Context context, int cityId, boolean bUseCityTable) {
        String strCityId = Integer.toString(cityId);
        Resources res = context.getResources();
        // Regions are searched in table order and the first one listing the id wins; values are
        // trimmed before comparing.
        for (int[] location : LOCATION_LIST) {
            String[] values = res.getStringArray(location[1]);
            for (int i = 0; i < values.length; i++) {
                if (strCityId.equals(values[i].trim())) {
                    String[] entries = res.getStringArray(location[0]);
                    // Entries and values are parallel arrays; an entries array shorter than the
                    // values gives "".
                    return (i < entries.length) ? entries[i] : "";
                }
            }
        }
        if (!bUseCityTable) {
            return "";
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = OpenCityDatabase(context);
            // The id is bound as a text argument to the CITYID match.
            cursor = db.query(DatabaseHelper.TABLENAME_CITY, new String[]{DatabaseHelper.COL_CITYNAME},
                    DatabaseHelper.COL_CITYID + " = ?", new String[]{strCityId}, null, null, null);
            // Only the first matching row is read; a NULL name falls through to "".
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
            // Errors, including the Error from a failed copy, are logged and give "".
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return "";
    }
}
