/*
 * Fetches current weather, a 3-hour forecast and a daily forecast as JSON for the selected city,
 * keeps the latest result of each kind in mResults, broadcasts it to the tabs and redraws the
 * three widget kinds. Fetching and the fetch-then-speak jobs run one at a time on mExecutor,
 * widget drawing is posted to the main thread, and playback runs on its own mSpeakExecutor thread.
 * Triggers arrive as onStartCommand extras or as broadcasts handled by VoiceWeatherEventReceiver.
 * One-shot alarms re-arm the periodic refresh and up to ten spoken schedules. Speech builds a
 * Sentence from one chosen record and plays it through TextToSpeech or through SoundPool clips.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 天気情報サービス
 * 天気サーバ(OpenWeatherMap 2.5 API の形)から現在の天気・3時間予報・週間予報を取得し、
 * 各タブ(EVENT_*_UPDATED)とウィジェットに配信する。更新アラームもここで設定する。
 * 後半は読み上げ: タブ・ウィジェットのタップとタイマースケジュールで天気を読む。
 * エンジン 1 は Android の TextToSpeech、0 は res/raw の短いクリップを語ごとに鳴らす内蔵音声。
 */
public class VoiceWeatherService extends Service {
    /**
     * Every custom action in the filter, the alarms and the outgoing broadcasts is this prefix
     * plus an event name, so a sender's action must equal the same concatenation for the filter to
     * match it.
     */
    private static final String ACTION_PREFIX = "jp.gr.java_conf.matchama.VoiceWeather.";

    // データ種別。配列の添字として使う
    private static final int DATA_CURRENTWEATHER = 0;
    private static final int DATA_WEATHERFORECAST3H = 1;
    private static final int DATA_DAILYFORECAST = 2;
    /**
     * Indexed by DATA_*: entry k is broadcast by SendWeatherUpdated after kind k is fetched or
     * requested, so the order must stay current, 3-hour, daily.
     */
    private static final String[] UPDATED_ACTIONS = {
            ACTION_PREFIX + "EVENT_CURRENTWEATHER_UPDATED",
            ACTION_PREFIX + "EVENT_WEATHERFORECAST_UPDATED",
            ACTION_PREFIX + "EVENT_DAILYFORECAST_UPDATED"};
    /**
     * onReceive matches these by the same index; a match fetches only if IsWeatherFresh fails and
     * then always replies with UPDATED_ACTIONS at that index, even when the reply carries zero
     * records.
     */
    private static final String[] REQUEST_ACTIONS = {
            ACTION_PREFIX + "EVENT_CURRENTWEATHER_REQUEST",
            ACTION_PREFIX + "EVENT_WEATHERFORECAST_REQUEST",
            ACTION_PREFIX + "EVENT_DAILYFORECAST_REQUEST"};
    // {base}weather / {base}forecast / {base}forecast/daily
    private static final String[] API_NAMES = {"weather?", "forecast?", "forecast/daily?cnt=7&"};

    // ウィジェット種別(PARAM_APPWIDGET_TYPE)
    private static final int APPWIDGET_CURRENTWEATHER = 1;
    /**
     * Compared with the PARAM_APPWIDGET_TYPE extra; UpdateAppWidget returns without drawing for
     * any other value.
     */
    private static final int APPWIDGET_WEATHERFORECAST3H = 10;
    private static final int APPWIDGET_DAILYFORECAST = 20;
    /**
     * Slot views in slot order: the 3-hour widget fills the first four and the daily widget all
     * seven, so this array and WIDGET_TEMP_IDS need seven entries each.
     */
    private static final int[] WIDGET_IMAGE_IDS = {R.id.VoiceWeatherImage_1st, R.id.VoiceWeatherImage_2nd,
            R.id.VoiceWeatherImage_3rd, R.id.VoiceWeatherImage_4th, R.id.VoiceWeatherImage_5th,
            R.id.VoiceWeatherImage_6th, R.id.VoiceWeatherImage_7th};
    private static final int[] WIDGET_TEMP_IDS = {R.id.widget_txt_temp_1st, R.id.widget_txt_temp_2nd,
            R.id.widget_txt_temp_3rd, R.id.widget_txt_temp_4th, R.id.widget_txt_temp_5th,
            R.id.widget_txt_temp_6th, R.id.widget_txt_temp_7th};

    /**
     * The channel is created in onCreate on Android O and later, before startForeground can post
     * to it; the running and updated notices both use it.
     */
    private static final String NOTIFY_CHANNEL_ID = "VoiceWeather_Service";
    /**
     * startForeground is called with this id on every onStartCommand, so the running notice is
     * replaced rather than stacked.
     */
    private static final int NOTIFY_ID_FOREGROUND = 1;
    /**
     * Kept apart from the foreground id so an update notice does not replace the running notice;
     * each new update notice replaces the previous one.
     */
    private static final int NOTIFY_ID_UPDATED = 2;
    // 更新アラームの要求コード。既存の 1, 11-14, 21-27, 10001, 10010, 10020, 20000, 30000 と重ならない値
    private static final int REQUESTCODE_UPDATEWEATHERINFO = 40000;

    // スケジュールのアラームの要求コード(+ スケジュール番号 0..9)
    private static final int REQUESTCODE_SCHEDULE = 50000;

    // 読み上げ要求(DATA_* 毎)と、読み上げ項目のプリファレンス名の頭・日付と曜日の既定値
    private static final String[] SPEAK_ACTIONS = {
            ACTION_PREFIX + "EVENT_SPEAK_CURRENTWEATHER_WITHDATA",
            ACTION_PREFIX + "EVENT_SPEAK_WEATHERFORECAST3H_WITHDATA",
            ACTION_PREFIX + "EVENT_SPEAK_DAILYFORECAST_WITHDATA"};
    /**
     * Indexed by DATA_*. The prefix plus Date, DayOfWeek, Temperature, RainSnow or Wind picks the
     * items MakeWeatherSentence speaks, and the prefix plus VolSet or VolValue sets the volume in
     * Speak.
     */
    private static final String[] SPEAK_PREF_PREFIX = {"Pref_CurrWeather_Speak_", "Pref_WeatherFC3H_Speak_",
            "Pref_DailyForecast_Speak_"};
    /**
     * Used only when the Date pref is unset: by default only the daily forecast says its date.
     */
    private static final boolean[] SPEAK_DATE_DEFAULT = {false, false, true};
    /**
     * When unset, the day of week is spoken for both forecasts but not for current weather.
     */
    private static final boolean[] SPEAK_DAYOFWEEK_DEFAULT = {false, true, true};

    // 内蔵音声のクリップ。数字は添字の値(0 は Pref_ZeroPronunciation で CLIP_ZERO から選ぶ)、
    // 単位は Pref_*_Unit、曜日は日曜から、方角は N/E/S/W の順
    private static final int[] CLIP_DIGITS = {0, R.raw.voice_one, R.raw.voice_two, R.raw.voice_three, R.raw.voice_four,
            R.raw.voice_five, R.raw.voice_six, R.raw.voice_seven, R.raw.voice_eight, R.raw.voice_nine};
    /**
     * Sentence picks one of these once, when it is constructed; the same choice is then used for
     * every '0' in that sentence.
     */
    private static final int[] CLIP_ZERO = {R.raw.voice_zero_rei, R.raw.voice_zero_zero};
    /**
     * Indexed by Pref_Temperature_Unit together with txt_Speech_TemperatureUnit, so both must list
     * the units in the same order.
     */
    private static final int[] CLIP_TEMPERATURE_UNIT = {R.raw.voice_celsius, R.raw.voice_fahrenheit};
    /**
     * Indexed by Pref_WindSpeed_Unit together with txt_Speech_WindSpeedUnit, in the same order.
     */
    private static final int[] CLIP_WINDSPEED_UNIT = {R.raw.voice_metres_per_second, R.raw.voice_knots,
            R.raw.voice_feet_per_second};
    /**
     * Indexed by Pref_PrecipitationAmount_Unit together with txt_Speech_PrecipitationUnit.
     */
    private static final int[] CLIP_PRECIPITATION_UNIT = {R.raw.voice_millimetres, R.raw.voice_inches};
    /**
     * The index is Calendar.DAY_OF_WEEK minus Calendar.SUNDAY, so Sunday is 0 and Saturday is 6.
     */
    private static final int[] CLIP_DAYOFWEEK = {R.raw.voice_sunday, R.raw.voice_monday, R.raw.voice_tuesday,
            R.raw.voice_wednesday, R.raw.voice_thursday, R.raw.voice_friday, R.raw.voice_saturday};
    /**
     * A letter's position here indexes both CLIP_COMPASS and txt_Speech_Compass; any other
     * character of a direction text is skipped.
     */
    private static final String COMPASS_LETTERS = "NESW";
    private static final int[] CLIP_COMPASS = {R.raw.voice_north, R.raw.voice_east, R.raw.voice_south, R.raw.voice_west};
    /**
     * Together with the tables above, these are all the clips onCreate loads into mSoundPool; the
     * last one is the chime played before speech.
     */
    private static final int[] CLIP_WORDS = {R.raw.voice_minus, R.raw.voice_point, R.raw.voice_clear, R.raw.voice_clouds,
            R.raw.voice_rain, R.raw.voice_snow, R.raw.voice_thunderstorm, R.raw.voice_fog, R.raw.voice_high,
            R.raw.voice_low, R.raw.voice_wind, R.raw.voice_am, R.raw.voice_pm, R.raw.voice_oclock, R.raw.sound_beforespeak};
    // クリップの長さ(どれも 8kHz で 0.15 秒)
    private static final int CLIP_MS = 150;

    /**
     * Set to the service itself in onCreate; every pref, resource and system-service lookup goes
     * through it.
     */
    private Context mContext = null;
    /**
     * Bound to the main looper; widget redraws are posted through it because the fetches run on
     * the worker thread.
     */
    private Handler mHandler = null;
    // 取得処理はこの1本のワーカースレッドで順に行う
    private ExecutorService mExecutor = null;

    /** 取得結果1件分(メインデータと天気データ列)。差し替えのみで、中身は変更しない */
    private static class WeatherResult {
        /**
         * Each fetch builds a new WeatherResult and swaps it into mResults, so readers keep using
         * the reference they took without further locking.
         */
        VoiceWeatherLib.WeatherMainClass mMain = new VoiceWeatherLib.WeatherMainClass();
        List<VoiceWeatherLib.WeatherDataClass> mTable = new ArrayList<VoiceWeatherLib.WeatherDataClass>();
    }

    // 最後の取得結果(DATA_* 毎)。mResults で同期する
    private final WeatherResult[] mResults = new WeatherResult[3];

    // 読み上げは1本の読み上げ用スレッドで順に行う
    private ExecutorService mSpeakExecutor = null;
    /**
     * One stream, so at most one clip sounds at a time; PlayClips paces the clips by sleeping
     * instead of waiting for playback to end.
     */
    private SoundPool mSoundPool = null;
    // クリップのリソースID → SoundPool の音ID
    private final SparseIntArray mSoundIds = new SparseIntArray();
    /**
     * Replaced by CreateTTS on reload; volatile so the speech thread sees the new instance.
     */
    private volatile TextToSpeech mTTS = null;
    /**
     * Written in the init callback; stays false until initialisation reports success.
     */
    private volatile boolean mTTSAvailable = false;
    /**
     * Replaced by each CreateTTS call and counted down once its init callback has run; Speak waits
     * on it for up to 10 seconds.
     */
    private volatile CountDownLatch mTTSReady = new CountDownLatch(1);
    // 読み上げ中の発話の残り数
    private volatile CountDownLatch mUtteranceDone = new CountDownLatch(0);
    /**
     * Set by StopSpeaking and cleared at the start of each Speak job; PlayClips checks it between
     * clips.
     */
    private volatile boolean mStopSpeak = false;
    /**
     * Focus changes are ignored; the listener only identifies the request for abandonAudioFocus.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = focusChange -> { };

    /** 読み上げる1件を選ぶ。records は手元の記録の全部。選べなければ null */
    private interface RecordSelector {
        /**
         * Runs on the worker thread after any needed fetch; returning null means nothing is
         * spoken.
         */
        VoiceWeatherLib.WeatherDataClass Select(List<VoiceWeatherLib.WeatherDataClass> records);
    }

    /** 読み上げ文: TTS 用の文字列と、内蔵音声のクリップ列を一緒に作る */
    private class Sentence {
        /**
         * Text for TTS and clips for the built-in voice are built by the same calls, but a word
         * added with clip 0 (such as the city name) appears only in mText.
         */
        final StringBuilder mText = new StringBuilder();
        final List<Integer> mClips = new ArrayList<Integer>();
        /**
         * Read once per sentence: under a Japanese default locale with Pref_ZeroPronunciation
         * unset or 0 this is CLIP_ZERO[0], otherwise CLIP_ZERO[1].
         */
        private final int mZeroClip = CLIP_ZERO[(!VoiceWeatherLib.isDefaultLocaleJapan()
                || (GetPref().getInt("Pref_ZeroPronunciation", 0) == 1)) ? 1 : 0];
        /**
         * Set by Pause and consumed by the next Word, which chooses the separator.
         */
        private boolean mNewPhrase = false;

        /** 語を足す。clip 0 は内蔵音声では読まない(地点名など) */
        Sentence Word(String text, int clip) {
            // The separator is added only after existing text, so a leading Pause adds nothing;
            // Word("A").Pause().Word("B").Word("C") gives "A, B C".
            if (mText.length() > 0) {
                mText.append(mNewPhrase ? ", " : " ");
            }
            mNewPhrase = false;
            mText.append(text);
            // The clip 0 returned by GetWeatherClip for an unknown weather group leaves the clip
            // list unchanged, so the built-in voice says nothing for it.
            if (clip != 0) {
                mClips.add(clip);
            }
            return this;
        }

        /** 数(日付・時刻も)を足す。内蔵音声は数字・マイナス・小数点を1文字ずつ読み、ほかの文字は飛ばす */
        Sentence Number(String text) {
            // The whole string goes into the TTS text once; the loop below only appends clips.
            Word(text, 0);
            // Tracing "-10.5": minus, one, the zero clip, point, five. In "4/7" the slash and in
            // "3:30" the colon make no sound.
            for (char c : text.toCharArray()) {
                if ((c >= '1') && (c <= '9')) {
                    mClips.add(CLIP_DIGITS[c - '0']);
                } else if (c == '0') {
                    mClips.add(mZeroClip);
                } else if (c == '-') {
                    mClips.add(R.raw.voice_minus);
                } else if (c == '.') {
                    mClips.add(R.raw.voice_point);
                }
            }
            return this;
        }

        /** 句の区切り */
        Sentence Pause() {
            // Calling Pause several times in a row has the same effect as calling it once.
            mNewPhrase = true;
            return this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Main-thread handler used by UpdateAllAppWidgets and by the widget path of trigger 3.
        mHandler = new Handler(Looper.getMainLooper());
        // A single thread, so the fetches, freshness checks and speak-after-fetch jobs run
        // strictly in the order they were queued.
        mExecutor = Executors.newSingleThreadExecutor();

        // Notification channels exist only from Android O, and startForeground needs the channel
        // before it posts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFY_CHANNEL_ID,
                    getString(R.string.txt_Service_NotifyChannel_Name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // The filter takes the three request actions, location and setting changes, the three
        // speak actions, the widget tap, the schedule switch, the two TTS engine events, and
        // screen on/off.
        IntentFilter filter = new IntentFilter();
        for (String action : REQUEST_ACTIONS) {
            filter.addAction(action);
        }
        filter.addAction(ACTION_PREFIX + "EVENT_LOCATION_CHANGED");
        filter.addAction(ACTION_PREFIX + "EVENT_SETTING_CHANGED");
        for (String action : SPEAK_ACTIONS) {
            filter.addAction(action);
        }
        filter.addAction(ACTION_PREFIX + "EVENT_APPWIDGET_CLICKED");
        filter.addAction(ACTION_PREFIX + "EVENT_SCHEDULE_TIMER_ONOFF");
        filter.addAction(ACTION_PREFIX + "EVENT_OSTTSENGINE_RELOADENGINE");
        filter.addAction(ACTION_PREFIX + "EVENT_OSTTSENGINE_VOICETEST");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered for the life of the service and unregistered in onDestroy.
        VoiceWeatherLib.MyRegisterReceiver(mContext, VoiceWeatherEventReceiver, filter);

        // 読み上げの準備: 内蔵音声のクリップを全部読み込み、TTS を作る
        mSpeakExecutor = Executors.newSingleThreadExecutor();
        // Uses the music stream, the same stream whose volume Speak changes and which TTS is told
        // to use.
        mSoundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC).build()).build();
        for (int[] clips : new int[][]{CLIP_DIGITS, CLIP_ZERO, CLIP_TEMPERATURE_UNIT, CLIP_WINDSPEED_UNIT,
                CLIP_PRECIPITATION_UNIT, CLIP_DAYOFWEEK, CLIP_COMPASS, CLIP_WORDS}) {
            for (int clip : clips) {
                // CLIP_DIGITS[0] is the placeholder 0, since Sentence uses mZeroClip for '0', so
                // it is not loaded.
                if (clip != 0) {
                    // Maps resource id to SoundPool sound id; PlayClips looks up each clip here.
                    mSoundIds.put(clip, mSoundPool.load(mContext, clip, 1));
                }
            }
        }
        // false: the first engine load sends no reload-return broadcast.
        CreateTTS(false);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(VoiceWeatherEventReceiver);
        // shutdownNow interrupts running jobs; Speak catches the resulting InterruptedException
        // and still restores volume and focus.
        mExecutor.shutdownNow();
        mSpeakExecutor.shutdownNow();
        // Only after the speech thread has been interrupted is the TTS shut down and the SoundPool
        // released.
        mTTS.shutdown();
        mSoundPool.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService で起動されるので、すぐにフォアグラウンドにする
        startForeground(NOTIFY_ID_FOREGROUND, MakeNotification(getString(R.string.txt_Service_Notify_Running)));

        // intent なしは START_STICKY による再起動
        int trigger = (intent == null) ? 0 : intent.getIntExtra("PARAM_SERVICE_TRIGGER", -1);
        // スケジュールのアラームは起動のたびに設定し直す(止まっている間の ON/OFF は届かないため)
        for (int no = 0; no < 10; no++) {
            // Each of the ten slots reads its own on/off pref; SetScheduleAlarm re-arms the ones
            // that are on with a valid type and cancels the others.
            SetScheduleAlarm(no, GetPref().getBoolean("Pref_Schedule_onoff_" + no, false));
        }
        // A missing extra gives -1 and, like any unknown value, falls to default, so nothing
        // besides the schedule reset happens.
        switch (trigger) {
            case 0:     // 再起動
            case 1:     // メイン画面の起動
            case 2:     // 更新アラーム
            case 4:     // 端末の起動など
                // Re-arms the one-shot update alarm first, then queues a full refresh that may
                // first switch city by location.
                SetUpdateWeatherInfoAlarm();
                mExecutor.execute(() -> RefreshWeather(true));
                break;
            case 3:     // ウィジェットからの要求
                // Read here on the main thread because intent cannot be used inside the queued
                // job; trigger 3 only comes with an intent.
                final int widgetType = intent.getIntExtra("PARAM_APPWIDGET_TYPE", 0);
                mExecutor.execute(() -> {
                    // Only if all three kinds are fresh is the widget redrawn from memory;
                    // otherwise every kind is refetched, which also redraws all widgets.
                    if (IsWeatherFresh(DATA_CURRENTWEATHER) && IsWeatherFresh(DATA_WEATHERFORECAST3H)
                            && IsWeatherFresh(DATA_DAILYFORECAST)) {
                        mHandler.post(() -> UpdateAppWidget(widgetType));
                    } else {
                        // false: a widget request never switches city by location.
                        RefreshWeather(false);
                    }
                });
                break;
            case 11:    // スケジュール: 現在の天気
            case 12:    // スケジュール: 3時間予報
            case 13:    // スケジュール: 週間予報
                // trigger - 11 maps 11, 12, 13 to DATA_CURRENTWEATHER, DATA_WEATHERFORECAST3H,
                // DATA_DAILYFORECAST.
                SpeakSchedule(trigger - 11, intent.getIntExtra("PARAM_SCHEDULE_NO", 0));
                break;
            default:
                break;
        }
        // After the process is killed, Android restarts the service with a null intent, which the
        // code above treats as trigger 0.
        return START_STICKY;
    }

    private final BroadcastReceiver VoiceWeatherEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action is ignored.
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            for (int kind = DATA_CURRENTWEATHER; kind <= DATA_DAILYFORECAST; kind++) {
                // 各タブからのデータ要求: 新しいデータがあればそれを、なければ取得して返す
                if (action.equals(REQUEST_ACTIONS[kind])) {
                    // kind changes in the loop, so the lambda captures this final copy.
                    final int fkind = kind;
                    // Queued on the worker so the freshness check and fetch cannot overlap another
                    // refresh of the same kind.
                    mExecutor.execute(() -> {
                        if (!IsWeatherFresh(fkind)) {
                            FetchWeather(fkind);
                        }
                        SendWeatherUpdated(fkind);
                    });
                    return;
                }
                // タブの行のタップ: 届いた記録を読む
                if (action.equals(SPEAK_ACTIONS[kind])) {
                    // Only the first record is spoken; the count extra must also be positive.
                    VoiceWeatherLib.WeatherDataClass data = VoiceWeatherLib.GetWeatherData(intent, "PARAM_WEATHERDATA_DATA_0");
                    if ((intent.getIntExtra("PARAM_WEATHERDATA_COUNT", 0) > 0) && (data != null)) {
                        // Speaks once, without repeating, with the volume settings of that tab's
                        // prefix.
                        Speak(MakeWeatherSentence(kind, data), 0, SPEAK_PREF_PREFIX[kind]);
                    }
                    return;
                }
            }
            if (action.equals(ACTION_PREFIX + "EVENT_APPWIDGET_CLICKED")) {
                // ウィジェットのタップ: 表示中の枠(3時間 11..14、週間 21..27)の記録を読む
                int widgetType = intent.getIntExtra("PARAM_APPWIDGET_TYPE", 0);
                // Current weather always speaks record 0 of the stored result.
                if (widgetType == APPWIDGET_CURRENTWEATHER) {
                    SpeakWeather(DATA_CURRENTWEATHER, 0, records -> GetRecord(records, 0));
                } else if (widgetType == APPWIDGET_WEATHERFORECAST3H) {
                    // The tapped frame arrives as 11..14; for example 13 becomes slot 2, and a
                    // missing extra gives slot 0.
                    int slot = intent.getIntExtra("PARAM_APPWIDGET_WEATHERFC3H_NO", 11) - 11;
                    // Filtering with GetShownRecords, as UpdateAppWidget does, makes the slot
                    // index refer to the same record the widget drew, as long as the data has not
                    // changed since the draw.
                    SpeakWeather(DATA_WEATHERFORECAST3H, 0, records -> GetRecord(GetShownRecords(records), slot));
                } else if (widgetType == APPWIDGET_DAILYFORECAST) {
                    int slot = intent.getIntExtra("PARAM_APPWIDGET_DAILYFORECAST_NO", 21) - 21;
                    // Daily frames arrive as 21..27; 24 becomes slot 3.
                    SpeakWeather(DATA_DAILYFORECAST, 0, records -> GetRecord(GetShownRecords(records), slot));
                }
            } else if (action.equals(ACTION_PREFIX + "EVENT_SCHEDULE_TIMER_ONOFF")) {
                int no = intent.getIntExtra("PARAM_SCHEDULE_NO", -1);
                // Numbers outside 0..9 have no alarm slot and are ignored.
                if ((no >= 0) && (no < 10)) {
                    SetScheduleAlarm(no, intent.getBooleanExtra("PARAM_SCHEDULE_STATE", false));
                }
            } else if (action.equals(ACTION_PREFIX + "EVENT_OSTTSENGINE_RELOADENGINE")) {
                // The old engine is shut down first; CreateTTS then installs a new latch, so a
                // Speak started during the reload waits for the new engine.
                mTTS.shutdown();
                CreateTTS(true);
            } else if (action.equals(ACTION_PREFIX + "EVENT_OSTTSENGINE_VOICETEST")) {
                // 試しの文と、晴れ 10.5 度の例
                int unit = GetPref().getInt("Pref_Temperature_Unit", 0);
                // The sample is weather code 800 with its clear clip, then 10.5 in the chosen unit
                // with the unit word; it is spoken once at the current volume.
                Sentence sentence = new Sentence().Word(getString(R.string.txt_Speech_VoiceTest), 0).Pause()
                        .Word(VoiceWeatherLib.getWeatherDescFromCode(mContext, 800), R.raw.voice_clear).Pause()
                        .Number(VoiceWeatherLib.getTemeratureText(mContext, 10.5, unit))
                        .Word(getResources().getStringArray(R.array.txt_Speech_TemperatureUnit)[unit], CLIP_TEMPERATURE_UNIT[unit]);
                Speak(sentence, 0, null);
            } else if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Both screen on and screen off stop speech when the pref is on.
                if (GetPref().getBoolean("Pref_StopSpeak_ByScreenFlash", false)) {
                    StopSpeaking();
                }
            } else if (action.equals(ACTION_PREFIX + "EVENT_LOCATION_CHANGED")) {
                // 地点の変更: 保存して取得し直す。名前は Present からだけ届く
                int cityId = intent.getIntExtra("PARAM_CITY_ID", 0);
                // A city id of zero or less is ignored, and nothing is saved or fetched.
                if (cityId <= 0) {
                    return;
                }
                String cityName = intent.getStringExtra("PARAM_CITY_NAME");
                // With no name extra, the name is looked up from the city id.
                if (cityName == null) {
                    cityName = VoiceWeatherLib.getLocationNameFromCityId(mContext, cityId, true);
                }
                // Saved synchronously before queueing, so the fetch below already reads the new
                // city id.
                SaveCity(cityId, cityName);
                // false: this change must not be undone by a location-based switch.
                mExecutor.execute(() -> RefreshWeather(false));
            } else if (action.equals(ACTION_PREFIX + "EVENT_SETTING_CHANGED")) {
                String name = intent.getStringExtra("PARAM_SETTING_NAME");
                if (name == null) {
                    return;
                }
                // 更新設定は使うときにプリファレンスから読むので、アラームだけ設定し直す
                if (name.startsWith("Pref_Weather_Udate_")) {
                    SetUpdateWeatherInfoAlarm();
                } else if (name.equals("Pref_Temperature_Unit")) {
                    // Redraws only the widgets with the new unit; no data broadcast is sent to the
                    // tabs here.
                    UpdateAllAppWidgets();
                }
            }
        }
    };

    private SharedPreferences GetPref() {
        // Every getter reads this one private pref file again on each call, so a change is seen at
        // once.
        return mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
    }

    /** 選択中の地点ID。未選択なら東京の一覧の先頭 */
    private int GetCityId() {
        // When no city has been saved, the first value of this array, parsed as an int, is the
        // default id.
        String[] values = getResources().getStringArray(R.array.pref_List_Location_Tokyo_Values);
        return GetPref().getInt("Pref_Location_CityId", Integer.parseInt(values[0]));
    }

    private String GetCityName() {
        // The default name is the first entry of the matching entries array, which pairs it with
        // the default id.
        String[] entries = getResources().getStringArray(R.array.pref_List_Location_Tokyo_Entries);
        return GetPref().getString("Pref_Location_CityName", entries[0]);
    }

    private void SaveCity(int cityId, String cityName) {
        // commit writes synchronously, so the next GetCityId on any thread returns the new id.
        GetPref().edit().putInt("Pref_Location_CityId", cityId).putString("Pref_Location_CityName", cityName).commit();
    }

    /**
     * 全データの再取得(ワーカースレッド)。取得後、各タブとウィジェットに配信し、設定があれば通知する。
     * @param bAutoLocation true: Pref_Weather_Udate_AutoLocation なら現在地の近くの都市に切り替えてから取得
     */
    private void RefreshWeather(boolean bAutoLocation) {
        // Holds the CPU awake during the network calls; the 60-second timeout releases it even if
        // the fetch hangs.
        PowerManager.WakeLock wakelock = AcquireWakeLock(60 * 1000L);
        try {
            SharedPreferences settings = GetPref();
            // Only the alarm, launch and restart paths pass true, and the pref must also be on.
            if (bAutoLocation && settings.getBoolean("Pref_Weather_Udate_AutoLocation", false)) {
                ChangeCityByLastLocation();
            }
            boolean bUpdated = false;
            // Each kind is broadcast right after its fetch, even when the fetch failed or was
            // skipped, so the tabs always get a reply.
            for (int kind = DATA_CURRENTWEATHER; kind <= DATA_DAILYFORECAST; kind++) {
                bUpdated |= FetchWeather(kind);
                SendWeatherUpdated(kind);
            }
            // Redraws all three widgets once, after all kinds are stored.
            UpdateAllAppWidgets();

            // Notifies only when at least one kind was actually fetched, so a Wi-Fi-only skip or a
            // failure gives no notice.
            if (bUpdated && settings.getBoolean("Pref_Weather_Udate_NotifyUpdate", false)) {
                // Stored in seconds; the default 10 becomes a 10000 ms auto-dismiss timeout.
                int seconds = settings.getInt("Pref_Weather_Udate_NotifyTime", 10);
                NotificationCompat.Builder builder = MakeNotificationBuilder(getString(R.string.txt_Service_Notify_Updated, GetCityName()));
                builder.setTimeoutAfter(seconds * 1000L).setAutoCancel(true);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFY_ID_UPDATED, builder.build());
            }
        } finally {
            // Released in finally so an exception in a fetch cannot leave the lock held until its
            // timeout.
            ReleaseWakeLock(wakelock);
        }
    }

    /** 端末の最後の位置から最も近い都市を選ぶ(FindNearByCity)。位置が取れなければ地点はそのまま */
    private void ChangeCityByLastLocation() {
        // Without fine location permission the saved city is kept.
        if (!PermissionsLib.IsGrantPermisson_AccessFineLocation(mContext)) {
            return;
        }
        try {
            // Blocks the worker thread for up to 10 seconds; a timeout or failure is caught below
            // and the city stays unchanged.
            Location location = Tasks.await(LocationServices.getFusedLocationProviderClient(mContext).getLastLocation(),
                    10, TimeUnit.SECONDS);
            // getLastLocation may return no fix, and then the city stays unchanged.
            if (location == null) {
                return;
            }
            VoiceWeatherLib.CityDataClass city = new VoiceWeatherLib.CityDataClass();
            // true: FindNearByCity が Pref_Temp_Last_Loc_CityId を保存する
            if (VoiceWeatherLib.FindNearByCity(mContext, location, city, true) != 1) {
                return;
            }
            String cityName = city.mCityName;
            //日本の都市名は地点IDから引いた名称を優先
            if ("JP".equalsIgnoreCase(city.mCountryCode)) {
                String name = VoiceWeatherLib.getLocationNameFromCityId(mContext, city.mCityId, false);
                if (!name.isEmpty()) {
                    cityName = name;
                }
            }
            SaveCity(city.mCityId, cityName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 選択中の地点の kind のデータが、更新周期より新しく手元にあれば true */
    private boolean IsWeatherFresh(int kind) {
        // Reads the reference under the lock; the result itself is never changed afterwards.
        WeatherResult result;
        synchronized (mResults) {
            result = mResults[kind];
        }
        int interval = GetPref().getInt("Pref_Weather_Udate_Interval", 60);
        // With the default 60-minute interval, a result fetched 59 minutes ago is fresh and one
        // fetched 61 minutes ago is not. A failed result (mGetDate 0) or one for another city is
        // never fresh.
        return (result != null) && (result.mMain.mCityId == GetCityId()) && (result.mMain.mGetDate > 0)
                && (System.currentTimeMillis() - result.mMain.mGetDate < interval * 60 * 1000L);
    }

    private boolean IsWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Before Android M, getActiveNetwork is unavailable, so the older network-info type check
        // is used.
        if ((cm == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            return (cm != null) && (cm.getActiveNetworkInfo() != null)
                    && (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // No active network gives null capabilities, which counts as not Wi-Fi.
        return (caps != null) && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * 天気サーバから kind のデータを取得して手元の結果を差し替える(ワーカースレッド)。
     * 失敗したときは空の結果(件数0、取得日時0)になる。Wi-Fi限定でWi-Fiでなければ取得しない。
     * @return 取得できたら true
     */
    private boolean FetchWeather(int kind) {
        SharedPreferences settings = GetPref();
        // Returns before touching mResults, so the previous result, stale or not, stays in place.
        if (settings.getBoolean("Pref_Weather_Udate_OnlyWifi", false) && !IsWifiConnected()) {
            return false;
        }
        WeatherResult result = new WeatherResult();
        // The city is copied into the result before the request, so IsWeatherFresh compares
        // against the city this fetch actually used.
        result.mMain.mCityId = GetCityId();
        result.mMain.mCityName = GetCityName();
        try {
            // The base URL can be overridden by a pref; the API name is appended directly, so the
            // base must end where a path can follow.
            String baseUrl = settings.getString("Pref_Weather_Api_BaseUrl", getString(R.string.txt_Weather_Api_BaseUrl));
            // For the daily kind with city 123 this gives base +
            // "forecast/daily?cnt=7&id=123&units=metric&appid=" + the encoded key.
            String url = baseUrl + API_NAMES[kind] + "id=" + result.mMain.mCityId + "&units=metric&appid="
                    + URLEncoder.encode(getString(R.string.txt_Weather_Api_Key), "UTF-8");
            JSONObject json = new JSONObject(HttpGet(url));
            if (kind == DATA_CURRENTWEATHER) {
                // Current weather is one object and becomes a one-record table.
                result.mTable.add(ParseWeatherData(json));
            } else {
                // Both forecasts return their records in a "list" array, which is kept in server
                // order.
                JSONArray list = json.getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    result.mTable.add(ParseWeatherData(list.getJSONObject(i)));
                }
            }
            // Set only after every record parsed, so mGetDate > 0 marks a complete result.
            result.mMain.mGetDate = System.currentTimeMillis();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // Drops partly parsed records; the stored result then has zero records and mGetDate 0,
            // which replaces the previous data.
            result.mTable.clear();
        }
        synchronized (mResults) {
            mResults[kind] = result;
        }
        // true only when the fetch completed, so RefreshWeather can decide whether to notify.
        return result.mMain.mGetDate > 0;
    }

    private static String HttpGet(String strUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            // getResponseCode sends the request; any status other than 200 becomes an IOException,
            // which FetchWeather catches.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + strUrl);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on error, so the connection is always closed.
            conn.disconnect();
        }
    }

    /** mm を 1/100 mm の整数に */
    private static int ToHundredthMm(double mm) {
        // Rounds to the nearest hundredth: 1.234 mm gives 123 and 2.5 mm gives 250.
        return (int) Math.round(mm * 100);
    }

    /**
     * 天気1件の解析。現在の天気と3時間予報は main/wind/clouds/rain/snow のオブジェクトを持ち、
     * 週間予報は temp{day,min,max}, pressure, humidity, speed, deg, clouds, rain, snow を直に持つ。
     */
    private static VoiceWeatherLib.WeatherDataClass ParseWeatherData(JSONObject item) throws JSONException {
        VoiceWeatherLib.WeatherDataClass data = new VoiceWeatherLib.WeatherDataClass();
        // dt is in seconds since the epoch; every later time calculation multiplies it by 1000.
        data.mDate = item.getLong("dt");
        // Only the first weather entry is used; a missing array throws JSONException, which fails
        // the whole fetch.
        JSONObject weather = item.getJSONArray("weather").getJSONObject(0);
        data.mWeatherId = weather.optInt("id");
        data.mWeatherDesc = weather.optString("description");
        data.mIconId = weather.optString("icon");

        // The presence of a "main" object decides between the current/3-hour layout and the daily
        // layout.
        JSONObject main = item.optJSONObject("main");
        if (main != null) {
            data.mTemperature = main.getDouble("temp");
            // A missing max or min falls back to temp, so the widget and speech always have a
            // number.
            data.mTemperatureMax = main.optDouble("temp_max", data.mTemperature);
            data.mTemperatureMin = main.optDouble("temp_min", data.mTemperature);
            data.mPressure = main.optInt("pressure");
            data.mHumidity = main.optInt("humidity");
            JSONObject wind = item.optJSONObject("wind");
            if (wind != null) {
                data.mWindSpeed = wind.optDouble("speed", 0);
                data.mWindDegree = wind.optInt("deg");
            }
            JSONObject clouds = item.optJSONObject("clouds");
            if (clouds != null) {
                data.mClouds = clouds.optInt("all");
            }
            JSONObject rain = item.optJSONObject("rain");
            if (rain != null) {
                // Missing 1h or 3h values become 0.
                data.mRain1h = ToHundredthMm(rain.optDouble("1h", 0));
                data.mRain3h = ToHundredthMm(rain.optDouble("3h", 0));
            }
            JSONObject snow = item.optJSONObject("snow");
            if (snow != null) {
                data.mSnow1h = ToHundredthMm(snow.optDouble("1h", 0));
                data.mSnow3h = ToHundredthMm(snow.optDouble("3h", 0));
            }
            JSONObject sys = item.optJSONObject("sys");
            if (sys != null) {
                data.mSunrise = sys.optLong("sunrise");
                data.mSunset = sys.optLong("sunset");
            }
        } else {
            // The daily layout requires temp.day; a missing temp object throws and fails the
            // fetch.
            JSONObject temp = item.getJSONObject("temp");
            data.mTemperature = temp.getDouble("day");
            data.mTemperatureMax = temp.optDouble("max", data.mTemperature);
            data.mTemperatureMin = temp.optDouble("min", data.mTemperature);
            data.mPressure = item.optInt("pressure");
            data.mHumidity = item.optInt("humidity");
            data.mWindSpeed = item.optDouble("speed", 0);
            data.mWindDegree = item.optInt("deg");
            data.mClouds = item.optInt("clouds");
            // 1日の量は3時間の欄に入れる
            data.mRain3h = ToHundredthMm(item.optDouble("rain", 0));
            data.mSnow3h = ToHundredthMm(item.optDouble("snow", 0));
            data.mSunrise = item.optLong("sunrise");
            data.mSunset = item.optLong("sunset");
        }
        return data;
    }

    /**
     * 手元の結果を取り出す。なければ選択中の地点の空の結果。
     * 地点の変更直後は前の地点の結果のこともあるが、変更で積んだ取得が後から新しい地点の結果を配信する。
     */
    private WeatherResult GetWeatherResult(int kind) {
        WeatherResult result;
        synchronized (mResults) {
            result = mResults[kind];
        }
        // When nothing has been fetched yet, returns an empty result for the selected city, so the
        // name still shows and the count is 0.
        if (result == null) {
            result = new WeatherResult();
            result.mMain.mCityId = GetCityId();
            result.mMain.mCityName = GetCityName();
        }
        return result;
    }

    /** 手元の結果を EVENT_*_UPDATED で各タブに送る。データがなければ件数0 */
    private void SendWeatherUpdated(int kind) {
        WeatherResult result = GetWeatherResult(kind);
        Intent intent = new Intent(UPDATED_ACTIONS[kind]);
        // Restricting the package keeps the data inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("PARAM_WEATHERMAIN_DATA", result.mMain);
        intent.putExtra("PARAM_WEATHERDATA_COUNT", result.mTable.size());
        for (int i = 0; i < result.mTable.size(); i++) {
            // Records go out as PARAM_WEATHERDATA_DATA_0 to DATA_{count-1}, in the stored order.
            intent.putExtra("PARAM_WEATHERDATA_DATA_" + i, result.mTable.get(i));
        }
        sendBroadcast(intent);
    }

    /** 天気情報更新アラーム: Pref_Weather_Udate_Interval 分後に TimerAlarmBroadcastReceiver へ */
    private void SetUpdateWeatherInfoAlarm() {
        Intent intent = new Intent(mContext, TimerAlarmBroadcastReceiver.class);
        intent.setAction(ACTION_PREFIX + "EVENT_TIMER_UPDATEWEATHERINFO");
        // The same request code and FLAG_UPDATE_CURRENT give the same PendingIntent each time, so
        // setting it replaces any pending update alarm and only one is ever pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, REQUESTCODE_UPDATEWEATHERINFO, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int interval = GetPref().getInt("Pref_Weather_Udate_Interval", 60);
        // One-shot: with the default 60 minutes it fires an hour from now, and only a later call
        // to this method sets the next one.
        SetExactAlarm(System.currentTimeMillis() + interval * 60 * 1000L, pendingIntent);
    }

    /**
     * スケジュール no のアラーム: bOn で種別 1..3 なら次の Pref_Schedule_hour_no:minute_no に
     * TimerAlarmBroadcastReceiver へ(曜日・祝日はそちらで判断する)、そうでなければ解除
     */
    private void SetScheduleAlarm(int no, boolean bOn) {
        SharedPreferences settings = GetPref();
        Intent intent = new Intent(mContext, TimerAlarmBroadcastReceiver.class);
        intent.setAction(ACTION_PREFIX + "EVENT_TIMER_SCHEDULE");
        intent.putExtra("PARAM_SCHEDULE_NO", no);
        // Request codes 50000 to 50009 keep the ten schedules as separate PendingIntents, so
        // cancelling one leaves the others.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, REQUESTCODE_SCHEDULE + no, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int type = settings.getInt("Pref_Schedule_type_" + no, -1);
        // Off, or a type outside 1..3, cancels the matching alarm.
        if (!bOn || (type < 1) || (type > 3)) {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pendingIntent);
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, settings.getInt("Pref_Schedule_hour_" + no, 0));
        cal.set(Calendar.MINUTE, settings.getInt("Pref_Schedule_minute_" + no, 0));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A time not after now moves to tomorrow: at 08:00 a 07:30 schedule, or an 08:00 one,
        // fires tomorrow at that time.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        SetExactAlarm(cal.getTimeInMillis(), pendingIntent);
    }

    /** 正確なアラームが許されていれば setExactAndAllowWhileIdle、そうでなければ普通のアラーム */
    private void SetExactAlarm(long triggerAt, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // On Android S and later without exact-alarm permission, falls back to an inexact alarm
        // rather than throwing.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M this version also fires in doze idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    private NotificationCompat.Builder MakeNotificationBuilder(String text) {
        return new NotificationCompat.Builder(mContext, NOTIFY_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_weather_01d)
                .setContentTitle(getString(R.string.txt_Service_Notify_Title))
                .setContentText(text);
    }

    private android.app.Notification MakeNotification(String text) {
        // Ongoing, so the running notice cannot be swiped away while the service is in the
        // foreground.
        return MakeNotificationBuilder(text).setOngoing(true).build();
    }

    private void UpdateAllAppWidgets() {
        // Widget drawing may be requested from the worker thread, so all three redraws are posted
        // to the main thread as one job.
        mHandler.post(() -> {
            UpdateAppWidget(APPWIDGET_CURRENTWEATHER);
            UpdateAppWidget(APPWIDGET_WEATHERFORECAST3H);
            UpdateAppWidget(APPWIDGET_DAILYFORECAST);
        });
    }

    /**
     * ウィジェットの表示を手元のデータで作り直す(メインスレッド)。クリックの PendingIntent は各プロバイダで付け直す。
     * ACTION_APPWIDGET_UPDATE は送らない(プロバイダがサービスを起動し直すため)。
     * @param widgetType 1:現在の天気 10:3時間予報(4枠) 20:週間予報(7枠)
     */
    private void UpdateAppWidget(int widgetType) {
        int unit = GetPref().getInt("Pref_Temperature_Unit", 0);
        String unitText = VoiceWeatherLib.GetTemperatureUnitText(mContext, unit);
        RemoteViews views;
        Class<?> provider;
        WeatherResult result;
        if (widgetType == APPWIDGET_CURRENTWEATHER) {
            views = new RemoteViews(getPackageName(), R.layout.layout_appwidgetcurrentweather);
            result = GetWeatherResult(DATA_CURRENTWEATHER);
            // An empty table (nothing fetched yet, or a failed fetch) shows the unknown icon and
            // the no-data text.
            VoiceWeatherLib.WeatherDataClass data = result.mTable.isEmpty() ? null : result.mTable.get(0);
            views.setImageViewResource(R.id.VoiceWeatherImage, (data == null) ? R.drawable.ic_weather_unknown
                    : VoiceWeatherLib.getWeatherIconResouceId(data.mIconId));
            views.setTextViewText(R.id.widget_txt_temp, (data == null) ? getString(R.string.txt_Table_Data_None)
                    : VoiceWeatherLib.getTemeratureText(mContext, data.mTemperature, unit) + unitText);
            AppWidgetCurrentWeather.RegisterAppWidgetClickPendingIntent(mContext, views);
            provider = AppWidgetCurrentWeather.class;
        } else if ((widgetType == APPWIDGET_WEATHERFORECAST3H) || (widgetType == APPWIDGET_DAILYFORECAST)) {
            boolean bDaily = (widgetType == APPWIDGET_DAILYFORECAST);
            views = new RemoteViews(getPackageName(), bDaily ? R.layout.layout_appwidgetdailyforecast
                    : R.layout.layout_appwidgetweatherforecast3h);
            result = GetWeatherResult(bDaily ? DATA_DAILYFORECAST : DATA_WEATHERFORECAST3H);
            int slot = 0;
            int slots = bDaily ? 7 : 4;
            // Records older than one hour are skipped, as in the tabs; records beyond the slot
            // count are ignored.
            for (VoiceWeatherLib.WeatherDataClass data : GetShownRecords(result.mTable)) {
                if (slot < slots) {
                    views.setImageViewResource(WIDGET_IMAGE_IDS[slot], VoiceWeatherLib.getWeatherIconResouceId(data.mIconId));
                    views.setTextViewText(WIDGET_TEMP_IDS[slot], bDaily
                            ? VoiceWeatherLib.getTemeratureText(mContext, data.mTemperatureMax, unit) + "/"
                            + VoiceWeatherLib.getTemeratureText(mContext, data.mTemperatureMin, unit) + unitText
                            : VoiceWeatherLib.getTemeratureText(mContext, data.mTemperature, unit) + unitText);
                    slot++;
                }
            }
            // Fills the slots that have no record; with two shown 3-hour records, slots 2 and 3
            // show unknown.
            for (; slot < slots; slot++) {
                views.setImageViewResource(WIDGET_IMAGE_IDS[slot], R.drawable.ic_weather_unknown);
                views.setTextViewText(WIDGET_TEMP_IDS[slot], getString(R.string.txt_Table_Data_None));
            }
            if (bDaily) {
                AppWidgetDailyForecast.RegisterAppWidgetClickPendingIntent(mContext, views);
                provider = AppWidgetDailyForecast.class;
            } else {
                AppWidgetWeatherForecast3h.RegisterAppWidgetClickPendingIntent(mContext, views);
                provider = AppWidgetWeatherForecast3h.class;
            }
        } else {
            return;
        }
        // Both branches set result, so the city name comes from the same result that was drawn.
        views.setTextViewText(R.id.widget_txt_cityname, result.mMain.mCityName);

        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        int[] ids = manager.getAppWidgetIds(new ComponentName(mContext, provider));
        // Updates only when at least one widget of that provider is placed.
        if ((ids != null) && (ids.length > 0)) {
            manager.updateAppWidget(ids, views);
        }
    }

    //==============================================================================================
    // 読み上げ
    //==============================================================================================
    /** タブ・ウィジェットと同じく、1時間より前の記録を除いた記録 */
    private static List<VoiceWeatherLib.WeatherDataClass> GetShownRecords(List<VoiceWeatherLib.WeatherDataClass> records) {
        // In seconds, to match mDate: at 10:00 records after 09:00 are kept and a record at
        // exactly 09:00 is dropped.
        long starttime = System.currentTimeMillis() / 1000 - 60 * 60;
        List<VoiceWeatherLib.WeatherDataClass> shown = new ArrayList<VoiceWeatherLib.WeatherDataClass>();
        for (VoiceWeatherLib.WeatherDataClass data : records) {
            if (data.mDate > starttime) {
                shown.add(data);
            }
        }
        return shown;
    }

    private static VoiceWeatherLib.WeatherDataClass GetRecord(List<VoiceWeatherLib.WeatherDataClass> records, int index) {
        // An out-of-range index, including on an empty list, gives null, so nothing is spoken.
        return ((index >= 0) && (index < records.size())) ? records.get(index) : null;
    }

    /** 取得・読み上げの間 CPU を起こしておく(timeout ms で自動的に解放) */
    private PowerManager.WakeLock AcquireWakeLock(long timeout) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceWeather:ServiceWakeLock");
        // Acquired with a timeout, so it is released automatically even if a job never reaches
        // ReleaseWakeLock.
        wakelock.acquire(timeout);
        return wakelock;
    }

    private static void ReleaseWakeLock(PowerManager.WakeLock wakelock) {
        // The timeout may already have released the lock, and releasing an unheld lock throws,
        // hence the check.
        if (wakelock.isHeld()) {
            wakelock.release();
        }
    }

    /**
     * スケジュール no の読み上げ。3時間予報は Pref_Schedule_weatherfc3h_time_no 時(0..21、99:直近)の枠の、
     * 週間予報は今日から Pref_Schedule_dailyforecast_date_no 日後の記録を、それぞれの _repeat_no 回だけ繰り返して読む。
     */
    private void SpeakSchedule(int kind, int no) {
        SharedPreferences settings = GetPref();
        // Current weather ignores the repeat prefs and speaks record 0 once.
        if (kind == DATA_CURRENTWEATHER) {
            SpeakWeather(kind, 0, records -> GetRecord(records, 0));
        } else if (kind == DATA_WEATHERFORECAST3H) {
            // 99, like any value above 21, means the first shown record.
            int time = settings.getInt("Pref_Schedule_weatherfc3h_time_" + no, 99);
            SpeakWeather(kind, settings.getInt("Pref_Schedule_weatherfc3h_repeat_" + no, 0), records -> {
                Calendar cal = Calendar.getInstance();
                for (VoiceWeatherLib.WeatherDataClass data : GetShownRecords(records)) {
                    cal.setTimeInMillis(data.mDate * 1000L);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    // With time 9, the first record whose local hour is 9, 10 or 11 is chosen; the
                    // records are checked in list order.
                    if ((time > 21) || ((hour >= time) && (hour < time + 3))) {
                        return data;
                    }
                }
                return null;
            });
        } else {
            // The target day is fixed when the schedule fires, not when the queued job runs.
            Calendar day = Calendar.getInstance();
            // The default offset 1 means tomorrow; 0 means today.
            day.add(Calendar.DAY_OF_MONTH, settings.getInt("Pref_Schedule_dailyforecast_date_" + no, 1));
            SpeakWeather(kind, settings.getInt("Pref_Schedule_dailyforecast_repeat_" + no, 0), records -> {
                Calendar cal = Calendar.getInstance();
                // Not filtered by GetShownRecords; the first record on the same local calendar day
                // is taken.
                for (VoiceWeatherLib.WeatherDataClass data : records) {
                    cal.setTimeInMillis(data.mDate * 1000L);
                    if ((cal.get(Calendar.YEAR) == day.get(Calendar.YEAR))
                            && (cal.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))) {
                        return data;
                    }
                }
                return null;
            });
        }
    }

    /** kind の天気を、手元になければ・古ければ取得してから、selector の選んだ1件を読む(ワーカースレッドに積む) */
    private void SpeakWeather(int kind, int repeat, RecordSelector selector) {
        // Acquired before queueing, so the CPU stays awake while the job waits behind other worker
        // jobs; the job releases it when done.
        PowerManager.WakeLock wakelock = AcquireWakeLock(5 * 60 * 1000L);
        mExecutor.execute(() -> {
            try {
                // Only a stale or missing kind is fetched, and the new data is then also sent to
                // the tabs and widgets.
                if (!IsWeatherFresh(kind)) {
                    FetchWeather(kind);
                    SendWeatherUpdated(kind);
                    UpdateAllAppWidgets();
                }
                // If the fetch failed the table is empty and the selectors return null, so nothing
                // is spoken.
                VoiceWeatherLib.WeatherDataClass data = selector.Select(GetWeatherResult(kind).mTable);
                if (data != null) {
                    // Speak queues playback on the speech thread, so this worker job ends before
                    // speech does.
                    Speak(MakeWeatherSentence(kind, data), repeat, SPEAK_PREF_PREFIX[kind]);
                }
            } finally {
                ReleaseWakeLock(wakelock);
            }
        });
    }

    /**
     * 天気1件の読み上げ文: 地点名、(日付)(曜日)(3時間予報は時刻)、天気、(気温)(雨・雪の量)(風)。
     * () は SPEAK_PREF_PREFIX[kind] + Date/DayOfWeek/Temperature/RainSnow/Wind で選ぶ。単位は Pref_*_Unit。
     */
    private Sentence MakeWeatherSentence(int kind, VoiceWeatherLib.WeatherDataClass data) {
        SharedPreferences settings = GetPref();
        String prefix = SPEAK_PREF_PREFIX[kind];
        // The city name goes only into the TTS text; the built-in voice starts with the date or
        // the weather.
        Sentence sentence = new Sentence().Word(GetCityName(), 0).Pause();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(data.mDate * 1000L);
        if (settings.getBoolean(prefix + "Date", SPEAK_DATE_DEFAULT[kind])) {
            // April 7 becomes "4/7", which the built-in voice reads as four, seven.
            sentence.Number(String.format(Locale.US, "%d/%d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
        }
        if (settings.getBoolean(prefix + "DayOfWeek", SPEAK_DAYOFWEEK_DEFAULT[kind])) {
            // Sunday is 1 in Calendar, so this gives 0..6 for CLIP_DAYOFWEEK and the day-name
            // array.
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            sentence.Word(getResources().getStringArray(R.array.txt_Speech_DayOfWeek)[dayOfWeek], CLIP_DAYOFWEEK[dayOfWeek]);
        }
        if (kind == DATA_WEATHERFORECAST3H) {
            // 時刻: 12時間表記は "3 PM"、24時間表記は "15 o'clock"
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            boolean b12 = (settings.getInt("Pref_TimeFormat", 12) == 12);
            // In 12-hour mode hour 0 becomes 12 and hour 15 becomes 3.
            int shownHour = b12 ? ((hour % 12 == 0) ? 12 : hour % 12) : hour;
            // Minutes are spoken only when nonzero: 15:30 gives "3:30" in 12-hour mode.
            sentence.Number((minute == 0) ? Integer.toString(shownHour) : String.format(Locale.US, "%d:%02d", shownHour, minute));
            if (b12) {
                // Hours before 12 are AM, so 00:00 is 12 AM and 12:00 is 12 PM.
                sentence.Word(getString((hour < 12) ? R.string.txt_Speech_AM : R.string.txt_Speech_PM),
                        (hour < 12) ? R.raw.voice_am : R.raw.voice_pm);
            } else if (minute == 0) {
                sentence.Word(getString(R.string.txt_Speech_OClock), R.raw.voice_oclock);
            }
        }
        // Falls back to the server's description when the code has no local text.
        String desc = VoiceWeatherLib.getWeatherDescFromCode(mContext, data.mWeatherId);
        // The weather word is separated by pauses on both sides, so it is spoken as its own
        // phrase.
        sentence.Pause().Word(desc.isEmpty() ? data.mWeatherDesc : desc, GetWeatherClip(data.mWeatherId)).Pause();

        if (settings.getBoolean(prefix + "Temperature", true)) {
            int unit = settings.getInt("Pref_Temperature_Unit", 0);
            // The daily forecast says its high and low; the other kinds say one temperature.
            if (kind == DATA_DAILYFORECAST) {
                sentence.Word(getString(R.string.txt_Speech_High), R.raw.voice_high)
                        .Number(VoiceWeatherLib.getTemeratureText(mContext, data.mTemperatureMax, unit))
                        .Word(getString(R.string.txt_Speech_Low), R.raw.voice_low)
                        .Number(VoiceWeatherLib.getTemeratureText(mContext, data.mTemperatureMin, unit));
            } else {
                sentence.Number(VoiceWeatherLib.getTemeratureText(mContext, data.mTemperature, unit));
            }
            sentence.Word(getResources().getStringArray(R.array.txt_Speech_TemperatureUnit)[unit], CLIP_TEMPERATURE_UNIT[unit]).Pause();
        }
        if (settings.getBoolean(prefix + "RainSnow", true)) {
            // 降っているものだけ読む
            int unit = settings.getInt("Pref_PrecipitationAmount_Unit", 0);
            String unitText = getResources().getStringArray(R.array.txt_Speech_PrecipitationUnit)[unit];
            // Picks one of the 1-hour and 3-hour amounts; a result of 0 or less is not spoken.
            int rain = VoiceWeatherLib.ChoiceRainShowValue(data.mRain1h, data.mRain3h);
            int snow = VoiceWeatherLib.ChoiceRainShowValue(data.mSnow1h, data.mSnow3h);
            if (rain > 0) {
                sentence.Word(getString(R.string.txt_Speech_Rain), R.raw.voice_rain)
                        .Number(VoiceWeatherLib.getRainSnowText(mContext, rain, unit)).Word(unitText, CLIP_PRECIPITATION_UNIT[unit]).Pause();
            }
            if (snow > 0) {
                sentence.Word(getString(R.string.txt_Speech_Snow), R.raw.voice_snow)
                        .Number(VoiceWeatherLib.getRainSnowText(mContext, snow, unit)).Word(unitText, CLIP_PRECIPITATION_UNIT[unit]).Pause();
            }
        }
        if (settings.getBoolean(prefix + "Wind", false)) {
            // 方角は "NNE" を north north east と読む
            int unit = settings.getInt("Pref_WindSpeed_Unit", 0);
            String[] compass = getResources().getStringArray(R.array.txt_Speech_Compass);
            sentence.Word(getString(R.string.txt_Speech_Wind), R.raw.voice_wind);
            // Each letter is spoken separately, so "NNE" gives north, north, east.
            for (char c : VoiceWeatherLib.getWindDirectionText(mContext, data.mWindDegree).toCharArray()) {
                int i = COMPASS_LETTERS.indexOf(c);
                if (i >= 0) {
                    sentence.Word(compass[i], CLIP_COMPASS[i]);
                }
            }
            sentence.Number(VoiceWeatherLib.getWindSpeedText(mContext, data.mWindSpeed, unit))
                    .Word(getResources().getStringArray(R.array.txt_Speech_WindSpeedUnit)[unit], CLIP_WINDSPEED_UNIT[unit]);
        }
        return sentence;
    }

    /** 天気の種類(OpenWeatherMap のコードの百の位)のクリップ */
    private static int GetWeatherClip(int weatherId) {
        // Uses the hundreds digit: 501 gives rain and 803 gives clouds. Any group not listed
        // returns 0, which Sentence leaves silent.
        switch (weatherId / 100) {
            case 2:
                return R.raw.voice_thunderstorm;
            case 3:     // 霧雨
            case 5:
                return R.raw.voice_rain;
            case 6:
                return R.raw.voice_snow;
            case 7:
                return R.raw.voice_fog;
            case 8:
                // Only code 800 is clear; the other 8xx codes are clouds.
                return (weatherId == 800) ? R.raw.voice_clear : R.raw.voice_clouds;
            default:
                return 0;
        }
    }

    /**
     * 読み上げ(読み上げ用スレッドに積む)。Pref_AudioFocus の音声フォーカスを取り、volPrefix の VolSet なら
     * STREAM_MUSIC を VolValue にし、Pref_PlaySound_BeforeSpeak ならチャイムの後、repeat + 1 回読んで元に戻す。
     * 通話中は読まない。
     * @param volPrefix 音量設定のプリファレンス名の頭。null なら今の音量のまま
     */
    private void Speak(Sentence sentence, int repeat, String volPrefix) {
        // The call state is checked only when the permission is granted; without it, speech goes
        // ahead even during a call.
        if (PermissionsLib.IsGrantPermisson_ReadPhoneState(mContext)
                && (((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE)) {
            return;
        }
        // Five minutes covers the chime, the repeats and the TTS wait below; the lock is released
        // in the job's finally block.
        PowerManager.WakeLock wakelock = AcquireWakeLock(5 * 60 * 1000L);
        mSpeakExecutor.execute(() -> {
            SharedPreferences settings = GetPref();
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Saved before any change, so finally can restore the user's volume.
            int oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            boolean bVolSet = (volPrefix != null) && settings.getBoolean(volPrefix + "VolSet", false);
            // Cleared here so that a stop from an earlier utterance does not silence this one.
            mStopSpeak = false;
            try {
                // The default focus type lets other audio duck instead of stopping.
                audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, settings.getInt("Pref_AudioFocus", AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK));
                if (bVolSet) {
                    // Without a saved value the volume is set to the stream maximum.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, settings.getInt(volPrefix + "VolValue",
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
                }
                if (settings.getBoolean("Pref_PlaySound_BeforeSpeak", true)) {
                    // Goes through PlayClips, so the chime also stops if mStopSpeak is set.
                    PlayClips(Collections.singletonList(R.raw.sound_beforespeak), 0);
                }
                // TTS が使えなければ内蔵音声で読む
                if ((settings.getInt("Pref_VoiceEngine", 1) == 1) && mTTSReady.await(10, TimeUnit.SECONDS) && mTTSAvailable) {
                    SpeakByTTS(sentence.mText.toString(), repeat);
                } else {
                    // repeat 2 plays the whole clip list three times.
                    for (int i = 0; i <= repeat; i++) {
                        PlayClips(sentence.mClips, settings.getInt("Pref_VoiceInterval", 0));
                    }
                }
            } catch (InterruptedException e) {
                // サービスの終了
            } finally {
                // Restores the saved volume only if this job changed it.
                if (bVolSet) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                }
                audioManager.abandonAudioFocus(mAudioFocusListener);
                ReleaseWakeLock(wakelock);
            }
        });
    }

    /** 内蔵音声: クリップを順に鳴らし、それぞれの長さと interval ミリ秒だけ待つ */
    private void PlayClips(List<Integer> clips, int interval) throws InterruptedException {
        for (int clip : clips) {
            if (mStopSpeak) {
                return;
            }
            // Looks up the SoundPool id stored in onCreate for this resource id.
            mSoundPool.play(mSoundIds.get(clip), 1f, 1f, 1, 0, 1f);
            // Waits the fixed clip length plus the interval pref; with interval 50 each clip
            // starts 200 ms after the one before.
            Thread.sleep(CLIP_MS + interval);
        }
    }

    /** TTS で repeat + 1 回読み、読み終わる(または止める)まで待つ */
    private void SpeakByTTS(String text, int repeat) throws InterruptedException {
        SharedPreferences settings = GetPref();
        // Taken once, so a reload during speech does not switch engines mid-sentence.
        TextToSpeech tts = mTTS;
        // The pref is stored in tenths: 10 gives normal rate 1.0 and 15 gives 1.5.
        tts.setSpeechRate(settings.getInt("Pref_VoiceRate", 10) / 10f);
        tts.setPitch(settings.getInt("Pref_VoicePitch", 10) / 10f);
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
        // One count per queued utterance, so await returns after the last one finishes or fails.
        CountDownLatch done = new CountDownLatch(repeat + 1);
        // Published before speak, so the progress callbacks count down this latch.
        mUtteranceDone = done;
        for (int i = 0; i <= repeat; i++) {
            // QUEUE_ADD queues the copies one after another, each with a distinct utterance id.
            tts.speak(text, TextToSpeech.QUEUE_ADD, params, "VoiceWeather_" + i);
        }
        // Returns after five minutes even if a callback never arrives.
        done.await(5, TimeUnit.MINUTES);
    }

    /** 読み上げを止める(Pref_StopSpeak_ByScreenFlash) */
    private void StopSpeaking() {
        // PlayClips sees the flag before its next clip.
        mStopSpeak = true;
        // stop drops queued utterances, which may leave some without a done callback.
        mTTS.stop();
        CountDownLatch done = mUtteranceDone;
        // Drains the current latch so a SpeakByTTS waiting on it returns at once.
        while (done.getCount() > 0) {
            done.countDown();
        }
    }

    /**
     * TTS を作る。初期化が終わると Pref_Temp_TTSEngine_Available に結果を書き、
     * 再読み込み(bReload)なら EVENT_OSTTSENGINE_RELOADRETURN で設定画面に知らせる。
     */
    private void CreateTTS(boolean bReload) {
        // A new latch per engine, so waiters on this engine are released only by its own init.
        CountDownLatch ready = new CountDownLatch(1);
        mTTSReady = ready;
        mTTSAvailable = false;
        // The callback runs after the constructor returns and then reads mTTS, which by then holds
        // this instance.
        mTTS = new TextToSpeech(mContext, status -> {
            mTTSAvailable = (status == TextToSpeech.SUCCESS);
            if (mTTSAvailable) {
                // The sentences are built from English resources, so the language is set to US
                // English.
                mTTS.setLanguage(Locale.US);    // 読み上げ文は英語
            }
            // Saved synchronously so a settings screen reading the pref after the broadcast sees
            // the result.
            GetPref().edit().putBoolean("Pref_Temp_TTSEngine_Available", mTTSAvailable).commit();
            // Counted down after mTTSAvailable is set, so a waiter in Speak sees the final value.
            ready.countDown();
            if (bReload) {
                // Sent only after a reload, telling the settings screen the new engine has
                // finished initialising.
                Intent intent = new Intent(ACTION_PREFIX + "EVENT_OSTTSENGINE_RELOADRETURN");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });
        mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // Reads the field at callback time, which is the latch published by the current
                // SpeakByTTS.
                mUtteranceDone.countDown();
            }

            @Override
            public void onError(String utteranceId) {
                // An error counts as finished too, so SpeakByTTS does not wait out its full
                // timeout.
                mUtteranceDone.countDown();
            }
        });
    }
}
